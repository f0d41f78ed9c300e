/*
 * A checked exception carrying an integer error code alongside its message and optional cause; the
 * code can be read or replaced after construction.
 */
package com.quaratra.griffin;

public class ApiException extends Exception {
	private static final long serialVersionUID = 1L;
	
	private int errorcode;
	
	public ApiException (int code, String detailMessage) {
		super(detailMessage);
		errorcode = code;
	}
	
	public ApiException (int code, String detailMessage, Throwable cause) {
		super(detailMessage, cause);
		errorcode = code;
	}
	
	public int getErrorCode() {
		return errorcode;
	}
	
	public void setErrorCode(int code) {
		errorcode = code;
	}
}
