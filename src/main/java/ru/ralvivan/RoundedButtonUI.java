/*
 * Paints a button as a filled rounded rectangle whose colour follows the button's state, then lets
 * the basic UI draw the text and icon on top.
 */
package ru.ralvivan;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Кнопка со скругленным цветным фоном под белым текстом
 */
public class RoundedButtonUI extends BasicButtonUI {

	private static final Color COLOR_BUTTON = new Color(29, 78, 216); // цвет кнопки
	private static final Color COLOR_PRESSED = new Color(20, 50, 150); // цвет нажатой кнопки
	private static final int ARC = 16; // диаметр скругления углов

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		AbstractButton button = (AbstractButton) c;
		// Not opaque, so no square background is painted and the corners outside the rounded fill
		// show what lies behind.
		button.setOpaque(false);
		button.setBorder(BorderFactory.createEmptyBorder(6, 16, 6, 16));
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		AbstractButton button = (AbstractButton) c;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Disabled takes precedence over pressed, and pressed over the normal colour.
		if (!button.isEnabled())
			g2.setColor(Color.LIGHT_GRAY);
		else if (button.getModel().isPressed())
			g2.setColor(COLOR_PRESSED);
		else
			g2.setColor(COLOR_BUTTON);
		g2.fillRoundRect(0, 0, c.getWidth(), c.getHeight(), ARC, ARC);
		g2.dispose();
		// Runs after the fill so the text lands above it; drawing it first would leave it hidden
		// under the fill.
		super.paint(g, c);
	}
}
