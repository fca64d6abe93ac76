/*
 * Annotation kept at runtime on types, so reflection can read its int to order SPI implementations
 * loaded in batch.
 */
package com.selmeto.async.util.spi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 设置 SPI 批量实现类加载的顺序，默认 value 为 Integer.MIN_VALUE
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface SpiOrder {

	int value() default Integer.MIN_VALUE;
}
