/*
 * Checks account form input and reports the first problem as a ValidationError carrying a
 * localized message, or returns null when the input passes. createUser and login chain the
 * single-field validators in a fixed order and stop at the first non-null result, so once one
 * field fails, later fields go unchecked. Each validator builds its error with the no-argument
 * constructor and sets only the message, leaving field, name and code unset.
 */
package com.draveno.validation;

import com.draveno.R;
import com.draveno.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountValidation {
    private static final String TAG = "com.foobar.validation.AccountValidation";

    public static ValidationError createUser(String userName, String email, String password,
                                             String passwordConfirm ) {
        ValidationError error = null;
        error = userNameValidator(userName);
        // Username is checked first, then email, then the password pair, so an empty username
        // together with a bad email returns only the username error.
        if(error == null) {
            error = emailValidator(email);
            if(error == null) {
                error = passwordValidator(password, passwordConfirm);
            }
        }

        return error;
    }

    public static ValidationError login(String userName, String password) {
        // Login only requires that a password is present: there is no confirmation and no email
        // check.
        ValidationError error = userNameValidator(userName);
        if(error == null){
            error = passwordValidator(password);
        }

        return error;
    }

    public static ValidationError userNameValidator(String userName) {
        ValidationError error = null;
        if(StringUtils.isNullOrEmpty(userName)) {
            error = new ValidationError();
            error.setErrorMessage(StringUtils.getLocalizedString(R.string.EM_ACCOUNT_USERNAME_EMPTY));
        }
        return error;
    }

    private static final Pattern Pattern_Email_Validator_RFC2822 =
            Pattern.compile("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*" +
                    "@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$",
                    Pattern.CASE_INSENSITIVE);

    /**
     * rfc2822官方的邮箱验证正则表达式
     */
    public static boolean isValidEmail(final String emailAddress) {
        if (StringUtils.isNullOrEmpty(emailAddress)) {
            return false;
        }
        Matcher matcher = Pattern_Email_Validator_RFC2822.matcher(emailAddress);
        return matcher.matches();
    }

    public static ValidationError emailValidator(String email) {

        ValidationError error = null;
        // Empty input gets its own message, so the format message only appears for text that is
        // present but fails the pattern.
        if(StringUtils.isNullOrEmpty(email)){
            error = new ValidationError();
            error.setErrorMessage(StringUtils.getLocalizedString(R.string.EM_ACCOUNT_EMAIL_EMPTY));
        } else {
            if(!isValidEmail(email)){
                error = new ValidationError();
                error.setErrorMessage(StringUtils.getLocalizedString(R.string.EM_ACCOUNT_CREATE_WRONG_EMAIL));
            }
        }

        return error;
    }

    public static ValidationError passwordValidator(String password) {
        ValidationError error = null;
        if (StringUtils.isNullOrEmpty(password)) {
            error = new ValidationError();
            error.setErrorMessage(StringUtils.getLocalizedString(R.string.EM_ACCOUNT_PASSWORD_EMPTY));
        }
        return error;
    }

    public static ValidationError passwordValidator(String password, String pwdConfirm) {
        ValidationError error = null;
        // If either value is missing, the result is the empty-password message, even when only the
        // confirmation is missing. Equality is checked only when both are present, so "abc"
        // against "abd" gives the not-equal message.
        if (!StringUtils.isNullOrEmpty(password) && !StringUtils.isNullOrEmpty(pwdConfirm)) {
            if (!password.equals(pwdConfirm)) {
                error = new ValidationError();
                error.setErrorMessage(StringUtils.getLocalizedString(
                    R.string.EM_ACCOUNT_PASSWORD_NOT_EQUAL));
            }
        } else {
            error = new ValidationError();
            error.setErrorMessage(StringUtils.getLocalizedString(R.string.EM_ACCOUNT_PASSWORD_EMPTY));
        }
        return error;
    }
}
