/*
 * Loads service implementations through java.util.ServiceLoader with the given class loader and
 * sorts them ascending by SpiOrder value. It can also pick the first one whose class is not the
 * given default, and it builds the default reflectively when no other implementation is found.
 */
package com.selmeto.async.util.spi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;

/**
 * 按 META-INF/services 加载 SPI 实现类，按 {@link SpiOrder} 从小到大排序
 */
public class SpiLoader {

	public static <T> List<T> loadAllServiceAndSort(ClassLoader classLoader, Class<T> serviceClass) {
		List<T> services = new ArrayList<>();
		ServiceLoader.load(serviceClass, classLoader).forEach(services::add);
		services.sort(Comparator.comparingInt(SpiLoader::order));
		return services;
	}

	public static <T> T loadFirstNotDefaultService(ClassLoader classLoader, Class<T> serviceClass,
			Class<? extends T> defaultClass) {
		for (T service : loadAllServiceAndSort(classLoader, serviceClass)) {
			if (service.getClass() != defaultClass) {
				return service;
			}
		}
		try {
			return defaultClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("无法创建默认实现类 " + defaultClass.getName(), e);
		}
	}

	private static int order(Object service) {
		SpiOrder spiOrder = service.getClass().getAnnotation(SpiOrder.class);
		// An unannotated implementation gets Integer.MIN_VALUE, so it sorts before every annotated
		// one, and List.sort is stable, so ties keep their loading order.
		return spiOrder == null ? Integer.MIN_VALUE : spiOrder.value();
	}

}
