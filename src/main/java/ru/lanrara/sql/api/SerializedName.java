/*
 * Declares a string-valued annotation for fields, retained at runtime so reflection can read it.
 */
package ru.lanrara.sql.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
public @interface SerializedName {
    /**
     * Has no default, so every use must supply a string.
     */
    String value();
}
