/*
 * Checks that SpiLoader puts an unannotated implementation before SpiOrder 1 and 2 and picks the
 * first non-default implementation. It also checks that the default class is constructed when the
 * lookup for NotListed returns nothing else.
 */
package com.selmeto.async.util.spi;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SpiLoaderTest {

	public interface Listed {
	}

	public interface NotListed {
	}

	@SpiOrder(2)
	public static class Late implements Listed {
	}

	@SpiOrder(1)
	public static class Early implements Listed {
	}

	public static class Unordered implements Listed, NotListed {
	}

	@Test
	void sortsBySpiOrderAndFallsBackToTheDefaultClass() {
		ClassLoader classLoader = getClass().getClassLoader();
		List<Class<?>> sorted = SpiLoader.loadAllServiceAndSort(classLoader, Listed.class).stream()
				.map(Object::getClass).collect(Collectors.toList());
		// Unordered sorts first because a missing SpiOrder counts as Integer.MIN_VALUE.
		assertEquals(List.of(Unordered.class, Early.class, Late.class), sorted);
		assertEquals(Early.class,
				SpiLoader.loadFirstNotDefaultService(classLoader, Listed.class, Unordered.class).getClass());
		assertEquals(Unordered.class,
				SpiLoader.loadFirstNotDefaultService(classLoader, NotListed.class, Unordered.class).getClass());
	}

}
