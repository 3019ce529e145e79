/*
 * Names an entity's table and the class whose fields define its query parameters.
 */
package com.evrotro.anotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface TableName {
    // An empty name makes BaseDAO fall back to the class's fully qualified name.
    String name() default "";
    Class searchClass() default Object.class;
}
