/*
 * Drives the whole form through Gui as a user would. Each of the three file steps is checked
 * alone, then a full run writes a PFX, and the missing-file, wrong-key, cancel and
 * Cyrillic-password paths are followed to their messages. Every test opens a fresh form on the
 * event thread and disposes all windows afterwards, so windows left by one test don't reach the
 * next. Most input comes from KeyFiles under one base name shared by the .key, .mk and .cer files.
 */
package ru.ralvivan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.ralvivan.Gui.*;

import java.awt.Color;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Key2PfxFormTest {

	static final String PASSWORD = "Secret123";

	@TempDir
	File dir;
	Key2PfxForm form;
	/**
	 * The three steps in on-screen order: key, master key, certificate.
	 */
	List<JSelectedFilePanel> steps;

	@BeforeEach
	void open() throws Exception {
		onEdt(() -> {
			form = new Key2PfxForm();
			form.setVisible(true);
		});
		steps = all(form, JSelectedFilePanel.class);
	}

	@AfterEach
	void close() throws Exception {
		disposeAll();
	}

	static Color border(JSelectedFilePanel step) {
		// Each step's border is a LineBorder, so its colour shows the step's state: blue for the
		// current step, green when done, red on error and light grey while disabled.
		return ((LineBorder) step.getBorder()).getLineColor();
	}

	static void assertStepDone(JSelectedFilePanel step, File file) {
		assertEquals(file.getAbsolutePath(), step.getAbsolutePath());
		assertEquals(JSelectedFilePanel.COLOR_GREEN, border(step));
		assertEquals("Изменить", step.ellipsisButton.getText());
		assertTrue(all(step, JLabel.class).stream().anyMatch(label -> label.getIcon() != null));
	}

	/**
	 * On error the path field holds the message, prefixed with #, and the text and border turn red
	 * with no icon.
	 */
	static void assertStepError(JSelectedFilePanel step, String message) {
		assertEquals(message, step.getAbsolutePath());
		assertEquals(Color.RED, step.fileNameField.getForeground());
		assertEquals(Color.RED, border(step));
		assertTrue(all(step, JLabel.class).stream().allMatch(label -> label.getIcon() == null));
	}

	static void assertFilter(JSelectedFilePanel step, String extension) {
		assertArrayEquals(new String[] { extension },
				((FileNameExtensionFilter) step.fileChooser.getFileFilter()).getExtensions());
	}

	void chooseAll(File cer) throws Exception {
		// Derives the shared base name, so that client.cer gives client.key and client.mk, the
		// files KeyFiles wrote.
		String base = cer.getName().replace(".cer", "");
		choose(steps.get(0), new File(dir, base + ".key"));
		choose(steps.get(1), new File(dir, base + ".mk"));
		choose(steps.get(2), cer);
	}

	/** Presses the create button and answers the key password dialog with "Продолжить". */
	void create(String password) throws Exception {
		click(form, "Сформировать сертификат");
		// click only queues the press, so the test waits for the dialog to appear before typing
		// into it.
		PswdDialog dialog = window(PswdDialog.class, d -> true);
		onEdt(() -> find(dialog, JPasswordField.class).setText(password));
		click(dialog, "Продолжить");
	}

	static KeyStore load(File pfx, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(pfx)) {
			keyStore.load(in, password.toCharArray());
		}
		return keyStore;
	}

	static void assertPfx(File pfx, String password, File cer) throws Exception {
		// The key must open with the file's own password under alias psb, and the chain must be
		// the client certificate followed by the certificate whose subject is its issuer.
		KeyStore keyStore = load(pfx, password);
		assertNotNull(keyStore.getKey("psb", password.toCharArray()));
		Certificate[] chain = keyStore.getCertificateChain("psb");
		assertEquals(2, chain.length);
		try (FileInputStream in = new FileInputStream(cer)) {
			assertEquals(CertificateFactory.getInstance("X.509").generateCertificate(in), chain[0]);
		}
		assertEquals(((X509Certificate) chain[0]).getIssuerX500Principal(),
				((X509Certificate) chain[1]).getSubjectX500Principal());
	}

	@Test
	void keyStep() throws Exception {
		JSelectedFilePanel key = steps.get(0);
		assertFilter(key, "key");
		// No files exist in dir here, so the steps are judged by name alone. The upper-case KEY
		// fails the extension check, while a second dot or a missing extension is rejected as an
		// incorrect file.
		choose(key, new File(dir, "abc.KEY"));
		assertStepError(key, "#Недопустимое расширение файла");
		choose(key, new File(dir, "a.b.key"));
		assertStepError(key, "#Указан некорректный файл");
		choose(key, new File(dir, "abc"));
		assertStepError(key, "#Указан некорректный файл");
		assertFalse(steps.get(1).fileNameField.isEnabled());

		choose(key, new File(dir, "abc.key"));
		assertStepDone(key, new File(dir, "abc.key"));
		assertEquals(Color.BLACK, key.fileNameField.getForeground());
		// Accepting a step enables the next one and marks it blue as the current step.
		assertTrue(steps.get(1).fileNameField.isEnabled());
		assertEquals(Color.BLUE, border(steps.get(1)));
	}

	@Test
	void masterKeyStepWantsTheKeyName() throws Exception {
		JSelectedFilePanel masterKey = steps.get(1);
		assertFilter(masterKey, "mk");
		choose(steps.get(0), new File(dir, "abc.key"));
		choose(masterKey, new File(dir, "xyz.mk"));
		// The master key must carry the key file's base name, so xyz.mk is refused after abc.key.
		assertStepError(masterKey, "#Названия сертификатов должны совпадать");
		assertFalse(steps.get(2).fileNameField.isEnabled());

		choose(masterKey, new File(dir, "abc.mk"));
		assertStepDone(masterKey, new File(dir, "abc.mk"));
		assertEquals(Color.BLUE, border(steps.get(2)));

		// Changing the key afterwards re-checks the master key that was already accepted and turns
		// it back to an error.
		choose(steps.get(0), new File(dir, "xyz.key"));
		assertStepError(masterKey, "#Названия сертификатов должны совпадать");
	}

	@Test
	void certificateStep() throws Exception {
		JSelectedFilePanel certificate = steps.get(2);
		assertFilter(certificate, "cer");
		choose(steps.get(0), new File(dir, "abc.key"));
		choose(steps.get(1), new File(dir, "abc.mk"));
		// Unlike the master key, the certificate may have any base name.
		choose(certificate, new File(dir, "client.cer"));
		assertStepDone(certificate, new File(dir, "client.cer"));
	}

	@Test
	void createWritesPfxAndShowsSuccess() throws Exception {
		File cer = KeyFiles.writeAll(dir, "client", PASSWORD.toCharArray());
		chooseAll(cer);
		create(PASSWORD);

		JFileChooser chooser = saveChooser();
		// The save dialog proposes the certificate's base name with .pfx, in the certificate's
		// directory.
		assertEquals("client.pfx", chooser.getSelectedFile().getName());
		assertEquals(dir.getCanonicalFile(), chooser.getCurrentDirectory().getCanonicalFile());
		save(chooser);

		SertificateSuccess success = window(SertificateSuccess.class, d -> true);
		assertPfx(new File(dir, "client.pfx"), PASSWORD, cer);
		click(success, "Закрыть окно");
		// Closing the success window also closes the form, so nothing is left showing.
		assertTrue(showing().isEmpty());
	}

	@Test
	void createReportsMissingFilesAndWrongKeys() throws Exception {
		File cer = KeyFiles.writeAll(dir, "client", PASSWORD.toCharArray());
		click(form, "Сформировать сертификат");
		// Each missing step is reported in step order, one message per press.
		assertEquals("Не задан файл ключа (*.key)", answer(JOptionPane.OK_OPTION));
		choose(steps.get(0), new File(dir, "client.key"));
		click(form, "Сформировать сертификат");
		assertEquals("Не задан файл мастер-ключа (*.mk)", answer(JOptionPane.OK_OPTION));
		choose(steps.get(1), new File(dir, "client.mk"));
		click(form, "Сформировать сертификат");
		assertEquals("Не задан файл сертификата (*.cer)", answer(JOptionPane.OK_OPTION));
		choose(steps.get(2), cer);

		create("Wrong123");
		assertEquals("Неверный пароль", answer(JOptionPane.OK_OPTION));

		// Makes a certificate for a fresh key pair, so the chosen key files no longer match it.
		X509Certificate other = KeyFiles.certificate(KeyFiles.rsa());
		File otherCer = new File(dir, "other.cer");
		Files.write(otherCer.toPath(), other.getEncoded());
		choose(steps.get(2), otherCer);
		create(PASSWORD);
		// The extension value wraps the 20-byte identifier in two OCTET STRING headers of two
		// bytes each, so bytes 4 to 23 hold the identifier. %040X prints them as 40 upper-case hex
		// digits and keeps any leading zeros.
		byte[] extension = other.getExtensionValue("2.5.29.14"); // OCTET STRING { OCTET STRING { 20 bytes } }
		String identifier = String.format("%040X", new BigInteger(1, Arrays.copyOfRange(extension, 4, 24)));
		String message = answer(JOptionPane.OK_OPTION);
		assertTrue(message.startsWith("Выбраны неверные ключи на 1 и 2 шаге."), message);
		// The message names identifier.mk and identifier.key, built from the certificate's
		// identifier, and no PFX is written.
		assertTrue(message.contains(" " + identifier + ".mk и " + identifier + ".key"), message);
		assertFalse(new File(dir, "client.pfx").exists());
	}

	@Test
	void createCancelsQuietly() throws Exception {
		File cer = KeyFiles.writeAll(dir, "client", PASSWORD.toCharArray());
		chooseAll(cer);

		click(form, "Сформировать сертификат");
		// Назад closes the password dialog with no message, leaving only the form.
		click(window(PswdDialog.class, d -> true), "Назад");
		assertEquals(1, showing().size());

		click(form, "Сформировать сертификат");
		PswdDialog dialog = window(PswdDialog.class, d -> true);
		onEdt(() -> {
			find(dialog, JPasswordField.class).setText(PASSWORD);
			// Closing the dialog from the window frame also cancels, even when a password has been
			// typed.
			dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
		});
		assertEquals(1, showing().size());

		File pfx = new File(dir, "client.pfx");
		// A one-byte file already sitting at the proposed name makes the save ask first. Answering
		// No must leave that byte untouched and return to the form.
		Files.write(pfx.toPath(), new byte[] { 1 });
		create(PASSWORD);
		save(saveChooser());
		String question = answer(JOptionPane.NO_OPTION);
		assertEquals("Файл " + pfx + " уже существует. Заменить?", question);
		assertEquals(1, showing().size());
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(pfx.toPath()));
	}

	@Test
	void cyrillicPasswordAsksForNewOne() throws Exception {
		String keyPassword = "Пароль123";
		File cer = KeyFiles.writeAll(dir, "client", keyPassword.toCharArray());
		chooseAll(cer);
		// The key opens with the Cyrillic password, and a second dialog then asks for a new one;
		// pressing Назад there ends with the Пароль не задан message.
		create(keyPassword);
		click(window(CyrillicPswdDialog.class, d -> true), "Назад");
		assertEquals("Пароль не задан", answer(JOptionPane.OK_OPTION));
		assertEquals(1, showing().size());

		create(keyPassword);
		CyrillicPswdDialog dialog = window(CyrillicPswdDialog.class, d -> true);
		List<JPasswordField> fields = all(dialog, JPasswordField.class);
		// Each row holds the new password, its confirmation and the expected message; the dialog
		// stays open after each one.
		String[][] tries = { { "", "", "Пароль не задан" }, { "abc", "", "Поле подтверждение пароля не задано" },
				{ "abc", "abd", "Пароли не совпадают" } };
		for (String[] t : tries) {
			onEdt(() -> {
				fields.get(0).setText(t[0]);
				fields.get(1).setText(t[1]);
			});
			click(dialog, "Продолжить");
			assertEquals(t[2], answer(JOptionPane.OK_OPTION));
		}
		onEdt(() -> {
			// abcdefg1 has digits and Latin letters but no capital, so the register rule fails and
			// the dialog stays open.
			fields.get(0).setText("abcdefg1");
			fields.get(1).setText("abcdefg1");
		});
		click(dialog, "Продолжить");
		// showing() waits for the event thread, so the rule labels are updated before they are
		// read.
		showing();
		JLabel register = all(dialog, JLabel.class).stream()
				.filter(label -> label.getText().endsWith("Строчные и заглавные буквы")).findFirst().get();
		assertEquals("\u2718 Строчные и заглавные буквы", register.getText());
		assertEquals(Color.RED, register.getForeground());
		assertTrue(dialog.isShowing());

		onEdt(() -> {
			fields.get(0).setText("NewPass12");
			fields.get(1).setText("NewPass12");
		});
		click(dialog, "Продолжить");
		save(saveChooser());
		window(SertificateSuccess.class, d -> true);
		// The PFX opens with the new password rather than the key's Cyrillic one.
		assertPfx(new File(dir, "client.pfx"), "NewPass12", cer);
	}
}
