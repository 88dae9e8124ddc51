package br.com.meldaria.skw.environment.exception;

public class AbortException extends Exception {

	public AbortException(String message) {
		super(message);
	}
}
