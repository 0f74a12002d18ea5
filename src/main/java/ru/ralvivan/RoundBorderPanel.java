/*
 * Gives a panel a two-pixel border with antialiased rounded corners; each setColorBorder call
 * swaps in a whole new border, and the constructor starts with light grey.
 */
package ru.ralvivan;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/**
 * Панель со скругленной рамкой заданного цвета
 */
public class RoundBorderPanel extends JPanel {

	private static final int ARC = 20; // диаметр скругления углов

	public RoundBorderPanel() {
		setColorBorder(Color.LIGHT_GRAY);
	}

	public void setColorBorder(Color color) {
		// LineBorder keeps lineColor and thickness for the override, so getLineColor still reports
		// the colour passed in.
		setBorder(new LineBorder(color, 2, true) {
			@Override
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(lineColor);
				g2.setStroke(new BasicStroke(thickness));
				// Offsetting by 1 and shrinking by 3 keeps the 2-pixel stroke, centred on its
				// path, inside the component's bounds.
				g2.drawRoundRect(x + 1, y + 1, width - 3, height - 3, ARC, ARC);
				g2.dispose();
			}
		});
	}
}
