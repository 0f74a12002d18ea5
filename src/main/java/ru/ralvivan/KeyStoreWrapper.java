package ru.ralvivan;

import java.security.KeyStore;

/**
 * Хранилище ключей вместе с паролем, которым оно защищается при сохранении
 */
public class KeyStoreWrapper {

	private final KeyStore keyStore;
	private final char[] keyStorePassword;

	public KeyStoreWrapper(KeyStore keyStore, char[] keyStorePassword) {
		this.keyStore = keyStore;
		this.keyStorePassword = keyStorePassword;
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	public char[] getKeyStorePassword() {
		return keyStorePassword;
	}
}
