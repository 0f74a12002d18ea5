package ru.ralvivan.exception;

/**
 * Не заполнено обязательное значение формы
 */
public class CheckerException extends GuiException {

	public CheckerException(String message) {
		super(message);
	}
}
