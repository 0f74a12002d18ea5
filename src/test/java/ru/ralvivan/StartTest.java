/*
 * Starts the program through main and checks the opened form. It also checks that main sends
 * System.err and System.out to SystemErr.log and SystemOut.log, appending to what is already
 * there. A second test presses F1 and expects the error log in a message.
 */
package ru.ralvivan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.ralvivan.Gui.*;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The start and the error log; the working directory is target/, where main writes its logs. */
class StartTest {

	@AfterEach
	void close() throws Exception {
		disposeAll();
	}

	@Test
	void mainOpensFormAndAppendsLogs() throws Exception {
		try (PrintStream log = new PrintStream(new FileOutputStream("SystemErr.log", true))) {
			log.println("before start");
		}
		// main replaces the standard streams, so the originals are saved and restored in finally,
		// after the file streams are closed to flush them.
		PrintStream err = System.err;
		PrintStream out = System.out;
		try {
			Key2PfxForm.main(new String[0]);
			System.err.println("after start");
			System.out.println("out after start");
		} finally {
			System.err.close();
			System.out.close();
			System.setErr(err);
			System.setOut(out);
		}
		String errLog = new String(Files.readAllBytes(Paths.get("SystemErr.log")), "UTF-8");
		// The line written before main must be followed directly by the one printed after it,
		// which shows the log was appended to rather than replaced.
		assertTrue(errLog.contains("before start\nafter start"), errLog);
		assertTrue(new String(Files.readAllBytes(Paths.get("SystemOut.log")), "UTF-8").contains("out after start"));

		Key2PfxForm form = window(Key2PfxForm.class, f -> true);
		assertEquals("Создание сертификата ПСБ для клиентов из ДНР", form.getTitle());
		assertNotNull(form.getIconImage());
		assertTrue(((JLabel) all(form, JLabel.class).get(0)).getText().contains("Добрый день!"));
		List<JSelectedFilePanel> steps = all(form, JSelectedFilePanel.class);
		assertEquals(3, steps.size());
		// Only the first step starts enabled and blue; the other two start grey and disabled.
		Color[] borders = { Color.BLUE, Color.LIGHT_GRAY, Color.LIGHT_GRAY };
		for (int i = 0; i < 3; i++) {
			assertEquals(borders[i], ((LineBorder) steps.get(i).getBorder()).getLineColor());
			assertEquals(i == 0, steps.get(i).fileNameField.isEnabled());
		}
		assertEquals("Сформировать сертификат", find(find(form, JButtonsPanel.class), JButton.class).getText());
	}

	@Test
	void f1ShowsErrorLog() throws Exception {
		String line = "log line " + System.nanoTime();
		try (PrintStream log = new PrintStream(new FileOutputStream("SystemErr.log", true))) {
			log.println(line);
		}
		// The F1 action is queued rather than run here, so the message box it opens can't hold up
		// invokeAndWait.
		onEdt(() -> {
			Key2PfxForm form = new Key2PfxForm();
			form.setVisible(true);
			JComponent data = find(form, JDataPanel.class);
			// F1 is bound on the data panel for the whole focused window, so it works whichever
			// field has focus.
			Object key = data.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
			SwingUtilities.invokeLater(() -> data.getActionMap().get(key).actionPerformed(null));
		});
		JTextArea area = find(message(), JTextArea.class);
		assertTrue(area.getText().contains(line));
	}
}
