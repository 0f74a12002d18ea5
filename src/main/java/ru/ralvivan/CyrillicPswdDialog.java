/*
 * Builds a Swing dialog that asks for a new password and its confirmation, using two password
 * fields passed in by the caller, and shows a column of requirement labels beside them. The
 * constructor stores the fields and calls jbInit, which lays out the components, registers each
 * requirement label in validationLabels and wires the buttons and window listener. Pressing
 * "Продолжить" copies the entered text into pwdResult and runs isPasswordValid, which recolors the
 * labels from the validator's exception flags; the dialog disposes itself only when every check
 * passes. "Назад" or closing the window sets pwdResult to null before disposing, so a caller
 * reading getPwdResult after the dialog is gone gets null for a cancel.
 */
package ru.ralvivan;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.CharBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import ru.ralvivan.exception.InvalidPasswordException;

public class CyrillicPswdDialog extends JDialog {
	
	/**
	 * Keys into validationLabels, one per requirement label; jbInit puts each label under its key
	 * and isPasswordValid looks it up by the same key.
	 */
	public static final String LATIN_VALIDATION = "latinValidation";
	public static final String SYMBOL_NUMBER_VALIDATION = "symbolNumberValidation";
	public static final String REGISTER_VALIDATION = "registerValidation";
	public static final String DIGITS_VALIDATION = "digitsValidation";
	public static final String WHITESPACE_VALIDATION = "whitespaceValidation";
	
	/**
	 * The caller's own field is placed in the dialog as is, so isPasswordValid reads whatever the
	 * user typed into that same object.
	 */
	private final JPasswordField pswdTextField;
	
	private final JPasswordField confirmPswdTextField;
	
	/**
	 * Written by listeners on the Swing event thread and read through getPwdResult, possibly from
	 * another thread; volatile makes the latest write visible to that reader. Null means the user
	 * cancelled or has not yet pressed continue.
	 */
	private volatile String pwdResult;
	
	private final PasswordValidator passwordValidator = new PasswordValidator();
	
	/**
	 * Filled only in jbInit, so isPasswordValid depends on jbInit having run, which the
	 * constructor guarantees.
	 */
	private final Map<String, JLabel> validationLabels = new HashMap<String, JLabel>();
	
	public CyrillicPswdDialog(Frame owner, JPasswordField pswdTextField, JPasswordField confirmPswdTextField) {
		super(owner);
		
		this.pswdTextField = pswdTextField;
		this.confirmPswdTextField = confirmPswdTextField;
		
		jbInit();
	}
	
	public String getPwdResult(){
		return pwdResult;
	}
	
	/**
	 * Column 4 holds the requirement labels in rows 1 to 6, each with a negative top inset that
	 * pulls it upward so the list sits beside the input fields instead of stretching the rows
	 * below them. The buttons share row 5, in columns 0 and 5.
	 */
	private void jbInit() {
		setTitle("Введите пароль");
		setResizable(false);
		setBounds(100, 100, 750, 200);
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0, 0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
		// Weights of 1.0 on columns 1 and 3 let those two columns take up any extra width, while
		// the others keep their preferred size.
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, 0.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
		getContentPane().setLayout(gridBagLayout);
		
		JLabel lblEnterPswd = new JLabel("Придумайте новый пароль для сертификата");
		lblEnterPswd.setFont(new Font("Tahoma", Font.PLAIN, 14));
		GridBagConstraints gbc_lblEnterPswd = new GridBagConstraints();
		gbc_lblEnterPswd.anchor = GridBagConstraints.WEST;
		gbc_lblEnterPswd.gridwidth = 3;
		gbc_lblEnterPswd.insets = new Insets(0, 5, 5, 5);
		gbc_lblEnterPswd.gridx = 0;
		gbc_lblEnterPswd.gridy = 0;
		getContentPane().add(lblEnterPswd, gbc_lblEnterPswd);
		// getTextField hands back the caller's field unchanged when it is not null, so this is
		// normally pswdTextField itself.
		JTextField textField = getTextField(pswdTextField);
		
		GridBagConstraints gbc_textField = new GridBagConstraints();
		gbc_textField.insets = new Insets(0, 5, 5, 5);
		gbc_textField.gridwidth = 4;
		gbc_textField.fill = GridBagConstraints.HORIZONTAL;
		gbc_textField.gridx = 0;
		gbc_textField.gridy = 1;
		getContentPane().add(textField, gbc_textField);
		
		JLabel lblConfirmPswd = new JLabel("Повторите пароль");
		lblConfirmPswd.setFont(new Font("Tahoma", Font.PLAIN, 14));
		GridBagConstraints gbc_lblConfirmLabel = new GridBagConstraints();
		gbc_lblConfirmLabel.insets = new Insets(10, 5, 5, 5);
		gbc_lblConfirmLabel.gridwidth = 4;
		gbc_lblConfirmLabel.anchor = GridBagConstraints.WEST;
		gbc_lblConfirmLabel.gridx = 0;
		gbc_lblConfirmLabel.gridy = 2;
		getContentPane().add(lblConfirmPswd, gbc_lblConfirmLabel);
		
		JTextField confirmTextField = getTextField(confirmPswdTextField);
		
		GridBagConstraints gbc_confirmTextField = new GridBagConstraints();
		gbc_confirmTextField.insets = new Insets(0, 5, 5, 5);
		gbc_confirmTextField.gridwidth = 4;
		gbc_confirmTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_confirmTextField.gridx = 0;
		gbc_confirmTextField.gridy = 3;
		getContentPane().add(confirmTextField, gbc_confirmTextField);
		
		GridBagConstraints gbc_pwdValidationResultArea = new GridBagConstraints();
		// The top inset of -15 lifts the heading 15 pixels above its cell; the labels below use
		// larger offsets (-40, -70, -68, -83, -100) to stack tightly under it.
		gbc_pwdValidationResultArea.insets = new Insets(-15, 30, 0, 100);
		gbc_pwdValidationResultArea.fill = GridBagConstraints.WEST;
		gbc_pwdValidationResultArea.gridx = 4;
		gbc_pwdValidationResultArea.gridy = 1;
		gbc_pwdValidationResultArea.gridwidth = 2;
		gbc_pwdValidationResultArea.anchor = GridBagConstraints.WEST;
		
		JLabel lblNewPwdConstraints = new JLabel("Требования к паролю:");
		lblNewPwdConstraints.setFont(new Font("Tahoma", Font.PLAIN, 12));
		lblNewPwdConstraints.setForeground(Color.GRAY);
		getContentPane().add(lblNewPwdConstraints, gbc_pwdValidationResultArea);
				
		GridBagConstraints gbc_pwdLatinValidationResultArea = new GridBagConstraints();
		gbc_pwdLatinValidationResultArea.insets = new Insets(-40, 30, 0, 100);
		gbc_pwdLatinValidationResultArea.fill = GridBagConstraints.WEST;
		gbc_pwdLatinValidationResultArea.gridx = 4;
		gbc_pwdLatinValidationResultArea.gridy = 2;
		gbc_pwdLatinValidationResultArea.gridwidth = 2;
		gbc_pwdLatinValidationResultArea.anchor = GridBagConstraints.WEST;

		// Every label starts gray with a check mark (U+2714); isPasswordValid later switches a
		// label to a red cross mark (U+2718) when its rule fails.
		JLabel lblLatinPwdConstraints = new JLabel("\u2714 Латинские буквы");
		lblLatinPwdConstraints.setForeground(Color.GRAY);
		getContentPane().add(lblLatinPwdConstraints, gbc_pwdLatinValidationResultArea);
		// Registering the label under its key is what lets isPasswordValid find and recolor it
		// later.
		validationLabels.put(LATIN_VALIDATION, lblLatinPwdConstraints);
		
		GridBagConstraints gbc_registerValidationResultArea = new GridBagConstraints();
		gbc_registerValidationResultArea.insets = new Insets(-70, 30, 0, 100);
		gbc_registerValidationResultArea.fill = GridBagConstraints.WEST;
		gbc_registerValidationResultArea.gridx = 4;
		gbc_registerValidationResultArea.gridy = 3;
		gbc_registerValidationResultArea.gridwidth = 2;
		gbc_registerValidationResultArea.anchor = GridBagConstraints.WEST;

		JLabel lblRegisterPwdConstraints= new JLabel("\u2714 Строчные и заглавные буквы");
		lblRegisterPwdConstraints.setForeground(Color.GRAY);
		getContentPane().add(lblRegisterPwdConstraints, gbc_registerValidationResultArea);
		validationLabels.put(REGISTER_VALIDATION, lblRegisterPwdConstraints);
		
		GridBagConstraints gbc_digitsValidationResultArea = new GridBagConstraints();
		gbc_digitsValidationResultArea.insets = new Insets(-68, 30, 0, 100);
		gbc_digitsValidationResultArea.fill = GridBagConstraints.WEST;
		gbc_digitsValidationResultArea.gridx = 4;
		gbc_digitsValidationResultArea.gridy = 4;
		gbc_digitsValidationResultArea.gridwidth = 2;
		gbc_digitsValidationResultArea.anchor = GridBagConstraints.WEST;

		JLabel lblDigitsPwdConstraints= new JLabel("\u2714 Цифры");
		lblDigitsPwdConstraints.setForeground(Color.GRAY);
		getContentPane().add(lblDigitsPwdConstraints, gbc_digitsValidationResultArea);
		validationLabels.put(DIGITS_VALIDATION, lblDigitsPwdConstraints);
		
		GridBagConstraints gbc_symbolNumberValidationResultArea = new GridBagConstraints();
		gbc_symbolNumberValidationResultArea.insets = new Insets(-83, 30, 0, 100);
		gbc_symbolNumberValidationResultArea.fill = GridBagConstraints.WEST;
		gbc_symbolNumberValidationResultArea.gridx = 4;
		gbc_symbolNumberValidationResultArea.gridy = 5;
		gbc_symbolNumberValidationResultArea.gridwidth = 2;
		gbc_symbolNumberValidationResultArea.anchor = GridBagConstraints.WEST;
		
		// Only the label text names the 7 to 25 range; the limits actually enforced are whatever
		// PasswordValidator checks.
		JLabel lblsymbolNumberPwdConstraints= new JLabel("\u2714 От 7 до 25 символов");
		lblsymbolNumberPwdConstraints.setForeground(Color.GRAY);
		getContentPane().add(lblsymbolNumberPwdConstraints, gbc_symbolNumberValidationResultArea);
		validationLabels.put(SYMBOL_NUMBER_VALIDATION, lblsymbolNumberPwdConstraints);
		
		GridBagConstraints gbc_whitespaceValidationResultArea = new GridBagConstraints();
		gbc_whitespaceValidationResultArea.insets = new Insets(-100, 30, 0, 100);
		gbc_whitespaceValidationResultArea.fill = GridBagConstraints.WEST;
		gbc_whitespaceValidationResultArea.gridx = 4;
		gbc_whitespaceValidationResultArea.gridy = 6;
		gbc_whitespaceValidationResultArea.gridwidth = 2;
		gbc_whitespaceValidationResultArea.anchor = GridBagConstraints.WEST;
		
		JLabel lblWhitespacePwdConstraints= new JLabel("\u2714 Не содержит пробелы");
		lblWhitespacePwdConstraints.setForeground(Color.GRAY);
		getContentPane().add(lblWhitespacePwdConstraints, gbc_whitespaceValidationResultArea);
		validationLabels.put(WHITESPACE_VALIDATION, lblWhitespacePwdConstraints);
		
		GridBagConstraints gbc_btnCancel = new GridBagConstraints();
		gbc_btnCancel.insets = new Insets(20, 5, 0, 0);
		
		gbc_btnCancel.gridx = 0;
		gbc_btnCancel.gridy = 5;
		JButton btnBack = new JButton("Назад");
		btnBack.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Null tells the caller that the dialog was left without a password.
				pwdResult = null;
				dispose();
			}
		});
		// Closing from the title bar clears the result just like "Назад", so stale text from an
		// earlier failed attempt is not returned.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				pwdResult = null;
				dispose();
			}
		});
		btnBack.setUI(new RoundedButtonUI());
		btnBack.setForeground(Color.WHITE);
		btnBack.setFont(new Font("Tahoma", Font.PLAIN, 14));
		getContentPane().add(btnBack, gbc_btnCancel);
		
		GridBagConstraints gbc_btnNext = new GridBagConstraints();
		gbc_btnNext.insets = new Insets(20, 0, 0, 5);

		gbc_btnNext.gridx = 5;
		gbc_btnNext.gridy = 5;
		JButton btnNext = new JButton("Продолжить");
		btnNext.setUI(new RoundedButtonUI());
		btnNext.setForeground(Color.WHITE);
		btnNext.setFont(new Font("Tahoma", Font.PLAIN, 14));
		btnNext.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The text is stored before validation. If the check fails, the dialog stays open
				// and a later cancel resets the value to null.
				pwdResult = pswdTextField.getText();
				
				// On failure the dialog stays open with its labels updated, so the user can
				// correct the password and press the button again.
				if(isPasswordValid()){
					dispose();
				}
			}
		});
		
		getContentPane().add(btnNext, gbc_btnNext);
		
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}
	
	/**
	 * The empty-password, empty-confirmation and mismatch checks each show a message and return
	 * before the validator runs, leaving the requirement labels as they were. For example, "abc"
	 * against "abd" only shows "Пароли не совпадают".
	 */
	private boolean isPasswordValid(){
		final char[] password = pswdTextField.getPassword();
		final char[] confirmPassword = confirmPswdTextField.getPassword();
		
		if(password == null || password.length == 0){
			JOptionPane.showMessageDialog(this, "Пароль не задан");
			return false;
		}
		
		if(confirmPassword==null || confirmPassword.length == 0){
			JOptionPane.showMessageDialog(this, "Поле подтверждение пароля не задано");
			return false;
		}
		
		// Arrays.equals compares the lengths and then each char, so the passwords never have to be
		// turned into Strings for this check.
		if(!Arrays.equals(password , confirmPassword)){
			JOptionPane.showMessageDialog(this, "Пароли не совпадают");			
			return false;
		}
		
		final JLabel latinValidation = validationLabels.get(LATIN_VALIDATION);
		final JLabel symbolNumberValidation = validationLabels.get(SYMBOL_NUMBER_VALIDATION);
		final JLabel registerValidation = validationLabels.get(REGISTER_VALIDATION);
		final JLabel digitsValidation = validationLabels.get(DIGITS_VALIDATION);
		final JLabel whitespaceValidation = validationLabels.get(WHITESPACE_VALIDATION);
		
		// Stays true only when validate returns without throwing. The labels are not reset in that
		// case because the dialog is about to be disposed.
		boolean isValid = true;
		
		try {
			// CharBuffer.wrap puts a view over the same char array rather than building a String
			// from it.
			passwordValidator.validate(CharBuffer.wrap(password));

		} catch (InvalidPasswordException e) {
			isValid = false;
			
			// Each label is set from its own flag, both when the rule fails and when it passes, so
			// a retry that fixes one rule turns that label back to a gray check while others stay
			// red. The latin label goes red if either the Cyrillic flag or the missing-latin flag
			// is set.
			if(e.isContainsCyrillicSymbols()||
					e.isNotContainsLatinSymbols()){
				latinValidation.setText("\u2718 Латинские буквы");
				latinValidation.setForeground(Color.RED);
			}else{
				latinValidation.setText("\u2714 Латинские буквы");
				latinValidation.setForeground(Color.GRAY);
			}
			
			if(e.isPasswordLengthInvalid()){
				symbolNumberValidation.setText("\u2718 От 7 до 25 символов");
				symbolNumberValidation.setForeground(Color.RED);
			}else{
				symbolNumberValidation.setText("\u2714 От 7 до 25 символов");
				symbolNumberValidation.setForeground(Color.GRAY);
			}
			
			if(e.isRegisterInvalid()){
				registerValidation.setText("\u2718 Строчные и заглавные буквы");
				registerValidation.setForeground(Color.RED);
			}else{
				registerValidation.setText("\u2714 Строчные и заглавные буквы");
				registerValidation.setForeground(Color.GRAY);
			}
			
			if(e.isNotContainsDigits()){
				digitsValidation.setText("\u2718 Цифры");
				digitsValidation.setForeground(Color.RED);
			}else{
				digitsValidation.setText("\u2714 Цифры");
				digitsValidation.setForeground(Color.GRAY);
			}
			
			if(e.isContainsWhitespace()){
				whitespaceValidation.setText("\u2718 Не содержит пробелы");
				whitespaceValidation.setForeground(Color.RED);
			}else{
				whitespaceValidation.setText("\u2714 Не содержит пробелы");
				whitespaceValidation.setForeground(Color.GRAY);
			}
			
		}
		
		return isValid;
	}
	
	/**
	 * Falls back to a new ten-column text field when given null; being protected, a subclass can
	 * override this to supply its own field.
	 */
	protected JTextField getTextField(JTextField textField) {
		if(textField == null){
			textField = new JTextField();
			textField.setColumns(10);
		}
				
		return textField;
	}
}
