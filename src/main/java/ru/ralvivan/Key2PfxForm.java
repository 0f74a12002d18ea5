/*
 * Runs a Swing window that turns a key file, a master-key file and a certificate file into a .pfx
 * keystore. The constructor builds a data panel for the three paths and a button panel. The OK
 * handler calls createPfx, which checks the paths, asks for a password in a blocking dialog and
 * hands everything to the converter. It then passes the resulting store to saveKeyStore for a save
 * dialog and the write. Conversion and save failures reach the user as GuiException messages,
 * while stack traces go to the redirected error log that F1 displays.
 */
package ru.ralvivan;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import ru.ralvivan.exception.CertificateNotEqualException;
import ru.ralvivan.exception.CheckerException;
import ru.ralvivan.exception.GuiException;
import ru.ralvivan.exception.InvalidPasswordException;

public class Key2PfxForm extends JFrame {

   public static void main(String args[]) throws UnsupportedLookAndFeelException, ClassNotFoundException,
	InstantiationException, IllegalAccessException, FileNotFoundException
   {
	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	Properties props = System.getProperties();
	// Defining keystore.pkcs12.legacy, whatever its value, makes the JDK PKCS12 keystore use its
	// older encryption and MAC algorithms when a store is written later.
	props.setProperty("keystore.pkcs12.legacy", "");

	// Both streams append to files in the working directory, so every printStackTrace in the
	// program lands in SystemErr.log, the file the F1 viewer reads; if either file cannot be
	// opened, start-up stops with FileNotFoundException.
	System.setErr(new PrintStream(new FileOutputStream("SystemErr.log", true)));
	System.setOut(new PrintStream(new FileOutputStream("SystemOut.log", true)));

   	Key2PfxForm frame = new Key2PfxForm();
	frame.setLocationRelativeTo(null);
	frame.setVisible(true);
   }

   public Key2PfxForm() {
      super("Создание сертификата ПСБ для клиентов из ДНР");

      this.setLayout(new BorderLayout());
      this.setSize(900, 540);
      URL imgURL = Key2PfxForm.class.getResource("/psb.png");
      ImageIcon imgThisImg = new ImageIcon(imgURL);
      this.setIconImage(imgThisImg.getImage());
      JDataPanel dataPanel = new JDataPanel();
      this.add(dataPanel, BorderLayout.CENTER);

      JButtonsPanel buttonsPanel = new JButtonsPanel();
      this.add(buttonsPanel, BorderLayout.SOUTH);
      // The three paths are read from the data panel at click time; a GuiException from createPfx
      // is logged and its message shown in a box over this frame.
      buttonsPanel.addOkListener(e -> {
	try {
	    createPfx(dataPanel.getKeyPath(), dataPanel.getMasterKeyPath(), dataPanel.getCertificatePath());
	} catch (GuiException ex) {
	    ex.printStackTrace();
	    JOptionPane.showMessageDialog(Key2PfxForm.this, ex.getMessage());
	}
      });

      // F1 shows the error log
      dataPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "help");
      // WHEN_IN_FOCUSED_WINDOW lets F1 fire whichever component of the window has focus; the whole
      // log is reloaded on each press, and a read failure is itself logged while the box still
      // opens.
      AbstractAction action = new AbstractAction() {
	@Override
	public void actionPerformed(ActionEvent ae) {
	    JTextArea textArea = new JTextArea();
	    try (FileReader reader = new FileReader("SystemErr.log")) {
	        textArea.read(reader, null);
	    } catch (IOException ex) {
	        ex.printStackTrace();
	    }
	    JScrollPane jScrollPane = new JScrollPane(textArea);
	    JOptionPane.showMessageDialog(Key2PfxForm.this, jScrollPane);
        }
      };
      dataPanel.getActionMap().put("help", action);

      setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
   }

   /**
    * Passes only a non-null value with a non-blank character and no '#'; for example null, "   "
    * and "C:\k#1.key" each raise CheckerException with the given message.
    */
   private void checkValueNotEmpty(String value, String message) throws CheckerException {
      if (value != null && !value.trim().isEmpty() && !value.contains("#"))
	return;
      throw new CheckerException(message);
   }

   private void createPfx(String keyPath, String masterKeyPath, String certificatePath) throws GuiException {
      checkValueNotEmpty(keyPath, "Не задан файл ключа (*.key)");
      checkValueNotEmpty(masterKeyPath, "Не задан файл мастер-ключа (*.mk)");
      checkValueNotEmpty(certificatePath, "Не задан файл сертификата (*.cer)");

      JPasswordField passwordField = new JPasswordField();
      passwordField.setPreferredSize(new Dimension(800, (int) passwordField.getPreferredSize().getHeight()));
      PswdDialog dialog = new PswdDialog(this, passwordField);
      dialog.setLocationRelativeTo(this);
      // Modality must be set before setVisible so that setVisible blocks until the dialog is
      // disposed; otherwise the result below would be read at once and still hold the cancel
      // value.
      dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      dialog.setVisible(true);

      int pwdResult = dialog.getPwdResult();
      char[] password = passwordField.getPassword();
      try {
         if (PswdDialog.PWD_RESULT_OK == pwdResult) {

	    KeyStoreWrapper keyStore;
	    try {
		// Each known failure gets its own message: a key and certificate that do not match name
		// the expected .mk and .key files through the subject identifier, a rejected password
		// gives a short notice, a GuiException keeps its text, and anything else gets a generic
		// one.
		Key2PfxConverter key2PfxConverter = new Key2PfxConverter(keyPath, masterKeyPath, certificatePath);
		keyStore = key2PfxConverter.convert(password, this);
	    } catch (CertificateNotEqualException e) {
		e.printStackTrace();
		throw new GuiException(String.format("Выбраны неверные ключи на 1 и 2 шаге. " +
			    "Пожалуйста, выберите другие. Вероятно, вам потребуются %s.mk и %s.key" +
			    "\nИспользуйте стандартный поиск на вашем компьютере, введя %s",
			    e.getSubjectIdentifier(), e.getSubjectIdentifier(), e.getSubjectIdentifier()));
	    } catch (InvalidPasswordException e) {
		e.printStackTrace();
		throw new GuiException("Неверный пароль");
	    } catch (GuiException e) {
		e.printStackTrace();
		throw e;
	    } catch (Exception ex) {
		ex.printStackTrace();
		throw new GuiException("Не удалось преобразовать ключ");
	    }

	    // Any failure while choosing or writing the file becomes a generic save message;
	    // cancelling the save dialog is not a failure and simply returns.
	    try {
		saveKeyStore(keyStore, certificatePath);
	    } catch (Exception e) {
		e.printStackTrace();
		throw new GuiException("Не удалось сохранить ключ");
	    }
         }
      } finally {
	 // The password array is zeroed on every exit: after a cancelled prompt, a failed conversion
	 // or save, or a successful write.
	 Arrays.fill(password, (char) 0);
      }
   }

   private void saveKeyStore(KeyStoreWrapper keyStoreWrapper, String certificatePath) throws Exception {
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.setFileFilter(new FileNameExtensionFilter("Хранилище ключей (*.pfx)", "pfx"));
      File certificate = new File(certificatePath);
      fileChooser.setCurrentDirectory(certificate.getParentFile());

      // Drops the last dot and everything after it, then adds .pfx: client.cer gives client.pfx,
      // a.b.cer gives a.b.pfx, and client gives client.pfx; a name typed without the extension is
      // used as given.
      String keyStoreFileName = certificate.getName().replaceAll("[.][^.]*$", "") + ".pfx";
      fileChooser.setSelectedFile(new File(keyStoreFileName));
      int saveDialogResult = fileChooser.showSaveDialog(this);

      if (saveDialogResult == JFileChooser.APPROVE_OPTION) {
         File selectedFile = fileChooser.getSelectedFile();
	 // Any answer except Yes, including closing the box, returns without writing and without the
	 // success dialog.
	 if (selectedFile.exists()) {
	    int confirmDialogResult = confirmFileReplace(selectedFile);
	    if (confirmDialogResult != JOptionPane.YES_OPTION)
	       return;
	 }

	 KeyStore keyStore = keyStoreWrapper.getKeyStore();
	 char[] password = keyStoreWrapper.getKeyStorePassword();
	 try (FileOutputStream fileOutputStream = new FileOutputStream(selectedFile)) {
            keyStore.store(fileOutputStream, password);
	 }

         SertificateSuccess success = new SertificateSuccess(this);
         success.setLocationRelativeTo(this);
         success.setVisible(true);

      }
   }

   private int confirmFileReplace(File selectedFile) {
      return JOptionPane.showConfirmDialog(this,
            "Файл " + selectedFile + " уже существует. Заменить?", "Сохранить",
            JOptionPane.YES_NO_OPTION);
   }
}
