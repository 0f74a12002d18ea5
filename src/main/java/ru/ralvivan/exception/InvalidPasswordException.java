/*
 * Exception with six independent flags, one per password rule; every flag is fixed at construction
 * and only read afterwards.
 */
package ru.ralvivan.exception;

/**
 * Неверный пароль ключа, или пароль, нарушающий требования PasswordValidator
 */
public class InvalidPasswordException extends Exception {

	private final boolean containsCyrillicSymbols;
	private final boolean passwordLengthInvalid;
	private final boolean registerInvalid;
	private final boolean notContainsDigits;
	private final boolean notContainsLatinSymbols;
	private final boolean containsWhitespace;

	/**
	 * All six flags are false, so no rule is marked as broken.
	 */
	public InvalidPasswordException() {
		this(false, false, false, false, false, false);
	}

	/**
	 * Positional booleans in the same order as the getters; PasswordValidatorTest reads them back
	 * in that order, so swapping two arguments silently reports the wrong rule. Several can be
	 * true at once: Пароль123 sets the Cyrillic, register and Latin flags.
	 */
	public InvalidPasswordException(boolean containsCyrillicSymbols, boolean passwordLengthInvalid,
			boolean registerInvalid, boolean notContainsDigits, boolean notContainsLatinSymbols,
			boolean containsWhitespace) {
		this.containsCyrillicSymbols = containsCyrillicSymbols;
		this.passwordLengthInvalid = passwordLengthInvalid;
		this.registerInvalid = registerInvalid;
		this.notContainsDigits = notContainsDigits;
		this.notContainsLatinSymbols = notContainsLatinSymbols;
		this.containsWhitespace = containsWhitespace;
	}

	public boolean isContainsCyrillicSymbols() {
		return containsCyrillicSymbols;
	}

	public boolean isPasswordLengthInvalid() {
		return passwordLengthInvalid;
	}

	public boolean isRegisterInvalid() {
		return registerInvalid;
	}

	public boolean isNotContainsDigits() {
		return notContainsDigits;
	}

	public boolean isNotContainsLatinSymbols() {
		return notContainsLatinSymbols;
	}

	public boolean isContainsWhitespace() {
		return containsWhitespace;
	}
}
