/*
 * Checks PasswordValidator's rules by reading back which flags its exception sets for chosen
 * passwords.
 */
package ru.ralvivan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import ru.ralvivan.exception.InvalidPasswordException;

class PasswordValidatorTest {

	/** The rules broken: Cyrillic, length, register, digits, Latin, whitespace. */
	static boolean[] broken(String password) {
		InvalidPasswordException e = assertThrows(InvalidPasswordException.class,
				() -> new PasswordValidator().validate(password));
		// This order must match the expected arrays below.
		return new boolean[] { e.isContainsCyrillicSymbols(), e.isPasswordLengthInvalid(), e.isRegisterInvalid(),
				e.isNotContainsDigits(), e.isNotContainsLatinSymbols(), e.isContainsWhitespace() };
	}

	@Test
	void rules() throws Exception {
		// 7 and 25 characters pass while 6 and 26 fail, so the accepted length runs from 7 to 25.
		new PasswordValidator().validate("Abcdef1");
		new PasswordValidator().validate("Abcdefghij1234567890Abcde");
		assertArrayEquals(new boolean[] { true, false, false, false, false, false }, broken("Abcdef1ж"));
		assertArrayEquals(new boolean[] { false, true, false, false, false, false }, broken("Abcde1"));
		assertArrayEquals(new boolean[] { false, true, false, false, false, false }, broken("Abcdefghij1234567890Abcdef"));
		// All lower case or all upper case breaks the register rule alone.
		assertArrayEquals(new boolean[] { false, false, true, false, false, false }, broken("abcdef12"));
		assertArrayEquals(new boolean[] { false, false, true, false, false, false }, broken("ABCDEF12"));
		assertArrayEquals(new boolean[] { false, false, false, true, false, false }, broken("Abcdefgh"));
		assertArrayEquals(new boolean[] { false, false, false, false, false, true }, broken("Abc def12"));
		// Several rules fail at once: Пароль123 has Cyrillic letters, no Latin ones and no case
		// mix, but its digits still satisfy the digit rule.
		assertArrayEquals(new boolean[] { true, false, true, false, true, false }, broken("Пароль123"));
	}
}
