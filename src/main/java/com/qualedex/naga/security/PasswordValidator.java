/*
 * Accepts a password only if it has at least eight characters and contains an uppercase letter, a
 * lowercase letter and a digit. For example, Abcdefg1 passes, abcdefg1 fails, and null fails
 * without throwing.
 */
package com.qualedex.naga.security;

public class PasswordValidator {
    public static boolean isStrongPassword(String password) {
        if (password == null || password.length() < 8) {
            return false;
        }

        // password strength check based on which character categories are used
        char[] characters = password.toCharArray();
        boolean uppercase = false, lowercase = false, number = false;
        for (char character : characters) {
            if (Character.isUpperCase(character)) {
                uppercase = true;
            }
            if (Character.isLowerCase(character)) {
                lowercase = true;
            }
            if (Character.isDigit(character)) {
                number = true;
            }
        }
        return uppercase && lowercase && number;
    }
}
