/*
 * Value object describing one failed check: the field it concerns, an error name, a human-readable
 * message and a numeric code. Any part can be supplied through a constructor or set afterwards,
 * and the getters return whatever was stored.
 */
package com.draveno.validation;

public class ValidationError {
    private static final String TAG = "com.foobar.validation.ValidationError";

    private String errorField;
    private String errorName;
    private String errorMessage;
    /**
     * Stays 0 unless set through the four-argument constructor or setErrorCode, so 0 also means
     * that no code was given.
     */
    private int errorCode;

    /**
     * AccountValidation uses this constructor and then sets only the message, so field and name
     * stay null.
     */
    public ValidationError(){}

    public ValidationError(String field, String errorName, String message) {
        this.errorName = errorName;
        this.errorMessage = message;
        this.errorField = field;
    }

    public ValidationError(String field, String errorName, String message, int errorCode) {
        this.errorName = errorName;
        this.errorMessage = message;
        this.errorField = field;
        this.errorCode = errorCode;
    }

    public String getErrorName() {
        return errorName;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorField() {
        return errorField;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorField(String filed) {
        errorField = filed;
    }

    public void setErrorName(String name) {
        errorName = name;
    }

    public void setErrorCode(int code) {
        errorCode = code;
    }


    public void setErrorMessage(String message) {
        errorMessage = message;
    }
}
