/*
 * Stores per-thread values under a combined 'domain:key' string in a map that each thread creates
 * lazily on its first setProperty; reads and removals on a thread that never set anything return
 * null or do nothing.
 */
package com.meldaria.util;

import java.util.HashMap;
import java.util.Map;

public class ThreadLocalProperty {

	public static final String JAPE_DOMAIN = "jape";

	private static ThreadLocal<Map<String, Object>> propertyByDomainThreadLocal = new ThreadLocal<>();

	public static void setProperty(String domain, String key, Object value) {
		if (propertyByDomainThreadLocal.get() == null) {
			propertyByDomainThreadLocal.set(new HashMap<>());
		}
		propertyByDomainThreadLocal.get().put(buildKey(domain, key), value);
	}

	public static Object getProperty(String domain, String key) {

		if (propertyByDomainThreadLocal.get() != null) {
			return propertyByDomainThreadLocal.get().get(buildKey(domain, key));
		}

		return null;
	}

	public static void removeProperty(String domain, String key) {

		if (propertyByDomainThreadLocal.get() != null) {
			propertyByDomainThreadLocal.get().remove(buildKey(domain, key));
		}

	}

	private static String buildKey(String domain, String key) {
		return domain + ":" + key;
	}

}
