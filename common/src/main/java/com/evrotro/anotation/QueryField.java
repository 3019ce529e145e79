/*
 * Marks an entity field for query building; a non-blank name replaces the field name, and id marks
 * the update key.
 */
package com.evrotro.anotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface QueryField {
    String name() default "";
    boolean id() default false;
    boolean update() default true;
}
