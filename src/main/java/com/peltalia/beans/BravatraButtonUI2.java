package com.peltalia.beans;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Shared UI for all buttons; the margin and corner fields are recomputed at the start of every
 * paint, so their initial values never reach the drawing.
 */
public class BravatraButtonUI2 extends BasicButtonUI {
	  
	private int btnMargin = 5;
	private int cornerAngle = 5;
	private int fontSize = 25;
	  
	// Only one shared instance of this class is created.
	private static final BravatraButtonUI2 sharedUI = new 
	                             BravatraButtonUI2();
	  
	// Shared constants
	private final static int defaultInset = 30;
	private final static Insets verticalInsets = new Insets(defaultInset,0,defaultInset,0);
	private final static Border grayBorder = BorderFactory.createLineBorder(Color.GRAY);
	  
	/**
	 * Row 0 is the raised border and row 1 the pressed one; the column is the padding and must
	 * match btnMargin, whose range is 1 to 5.
	 */
	private final static Border[][] edgeBorders = new Border[2][6];

	static {
		// Initialize the array of edge borders.
		// [0=UP; 1=DOWN][Padding]
		for (int i=0; i<2; i++) 
			for (int p=0; p<=5; p++) 
				edgeBorders[i][p] = 
					BorderFactory.createCompoundBorder(
		              BorderFactory.createEtchedBorder(
		                  i==1?Color.GRAY:Color.DARK_GRAY,
		                  i==1?Color.DARK_GRAY:Color.BLACK),
		                  BorderFactory.createEmptyBorder(0,p+1,0,p));
	}
	  
	public static final int BUTTON_WIDTH = 80;  
	public static final int BUTTON_HEIGHT = 24;  
	  
	// Every button shares the same UI instance
	public static ComponentUI createUI(JComponent c) {
	    return sharedUI;
	}
	  
	public void paint(Graphics g, JComponent c) {
		// Actual painting is done in this method
		AbstractButton b = (AbstractButton) c;
		Graphics2D g2 = (Graphics2D) g;
		// If button is editor button, don't paint now
		if (b.getName()==null || !b.getName().equals("EditorAbstract")) {			
			int btnW = b.getWidth();
			int btnH = b.getHeight();
			
			// The margin is one eighth of the shorter side, 0 becomes 3 and values above 5 become
			// 5, so it always indexes edgeBorders; for example 80x24 gives 3 and a corner of 6.
			if (btnW < btnH) btnMargin = btnW / 8;
			else btnMargin = btnH / 8;
			if (btnMargin == 0) btnMargin = 3;
			else if (btnMargin > 5) btnMargin = 5;
			cornerAngle = btnMargin * 2;
			
			Color btnColor = b.getBackground();
			Color backColor = btnColor.darker().darker();
			
			Color btnFrontColor = btnColor;
			Color btnBackColor = btnColor;		
			
			// Color according to button state
			ButtonModel bm = b.getModel();
			if (bm.isPressed()) {
				// The button is being pressed
				// Draw the background gradient
				GradientPaint gradientIn = new GradientPaint(-1*(btnW/3), 0, btnColor, btnW, 0, backColor);
				g2.setPaint(gradientIn);
				g2.fillRect(0, 0, btnW, btnH);
				// Draw the front gradient
				GradientPaint gradientOut = new GradientPaint(0, 0, backColor, btnW-(2*btnMargin)+(btnW/3), 0, btnColor);
				g2.setPaint(gradientOut);
				g2.fillRoundRect(btnMargin, btnMargin, btnW-(2*btnMargin), btnH-(2*btnMargin), cornerAngle, cornerAngle);
				b.setBorder(edgeBorders[1][btnMargin]);
			}
			else if (b.isEnabled()) {
				// The button is enabled and not pressed
				// Draw the background gradient
				GradientPaint gradientIn = new GradientPaint(-1*(btnW/3), 0, backColor, btnW, 0, btnColor);
				g2.setPaint(gradientIn);
				g2.fillRect(0, 0, btnW, btnH);
				// Draw the front gradient
				GradientPaint gradientOut = new GradientPaint(0, 0, btnColor, btnW-(2*btnMargin)+(btnW/3), 0, backColor);
				g2.setPaint(gradientOut);
				g2.fillRoundRect(btnMargin, btnMargin, btnW-(2*btnMargin), btnH-(2*btnMargin), cornerAngle, cornerAngle);
				b.setBorder(edgeBorders[0][btnMargin]);
			}
			else {
				// The button is disabled -> draw flat in the background color
				// Draw the background gradient
				GradientPaint gradientIn = new GradientPaint(-1*(btnW/3), 0, btnFrontColor, btnW, 0, btnFrontColor);
				g2.setPaint(gradientIn);
				g2.fillRect(0, 0, btnW, btnH);
				// Draw the front gradient
				GradientPaint gradientOut = new GradientPaint(0, 0, btnBackColor, btnW-(2*btnMargin)+(btnW/3), 0, btnFrontColor);
				g2.setPaint(gradientOut);
				g2.fillRoundRect(btnMargin, btnMargin, btnW-(2*btnMargin), btnH-(2*btnMargin), cornerAngle, cornerAngle);
				b.setBorder(edgeBorders[0][btnMargin]);
			}
			Dimension size = new Dimension(btnW, btnH);
			// The preferred size is set only on a change, so a button keeps the size it was
			// painted at.
			if (!size.equals(b.getPreferredSize())) {
				// Keep the preferred size in line with the current size
				b.setPreferredSize(size);
			}
		}
		super.paint(g, b);
	}
}
