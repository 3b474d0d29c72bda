package com.draveno.toa;

/**
 * Checked exception with an exception code and an API error code; PlaceTOA rethrows a WAOException
 * only when its code exceeds DEFAULT_EXCEPTION_CODE.
 */
public class TOAException extends Exception{
	/** serial version UID */
	private static final long serialVersionUID = -5417446224471974746L;

	/** default exception code */
	public static final int DEFAULT_EXCEPTION_CODE = -1;


	/** error code */
	private int mExceptionCode = DEFAULT_EXCEPTION_CODE;
	
	/** API error code */
	private int mAPIErrorCode;

	/**
	 * @param exceptionCode
	 * @param apiErrorCode
	 * @param message
	 * @param cause
	 */
	public TOAException(int exceptionCode, int apiErrorCode, String message, Throwable cause) {
		super(message, cause);
		mExceptionCode = exceptionCode;
		mAPIErrorCode = apiErrorCode;
	}

	/**
	 * @param errorCode
	 * @param message
	 * @param cause
	 */
	public TOAException(int errorCode, String message, Throwable cause) {
		// mAPIErrorCode is left at 0 here.
		super(message, cause);
		mExceptionCode = errorCode;
	}

	/**
	 * @param message
	 * @param cause
	 */
	public TOAException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message
	 */
	public TOAException(String message) {
		super(message);
	}

	
	/**
	 * @return the root cause Throwable or <b>null</b> if no cause exists.
	 */
    public Throwable getRootCause() {
    	Throwable rootCause = null;
        // The loop stops when a cause returns itself, so a self-caused throwable cannot loop
        // forever; it yields null when there is no cause.
        for (Throwable cause = getCause(); ((cause != null) && (cause != rootCause)); cause = cause.getCause()) {
        	rootCause = cause;
        }
        return rootCause;
    }

    /**
     * @return error code
     */
	public int getExceptionCode() {
		return mExceptionCode;
	}

	/**
	 * @return API error code
	 */
	public int getAPIErrorCode() {
		return mAPIErrorCode;
	}

}
