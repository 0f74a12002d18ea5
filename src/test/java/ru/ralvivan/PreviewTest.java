/*
 * Each dialog's main opens it without the form. The password dialog shows one text field, and
 * closing the success dialog leaves nothing showing.
 */
package ru.ralvivan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.ralvivan.Gui.*;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PreviewTest {

	@AfterEach
	void close() throws Exception {
		disposeAll();
	}

	@Test
	void dialogsOpenOnTheirOwn() throws Exception {
		PswdDialog.main(new String[0]);
		PswdDialog password = window(PswdDialog.class, d -> true);
		assertEquals("Введите пароль", password.getTitle());
		// JPasswordField is a JTextField, so this count includes the password field.
		assertEquals(1, all(password, JTextField.class).size());

		SertificateSuccess.main(new String[0]);
		SertificateSuccess success = window(SertificateSuccess.class, d -> true);
		assertEquals("Готово", success.getTitle());
		click(success, "Закрыть окно");
		assertEquals(0, showing().size());
	}
}
