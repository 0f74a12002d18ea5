package ru.ralvivan.exception;

/**
 * Ошибка, текст которой показывается пользователю
 */
public class GuiException extends Exception {

	public GuiException(String message) {
		super(message);
	}
}
