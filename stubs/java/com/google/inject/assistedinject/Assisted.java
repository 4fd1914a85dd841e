// Stand-in for Guice 2.0's assisted-inject extension (com.google.inject.assistedinject, not
// served): marks a constructor parameter that comes from the factory method's arguments rather
// than from the injector.
package com.google.inject.assistedinject;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@BindingAnnotation
@Target({FIELD, PARAMETER, METHOD})
@Retention(RUNTIME)
public @interface Assisted {
    String value() default "";
}
