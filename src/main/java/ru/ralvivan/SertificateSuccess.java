/*
 * Shows a completion dialog stacked top to bottom with a vertical BoxLayout: a success icon, HTML
 * instructions for using the new .pfx file, two spacer lines and a row of two buttons. One button
 * closes both this dialog and its owner window; the other opens a login page in the system's
 * default browser.
 */
package ru.ralvivan;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class SertificateSuccess extends JDialog {

   /**
    * Standalone preview with no owner frame.
    */
   public static void main(String[] args) {
      try {
         SertificateSuccess dialog = new SertificateSuccess(null);
         dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
         dialog.setVisible(true);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Create the dialog.
    */
   public SertificateSuccess(Frame owner) {
      // No modality is set, so the dialog is modeless and showing it does not block the caller.
      super(owner);
      jbInit();
   }

   private void jbInit() {
      setTitle("Готово");
      setBounds(100, 100, 750, 400);
      getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

      JLabel lblSuccessIcon = new JLabel("");
      lblSuccessIcon.setSize(40,40);
      // The icon is loaded through Key2PfxForm's class from the classpath root, so the image must
      // be packaged there with the application.
      URL imgURL = Key2PfxForm.class.getResource("/success.png");
      ImageIcon imgThisImg = new ImageIcon(imgURL);
      lblSuccessIcon.setIcon(imgThisImg);
      // setAlignmentX centres the label within the vertical box, while setHorizontalAlignment
      // centres the icon inside the label.
      lblSuccessIcon.setAlignmentX(CENTER_ALIGNMENT);
      lblSuccessIcon.setHorizontalAlignment(SwingConstants.CENTER);
      getContentPane().add(lblSuccessIcon);

      // JLabel does not wrap text, so the HTML <br/> tags fix every line break.
      JLabel lblInstructions = new JLabel("<html><div style=\"font-size: 105%;\">Сертификат готов!<br/>" +
            "<br/>1. Войдите в «ПСБ Бизнес» по кнопке ниже<br/>2. Перейдите на вкладку" +
            " «Вход по сертификату»<br/>(крайний справа кружок со значком сертификата)<br/>" +
            "3. Загрузите сгенерированный только что сертификат с расширением<br/>«.pfx» и " +
            "введите пароль от своего ключа для подписания<br/>документов в банке «ЦРБ».</div></html>");
      lblInstructions.setFont(new Font("Tahoma", Font.PLAIN, 14));
      lblInstructions.setAlignmentX(CENTER_ALIGNMENT);
      lblInstructions.setHorizontalAlignment(SwingConstants.CENTER);
      getContentPane().add(lblInstructions);

      // Each single-space label adds one line of empty height between the text and the buttons.
      JLabel lblEmpty = new JLabel(" ");
      lblEmpty.setAlignmentX(Component.CENTER_ALIGNMENT);
      getContentPane().add(lblEmpty);
      JLabel lblEmpty2 = new JLabel(" ");
      lblEmpty2.setAlignmentX(Component.CENTER_ALIGNMENT);
      getContentPane().add(lblEmpty2);

      JPanel panel = new JPanel();
      getContentPane().add(panel);
      panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

      JButton btnClose = new JButton("Закрыть окно");
      btnClose.setUI(new RoundedButtonUI());
      btnClose.setForeground(Color.WHITE);
      btnClose.setFont(new Font("Tahoma", Font.PLAIN, 14));
      btnClose.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            // The owner is disposed first; in the form's flow that is the main frame, so both
            // windows close.
            SertificateSuccess.this.getOwner().dispose();
            SertificateSuccess.this.dispose();
         }
      });
      panel.add(btnClose);

      JButton btnEnterPsb = new JButton("Войти в ПСБ | Бизнес");
      btnEnterPsb.setUI(new RoundedButtonUI());
      btnEnterPsb.setForeground(Color.WHITE);
      btnEnterPsb.setFont(new Font("Tahoma", Font.PLAIN, 14));
      btnEnterPsb.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            System.out.println("");
            try {
               // If the page cannot be opened, the IOException or URISyntaxException is only
               // printed and the dialog stays open.
               Desktop.getDesktop()
                     .browse(new URL("https://business.ralvivan.ru/auth/login?loginType=3").toURI());
            } catch (IOException e1) {
               e1.printStackTrace();
            } catch (URISyntaxException e1) {
               e1.printStackTrace();
            }

         }
      });
      panel.add(btnEnterPsb);

   }
}
