/*
 * Checks PasswordValidator.isStrongPassword against one accepted eight-character password and five
 * rejected inputs: seven characters, no upper case, no lower case, no digit, and null.
 */
package com.qualedex.naga.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordValidatorTest {
    @Test
    public void strongPasswordNeedsEightCharactersOfEveryCategory() {
        assertTrue(PasswordValidator.isStrongPassword("Abcdefg1"));
        assertFalse(PasswordValidator.isStrongPassword("Abcdef1"));
        assertFalse(PasswordValidator.isStrongPassword("abcdefg1"));
        assertFalse(PasswordValidator.isStrongPassword("ABCDEFG1"));
        assertFalse(PasswordValidator.isStrongPassword("Abcdefgh"));
        assertFalse(PasswordValidator.isStrongPassword(null));
    }
}
