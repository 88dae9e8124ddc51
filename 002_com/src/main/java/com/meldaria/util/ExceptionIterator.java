/*
 * Walks a throwable's cause chain from the deepest cause outward and hands each link to a callback
 * until the callback returns true. isCausedBy uses it to test whether any link is an instance of a
 * given class. m1, m2, m3 and main build and print a sample three-level chain.
 */
package com.meldaria.util;

import java.io.Serializable;
import java.util.Stack;

public class ExceptionIterator implements Serializable {
	
	/**
	 * Every getCause link is pushed on top of excp, so popping visits the root cause first and
	 * excp last. The first link the callback accepts is returned, and excp is returned when none
	 * is accepted.
	 */
	public static Throwable iterate(Throwable excp, CauseIterator iterator) {
		Stack causeStack = new Stack();
		causeStack.push(excp);
		Throwable cause = null;
		Throwable currentError = excp;
		while((cause=currentError.getCause())!=null) {
			causeStack.push(cause);
			currentError = cause;
		}
		while(!causeStack.isEmpty()) {
			cause = (Throwable) causeStack.pop();
			if(iterator.onNextCause(cause)) {
				return cause;
			}
		}
		return excp;
	}
	
	public static boolean isCausedBy(Throwable e, final Class lookFor) {
		Throwable cause = iterate(e, new CauseIterator() {
			public boolean onNextCause(Throwable t) {
				return lookFor.isAssignableFrom(t.getClass());
			}
		});
		// If nothing matched, iterate returned e itself, which then fails this same test. So the
		// result is true exactly when some link in the chain is a lookFor instance.
		return lookFor.isAssignableFrom(cause.getClass());
	}
	
	public void m1() throws Exception{
		try {
			m2();
		}catch(Exception e) {
			Exception error = new Exception();
			error.initCause(e);
			throw error;
		}
	}

	public void m2() throws Exception{
		try {
			m3();
		}catch(Exception e) {
			Exception error = new Exception("Teste de erro");
			error.initCause(e);
			throw error;
		}
	}
	
	public void m3() throws Exception{
		throw new IllegalArgumentException();
	}

	
	
	public static void main(String args[]) {
		ExceptionIterator ite = new ExceptionIterator();
			try {
				ite.m1();
			} catch (Exception e) {
				iterate(e,new CauseIterator(){
					public boolean onNextCause(Throwable cause){
						System.out.println(cause.getClass().getName());
						System.out.println(cause.getMessage());
						return false;
					}
				});
			}
	}
	
	public interface CauseIterator{
		public boolean onNextCause(Throwable cause);
	}
	
}
