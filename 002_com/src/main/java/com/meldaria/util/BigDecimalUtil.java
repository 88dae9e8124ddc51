/*
 * Maps a null BigDecimal to BigDecimal.ZERO and returns any other value unchanged.
 */
package com.meldaria.util;

import java.math.BigDecimal;

public class BigDecimalUtil {

	private BigDecimalUtil() {
	}

	public static BigDecimal getValueOrZero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
