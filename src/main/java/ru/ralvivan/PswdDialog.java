/*
 * Shows a password prompt whose text field is supplied by the caller, who reads the typed text
 * from its own reference after the dialog closes. Each of the two buttons stores a result code and
 * disposes the dialog; getPwdResult then tells the caller which one was pressed. Modality is left
 * to the caller, who must set it before showing the dialog for the call to wait.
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

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Ввод пароля от ключа для подписи документов в банке "ЦРБ"
 */
public class PswdDialog extends JDialog {

	/**
	 * Нажата кнопка "Назад"
	 */
	public static final int PWD_RESULT_CANCEL = 1;
	/**
	 * Нажата кнопка "Продолжить"
	 */
	public static final int PWD_RESULT_OK = 0;

	/**
	 * Set by the public constructor before jbInit runs; when it is still null, getTextField
	 * creates a plain field.
	 */
	private JTextField textField;
	/**
	 * Starts at PWD_RESULT_CANCEL, so it reads OK only after "Продолжить". Closing the window by
	 * its frame button counts as "Назад".
	 */
	private volatile int pwdResult = PWD_RESULT_CANCEL;

	/**
	 * Standalone preview without an owner, using the private constructor's own text field.
	 */
	public static void main(String[] args) {
		try {
			PswdDialog dialog = new PswdDialog();
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the dialog.
	 */
	public PswdDialog(Frame owner, JTextField textField) {
		// The field must be stored before jbInit, which places getTextField() in the layout; in
		// the other order the caller's password field would never be shown and its text would stay
		// empty.
		super(owner);
		this.textField = textField;
		jbInit();
	}

	private PswdDialog() {
		jbInit();
	}

	public int getPwdResult() {
		return pwdResult;
	}

	/**
	 * Builds a three-column grid; column 1 has the only non-zero weight, so spare width goes there
	 * and pushes Назад to the left edge and Продолжить to the right.
	 */
	private void jbInit() {
		setTitle("Введите пароль");
		setBounds(100, 100, 647, 154);
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0, 0, 0, 0 };
		gridBagLayout.rowHeights = new int[] { 37, 0, 0, 36, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 0.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		getContentPane().setLayout(gridBagLayout);

		JLabel lblEnterPswd = new JLabel("Введите пароль от своего ключа для подписания документов в банке «ЦРБ»");
		lblEnterPswd.setFont(new Font("Tahoma", Font.PLAIN, 14));
		GridBagConstraints gbc_lblEnterPswd = new GridBagConstraints();
		gbc_lblEnterPswd.anchor = GridBagConstraints.WEST;
		// Spans all three columns so the label is not squeezed into column 0.
		gbc_lblEnterPswd.gridwidth = 3;
		gbc_lblEnterPswd.insets = new Insets(0, 5, 5, 5);
		gbc_lblEnterPswd.gridx = 0;
		gbc_lblEnterPswd.gridy = 0;
		getContentPane().add(lblEnterPswd, gbc_lblEnterPswd);

		GridBagConstraints gbc_textField = new GridBagConstraints();
		gbc_textField.insets = new Insets(0, 5, 5, 5);
		gbc_textField.gridwidth = 3;
		gbc_textField.fill = GridBagConstraints.HORIZONTAL;
		gbc_textField.gridx = 0;
		gbc_textField.gridy = 1;
		getContentPane().add(getTextField(), gbc_textField);

		GridBagConstraints gbc_lblAttention = new GridBagConstraints();
		gbc_lblAttention.anchor = GridBagConstraints.WEST;
		gbc_lblAttention.gridwidth = 3;
		gbc_lblAttention.insets = new Insets(0, 5, 5, 5);
		gbc_lblAttention.gridx = 0;
		gbc_lblAttention.gridy = 2;
		JLabel lblAttention = new JLabel("Обратите внимание на язык ввода");
		lblAttention.setFont(new Font("Tahoma", Font.PLAIN, 10));
		lblAttention.setForeground(Color.GRAY);
		getContentPane().add(lblAttention, gbc_lblAttention);

		GridBagConstraints gbc_btnCancel = new GridBagConstraints();
		gbc_btnCancel.insets = new Insets(0, 5, 0, 0);
		gbc_btnCancel.gridx = 0;
		gbc_btnCancel.gridy = 3;
		JButton btnBack = new JButton("Назад");
		btnBack.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				pwdResult = PWD_RESULT_CANCEL;
				dispose();
			}
		});
		btnBack.setUI(new RoundedButtonUI());
		btnBack.setForeground(Color.WHITE);
		btnBack.setFont(new Font("Tahoma", Font.PLAIN, 14));

		getContentPane().add(btnBack, gbc_btnCancel);
		GridBagConstraints gbc_btnNext = new GridBagConstraints();
		gbc_btnNext.insets = new Insets(0, 0, 0, 5);
		gbc_btnNext.gridx = 2;
		gbc_btnNext.gridy = 3;

		JButton btnNext = new JButton("Продолжить");
		btnNext.setUI(new RoundedButtonUI());
		btnNext.setForeground(Color.WHITE);
		btnNext.setFont(new Font("Tahoma", Font.PLAIN, 14));
		btnNext.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The result is written before dispose, so it is already set when the caller's
				// blocking setVisible returns.
				pwdResult = PWD_RESULT_OK;
				dispose();
			}
		});
		getContentPane().add(btnNext, gbc_btnNext);
	}

	/**
	 * Creates a 10-column field only when no field was supplied.
	 */
	protected JTextField getTextField() {
		if (textField == null) {
			textField = new JTextField();
			textField.setColumns(10);
		}
		return textField;
	}
}
