package com.meldaria.util;

public class ExceptionNavigator {

	private ExceptionNavigator() {
	}

	/**
	 * A mensagem da causa mais profunda que tenha uma não vazia.
	 */
	public static String getLastNotEmptyMessage(Throwable error) {
		String message = null;
		for (Throwable t = error; t != null; t = t.getCause()) {
			if (!StringUtils.isEmpty(t.getMessage())) {
				message = t.getMessage();
			}
		}
		return message;
	}
}
