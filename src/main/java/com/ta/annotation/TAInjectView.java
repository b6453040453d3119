/*
 * A field annotation kept at run time that carries a view id (default -1) or name, plus handler
 * names for click, long-click, touch, focus-change and key events.
 */
package com.ta.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解实例化
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TAInjectView {
	int id() default -1;

	String name() default "";

	String click() default "";
	String longClick() default "";
	String Touch() default "";
	String focuschange() default "";
	String key() default "";
}
