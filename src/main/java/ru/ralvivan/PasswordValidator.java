/*
 * Checks a password against six rules and reports every broken one at once. Each private check
 * returns true when its rule is broken; validate runs all six and throws a single
 * InvalidPasswordException carrying all six flags.
 */
package ru.ralvivan;

import java.util.regex.Pattern;

import ru.ralvivan.exception.InvalidPasswordException;

public class PasswordValidator {

	public void validate(CharSequence password) throws InvalidPasswordException {
		
		boolean containsCyrillicSymbols = checkCyrillicSymbols(password);
		boolean notContainsLatinSymbols = checkNotContainsLatinSymbols(password);
		boolean passwordLengthInvalid = checkPasswordLength(password);
		boolean registerInvalid = checkRegister(password);
		boolean notContainsDigits = checkNotContainsDigits(password);
		boolean containsWhitespace = checkWhitespacePattern(password);

		if (containsCyrillicSymbols || passwordLengthInvalid || registerInvalid
				|| notContainsDigits || notContainsLatinSymbols || containsWhitespace) {

			throw new InvalidPasswordException(containsCyrillicSymbols, passwordLengthInvalid, registerInvalid,
					notContainsDigits, notContainsLatinSymbols, containsWhitespace);
		}

	}

	//Наличие символов кириллицы в пароле;
	private boolean checkCyrillicSymbols(CharSequence password) {

		// Pattern.matches must match the whole input, hence the .* around each test;
		// \p{InCyrillic} is the Unicode Cyrillic block.
		return Pattern.matches(".*\\p{InCyrillic}.*",password);
	}
	
	//Отсутствие символов латинского алфавита в пароле;
	private boolean checkNotContainsLatinSymbols(CharSequence password) {

		// \p{IsLatin} is the Latin script, so accented letters such as é count as Latin here,
		// unlike in checkRegister.
		return !Pattern.matches(".*\\p{IsLatin}.*",password);
	}

	//Длина пароля менее 7 или более 25 символов.
	
	private boolean checkPasswordLength(CharSequence password) {

		// Counts UTF-16 chars; lengths 7 through 25 pass.
		return password.length() < 7 || password.length() > 25;
	}

	//Отсутствие в пароле строчных либо заглавных латинских букв;
	
	private boolean checkRegister(CharSequence password) {

		return !Pattern.matches(".*[a-z].*",password) || 
				!Pattern.matches(".*[A-Z].*",password);
	}

	//Отсутствие в пароле цифр;
	private boolean checkNotContainsDigits(CharSequence password) {

		// Without extra flags \d means only 0-9.
		return !Pattern.matches(".*\\d+.*",password);
	}
	
	//Наличие невидимых символов.
	private boolean checkWhitespacePattern(CharSequence password) {
		return Pattern.matches(".*\\s+.*",password);
	}



}
