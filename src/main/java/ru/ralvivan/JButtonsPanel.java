/*
 * Builds a panel holding one centred button drawn by RoundedButtonUI, with 10-pixel gaps around
 * it; callers learn of a press only through addOkListener.
 */
package ru.ralvivan;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Нижняя панель формы с кнопкой формирования сертификата
 */
public class JButtonsPanel extends JPanel {

	private final JButton okButton = new JButton("Сформировать сертификат");

	public JButtonsPanel() {
		jbInit();
	}

	private void jbInit() {
		setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));
		okButton.setUI(new RoundedButtonUI());
		okButton.setForeground(Color.WHITE);
		okButton.setFont(new Font("Tahoma", Font.PLAIN, 14));
		add(okButton);
	}

	/**
	 * Listeners accumulate on the button, and each registered one runs on every press.
	 */
	public void addOkListener(ActionListener listener) {
		okButton.addActionListener(listener);
	}
}
