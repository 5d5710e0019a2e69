/*
 * Checked exception declared by MediaTekDualSupport.isDualMode; its constructors pass message and
 * cause straight to Exception.
 */
package com.dalrara.dualsimapi;

public class ReflectHiddenFuncException extends Exception{
	private static final long serialVersionUID = 1L;

	public ReflectHiddenFuncException() {
		super();
	}
	
	public ReflectHiddenFuncException(String msg) {
		super(msg);
	}
	
	public ReflectHiddenFuncException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public ReflectHiddenFuncException(Throwable cause) {
		super(cause);
	}
}
