package com.draveno.wao;

/**
 * Carries an exception code, -1 unless given, and an API error code, 0 unless the four-argument
 * constructor sets it.
 */
public class WAOException extends Exception {
	private static final long serialVersionUID = 2930867908777132318L;

	public static final int DEFAULT_EXCEPTION_CODE = -1;
	private int mExceptionCode = -1;
	private int mAPIErrorCode;
	
	public WAOException(int exCode, int apiErrorCode, String msg, Throwable e) {
		super(msg, e);
		mExceptionCode = exCode;
		mAPIErrorCode = apiErrorCode;
	}
	
	public WAOException(int exCode, String msg, Throwable e) {
		super(msg,e);
		mExceptionCode = exCode;
	}
	
	/** 
	 * Constructs a new {@code Exception} that includes the current stack trace.
	 */
	public WAOException(String msg) {
		super(msg);
	}

	/**
	 * Constructs a new {@code Exception} with the current stack trace and the
	 * specified cause.
	 */
	public WAOException(String msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * Follows getCause to the deepest cause and returns null when there is none. The loop also
	 * stops if a cause returns itself.
	 */
	public Throwable getRootCause() {
		Throwable currentThrowable = null;
		Throwable rootCause = currentThrowable;
		currentThrowable = getCause();
		
		while( currentThrowable != null && currentThrowable != rootCause) {
			rootCause = currentThrowable;
			currentThrowable = currentThrowable.getCause();
		}
		
		return rootCause;
	}
	
	public int getExceptionCode() {
		return mExceptionCode;
	}

	public int getAPIErrorCode() {
		return mAPIErrorCode;
	}
}
