/*
 * Gives static info and warn calls that pass straight through to one SLF4J logger named after this
 * class, so callers need no logger of their own.
 */
package com.selmeto.async.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryScheduleLogger {

	private static final Logger log = LoggerFactory.getLogger(RetryScheduleLogger.class);

	public static void info(String format, Object... args) {
		log.info(format, args);
	}

	public static void warn(String format, Object... args) {
		log.warn(format, args);
	}

}
