/*
 * Runtime-visible marker on entity classes; BaseDAO scans fields only of classes carrying it or
 * Supperclass.
 */
package com.evrotro.anotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface TableName {
    String name() default "";
}
