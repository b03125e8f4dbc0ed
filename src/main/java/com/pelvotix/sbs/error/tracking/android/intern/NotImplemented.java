/*
 * Marker annotation for methods, constructors or types, with an optional note. SOURCE retention
 * drops it at compile time, so nothing can read it at runtime.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.TYPE})
@Retention(RetentionPolicy.SOURCE)
public @interface NotImplemented {
    String value() default "";
}
