/*
 * Holds string keys and default English texts for account validation errors, grouped as error
 * codes, field identifiers and messages.
 */
package com.draveno.validation;

/**
 * Constants that will be used for transfer validation error
 */
public class ValidationConstants {

    // ERROR CODE
    public static final String EC_ACCOUNT_PASSWORD_NOT_EQUAL= "validation.account.create.password.notEqual";
    public static final String EC_ACCOUNT_TERM_NOT_READ = "validation.account.term.notRead";

    // FIELDS
    public static final String FD_ACCOUNT_USERNAME= "validation.account.userName";
    /**
     * This key uses a capital E, unlike the other field keys, so any lookup by this key must match
     * that case exactly.
     */
    public static final String FD_ACCOUNT_EMAIL= "validation.account.Email";
    public static final String FD_ACCOUNT_PASSWORD= "validation.account.password";
    public static final String FD_ACCOUNT_TERM= "validation.account.term";

    // ERROR MESSAGE
    public static final String EM_ACCOUNT_USERNAME_EMPTY = "username is empty";
    /**
     * These texts are plain English and are not localized here. AccountValidation takes its
     * messages from string resources with matching names instead.
     */
    public static final String EM_ACCOUNT_USERNAME_ILLEGAL_CHARACTER = "username contain illegal character";
    public static final String EM_ACCOUNT_EMAIL_EMPTY = "email is empty";
    public static final String EM_ACCOUNT_EMAIL_ILLEGAL_CHARACTER = "email contain illegal character";
    public static final String EM_ACCOUNT_PASSWORD_EMPTY = "password is empty";
    public static final String EM_ACCOUNT_PASSWORD_NOT_EQUAL = "passwords are not equal";
    public static final String EM_ACCOUNT_TERM_NOT_READ = "please read the term and check it";

}
