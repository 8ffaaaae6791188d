// Stand-in for Capacitor's @ActivityCallback: marks a method that receives the result of an
// activity a plugin started with startActivityForResult(call, intent, "methodName").
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActivityCallback {
}
