/*
 * Records a receipt in memory and later measures and draws it. Items are kept in print order, each
 * either PNG bytes for an image or an Object array for a text line; barcodes become images, or a
 * plain text line when they cannot be drawn. getWidth and getHeight walk the same items with the
 * fonts and scales that draw uses, so the slip size matches what is painted. Each line is framed
 * by beginLine and endLine, and printText belongs between them.
 */
package com.peltalia.pos.printer.ticket;

import com.peltalia.pos.printer.DevicePrinter;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.krysalis.barcode4j.HumanReadablePlacement;
import org.krysalis.barcode4j.impl.AbstractBarcodeBean;
import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.impl.upcean.EAN13Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;

/**
 * A receipt printed into memory: lines of styled monospaced text, images and barcodes, drawn by
 * the screen printers. It holds only java.* types and primitive arrays (images as PNG bytes) so
 * it can be stored serialized.
 */
public class BasicTicket implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int MARGIN = 10;

    /**
     * Each entry is a byte[] image or an Object[] line; getWidth, getHeight and draw treat
     * anything that is not a byte[] as a line.
     */
    private final List<Object> m_aItems = new ArrayList<>();
    /**
     * Chunks of the line being built; null before the first beginLine and after each endLine, so
     * printText needs a beginLine first.
     */
    private List<Object[]> m_aCurrentLine;
    private int m_iCurrentSize;
    private String m_sFontName = Font.MONOSPACED;
    private int m_iFontSize = 12;

    public void setTextFont(String typeface, int sizePoints) {
        // Only lines ended after this call use the new font, since each line copies the name and
        // size at endLine.
        m_sFontName = typeface;
        m_iFontSize = sizePoints;
    }

    public void beginLine(int iTextSize) {
        m_aCurrentLine = new ArrayList<>();
        m_iCurrentSize = iTextSize;
    }

    public void printText(int iStyle, String sText) {
        m_aCurrentLine.add(new Object[] {iStyle, sText});
    }

    /**
     * A line is stored as {size, font name, font size, chunks}; each chunk is {style, text}.
     */
    public void endLine() {
        m_aItems.add(new Object[] {m_iCurrentSize, m_sFontName, m_iFontSize, m_aCurrentLine});
        m_aCurrentLine = null;
    }

    public void printImage(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG keeps the pixels exactly.
            ImageIO.write(image, "png", out);
            m_aItems.add(out.toByteArray());
        } catch (IOException e) {
            // An image that cannot be encoded is left out.
        }
    }

    /**
     * EAN13 and CODE128 are drawn as bars; a code the symbology rejects, or another type, is
     * printed as text.
     */
    public void printBarCode(String type, String position, String width, String code) {
        AbstractBarcodeBean bean;
        if ("EAN13".equalsIgnoreCase(type)) {
            bean = new EAN13Bean();
        } else if ("CODE128".equalsIgnoreCase(type)) {
            bean = new Code128Bean();
        } else {
            bean = null;
        }
        if (bean != null) {
            try {
                bean.setMsgPosition("none".equals(position) ? HumanReadablePlacement.HRP_NONE
                        : HumanReadablePlacement.HRP_BOTTOM);
                // 150 dpi, one bit per pixel, no anti-aliasing, unrotated.
                BitmapCanvasProvider canvas = new BitmapCanvasProvider(150, BufferedImage.TYPE_BYTE_BINARY, false, 0);
                bean.generateBarcode(canvas, code);
                canvas.finish();
                // The bars are stored like any other image, so draw centres them.
                printImage(canvas.getBufferedImage());
                return;
            } catch (IllegalArgumentException | IOException e) {
                // printed as text below
            }
        }
        // Reached for an unknown type or a failed barcode: the code is printed as one plain line
        // at normal size.
        beginLine(DevicePrinter.SIZE_0);
        printText(DevicePrinter.STYLE_PLAIN, code);
        endLine();
    }

    private static Font lineFont(Object[] line, int style) {
        int awtStyle = (style & DevicePrinter.STYLE_BOLD) != 0 ? Font.BOLD : Font.PLAIN;
        // Only bold maps to a Font style; draw renders underline as a separate line.
        return new Font((String) line[1], awtStyle, (Integer) line[2]);
    }

    private static int scaleX(Object[] line) {
        int size = (Integer) line[0];
        // SIZE_2 and SIZE_3 double the width; scaleY doubles the height for SIZE_1 and SIZE_3.
        return size == DevicePrinter.SIZE_2 || size == DevicePrinter.SIZE_3 ? 2 : 1;
    }

    private static int scaleY(Object[] line) {
        int size = (Integer) line[0];
        return size == DevicePrinter.SIZE_1 || size == DevicePrinter.SIZE_3 ? 2 : 1;
    }

    private static BufferedImage readImage(byte[] png) {
        try {
            return ImageIO.read(new ByteArrayInputStream(png));
        } catch (IOException e) {
            // Unreadable bytes give null, which the callers count as size 0 and skip.
            return null;
        }
    }

    private static FontMetrics metrics(Font f) {
        // A 1 by 1 image supplies a Graphics2D for font metrics without needing a visible
        // component.
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            return g.getFontMetrics(f);
        } finally {
            g.dispose();
        }
    }

    @SuppressWarnings("unchecked")
    private static String lineText(Object[] line) {
        StringBuilder sb = new StringBuilder();
        for (Object[] chunk : (List<Object[]>) line[3]) {
            sb.append((String) chunk[1]);
        }
        return sb.toString();
    }

    public int getWidth() {
        int w = 0;
        for (Object item : m_aItems) {
            if (item instanceof byte[]) {
                BufferedImage img = readImage((byte[]) item);
                w = Math.max(w, img == null ? 0 : img.getWidth());
            } else {
                Object[] line = (Object[]) item;
                // Lines are measured in plain style and multiplied by scaleX, so a size 2 line
                // counts twice its plain width.
                w = Math.max(w, metrics(lineFont(line, 0)).stringWidth(lineText(line)) * scaleX(line));
            }
        }
        // MARGIN adds 10 pixels on each side.
        return w + 2 * MARGIN;
    }

    public int getHeight() {
        int h = 0;
        for (Object item : m_aItems) {
            if (item instanceof byte[]) {
                BufferedImage img = readImage((byte[]) item);
                h += img == null ? 0 : img.getHeight();
            } else {
                Object[] line = (Object[]) item;
                // Each line takes the plain font's height times scaleY, the same step draw
                // advances by.
                h += metrics(lineFont(line, 0)).getHeight() * scaleY(line);
            }
        }
        return h + 2 * MARGIN;
    }

    /**
     * Draws the ticket in black with its top left corner at (x, y); images are centred in width.
     */
    @SuppressWarnings("unchecked")
    public void draw(Graphics2D g2d, int x, int y, int width) {
        int top = y + MARGIN;
        g2d.setColor(Color.BLACK);
        for (Object item : m_aItems) {
            if (item instanceof byte[]) {
                BufferedImage img = readImage((byte[]) item);
                if (img != null) {
                    // Centred but never nearer the left edge than MARGIN: for width 300, a 200
                    // wide image goes at x + 50, while a 290 wide one gives (300 - 290) / 2 = 5,
                    // raised to 10.
                    g2d.drawImage(img, x + Math.max(MARGIN, (width - img.getWidth()) / 2), top, null);
                    top += img.getHeight();
                }
            } else {
                Object[] line = (Object[]) item;
                int sx = scaleX(line);
                int sy = scaleY(line);
                FontMetrics fm = metrics(lineFont(line, 0));
                int left = x + MARGIN;
                // The baseline sits one scaled ascent below the line top.
                int baseline = top + fm.getAscent() * sy;
                for (Object[] chunk : (List<Object[]>) line[3]) {
                    int style = (Integer) chunk[0];
                    String text = (String) chunk[1];
                    // Each chunk gets its own bold or plain font, scaled by the line's width and
                    // height factors.
                    Font f = lineFont(line, style).deriveFont(AffineTransform.getScaleInstance(sx, sy));
                    g2d.setFont(f);
                    g2d.drawString(text, left, baseline);
                    // The width is measured on the scaled font so the next chunk starts right
                    // after this one.
                    int w = g2d.getFontMetrics(f).stringWidth(text);
                    if ((style & DevicePrinter.STYLE_UNDERLINE) != 0) {
                        // The underline runs 2 pixels below the baseline across the chunk's width.
                        g2d.drawLine(left, baseline + 2, left + w, baseline + 2);
                    }
                    left += w;
                }
                // Advances by the plain font's height times sy, matching getHeight.
                top += fm.getHeight() * sy;
            }
        }
    }
}
