package com.lanvolio.unixbased.utils;

import android.widget.EditText;

/**
 * Checks a new password field and its confirmation field.
 */
public class PasswordValidator {
    public static final int EMPTY = 0;
    public static final int TOO_SHORT = 1;
    public static final int TOO_LONG = 2;
    /** A kind of character the caller asks for is missing. */
    public static final int MISSING_KIND = 3;
    /** Three same or sequential characters in a row, such as "aaa", "123" or "cba". */
    public static final int SEQUENCE = 4;
    public static final int VALID = 5;

    public static final int MIN_LENGTH = 8;
    public static final int MAX_LENGTH = 20;

    private final EditText passwordInput;
    private final EditText confirmInput;

    public PasswordValidator(EditText passwordInput, EditText confirmInput) {
        this.passwordInput = passwordInput;
        this.confirmInput = confirmInput;
    }

    /**
     * The flags ask for at least one letter, upper-case letter, digit and symbol. Returns one of
     * the codes above.
     */
    public int validate(boolean needLetter, boolean needUpper, boolean needDigit, boolean needSymbol) {
        String pw = getPassword();
        if (pw.isEmpty()) return EMPTY;
        if (pw.length() < MIN_LENGTH) return TOO_SHORT;
        if (pw.length() > MAX_LENGTH) return TOO_LONG;

        boolean letter = false, upper = false, digit = false, symbol = false;
        for (int i = 0; i < pw.length(); i++) {
            char c = pw.charAt(i);
            if (Character.isLetter(c)) {
                letter = true;
                if (Character.isUpperCase(c)) upper = true;
            } else if (Character.isDigit(c)) {
                digit = true;
            } else {
                symbol = true;
            }
        }
        if ((needLetter && !letter) || (needUpper && !upper) || (needDigit && !digit) || (needSymbol && !symbol)) {
            return MISSING_KIND;
        }

        for (int i = 2; i < pw.length(); i++) {
            int step1 = pw.charAt(i - 1) - pw.charAt(i - 2);
            int step2 = pw.charAt(i) - pw.charAt(i - 1);
            if (step1 == step2 && Math.abs(step1) <= 1) return SEQUENCE;
        }
        return VALID;
    }

    public boolean isConfirmEmpty() {
        return confirmInput.getText().length() == 0;
    }

    public boolean isMatched() {
        return getPassword().equals(confirmInput.getText().toString());
    }

    /**
     * The password as typed, not trimmed.
     */
    public String getPassword() {
        return passwordInput.getText().toString();
    }
}
