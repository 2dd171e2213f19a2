/*
 * Runtime-retained marker for fields, carrying an optional name.
 */
package com.tl.common.seda.task;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 自动绑定属性
 *
 */
@Target( { ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface AutoMatch {
	String name() default "";
}
