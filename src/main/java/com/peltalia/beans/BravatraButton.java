package com.peltalia.beans;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Button that paints its gradient, text and icon into an image and sets that image as its own
 * icon.
 */
public class BravatraButton extends JButton {
	  
	private int btnMargin = 5;
	private int cornerAngle = 5;
	private int fontSize = 25;
	
    public BravatraButton() {
        super();
        setText("Custom JButton");
    }
 
 
    protected void paintComponent(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        Color btnColor = this.getBackground();
        Color btnDarkerColor = btnColor.darker().darker();
 
        // create an image for the button
        BufferedImage img = new BufferedImage(
                width, height, BufferedImage.TYPE_INT_ARGB);
        ImageIcon newImg = new ImageIcon(img);
 
        // get its graphics to draw something onto it
        Graphics2D imgGraphics = img.createGraphics();
 
        // The gradient starts a third of the width left of the button, so the left edge is already
        // partly lightened; for a width of 90 it runs from -30 to 90 and x=0 is a quarter of the
        // way.
        GradientPaint gradientIn = new GradientPaint(-1*(width/3), 0, btnDarkerColor, width, 0, btnColor);
        imgGraphics.setPaint(gradientIn);
        imgGraphics.fillRect(0, 0, width, height);

        GradientPaint gradientOut = new GradientPaint(0, 0, btnColor, width-(2*btnMargin)+(width/3), 0, btnDarkerColor);
        imgGraphics.setPaint(gradientOut);
        imgGraphics.fillRoundRect(btnMargin, btnMargin, width-(2*btnMargin), height-(2*btnMargin), cornerAngle, cornerAngle);

        imgGraphics.setColor(Color.WHITE);
        Font f = new Font("Arial",Font.BOLD,fontSize);
        imgGraphics.setFont(f);
        FontMetrics fontMetrics = imgGraphics.getFontMetrics(f);
        // Centres the text: with height 60, a font height of 30 and an ascent of 23, the baseline
        // is 15 + 23 = 38.
        imgGraphics.drawString(
        		getText(), 
        		(width - fontMetrics.stringWidth(getText())) / 2, 
        		((height - fontMetrics.getHeight()) / 2) + fontMetrics.getAscent());
 
        if (getIcon() != null) {
			try {
	            BufferedImage newIcon = new BufferedImage(getIcon().getIconWidth(), getIcon().getIconHeight(), BufferedImage.TYPE_INT_RGB);
				// The current icon is drawn centred over the text; any failure is ignored and the
				// image keeps only gradient and text.
				getIcon().paintIcon(null, imgGraphics, (width - getIcon().getIconWidth()) / 2, (height - getIcon().getIconHeight()) / 2);
			}
			catch (Exception e) {
				// No se puede recuperar imagen, se utiliza por defecto
			}
        }
        // The composite image is drawn over what Swing paints; getIcon keeps returning the
        // original icon.
        // now call the super method so that Swing finishes drawing the button
        super.paintComponent(g);
        g.drawImage(newImg.getImage(), 0, 0, this);
    }


}
