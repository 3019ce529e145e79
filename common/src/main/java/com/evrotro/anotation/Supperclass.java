/*
 * Marks an ancestor class whose QueryField fields BaseDAO also collects, climbing while each
 * ancestor is marked.
 */
package com.evrotro.anotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Supperclass {
}
