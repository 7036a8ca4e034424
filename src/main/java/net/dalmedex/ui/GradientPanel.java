/*
 * Fills the whole panel with a gradient from near-white at the top to pale grey-blue at the
 * bottom, in place of the plain background.
 */
package net.dalmedex.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * A panel that paints a vertical gradient behind its children.
 */
public class GradientPanel extends JPanel {

	private static final Color TOP_COLOR = new Color(250, 250, 250);
	private static final Color BOTTOM_COLOR = new Color(205, 210, 220);

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		// The end point's y is the current height, so the gradient stretches to fit at each
		// resize.
		g2.setPaint(new GradientPaint(0, 0, TOP_COLOR, 0, getHeight(), BOTTOM_COLOR));
		g2.fillRect(0, 0, getWidth(), getHeight());
	}
}
