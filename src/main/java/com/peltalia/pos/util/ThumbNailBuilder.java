/*
 * Makes thumbnails of a size fixed at construction. Each call draws onto a new transparent ARGB
 * image of that size, scaling the source to fit while keeping its aspect ratio, and centring it.
 * getThumbNailText builds on getThumbNail and lays a caption band over the result.
 */
package com.peltalia.pos.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import javax.imageio.ImageIO;

/**
 * Scales images to a fixed thumbnail size, optionally with a caption; a null image stands for the
 * default image given at construction.
 */
public class ThumbNailBuilder {

    private final int m_width;
    private final int m_height;
    private final Image m_defaultImage;

    public ThumbNailBuilder(int width, int height, Image defaultImage) {
        m_width = width;
        m_height = height;
        m_defaultImage = defaultImage;
    }

    /** The default image is a class-path resource; a missing one leaves the thumbnail blank. */
    public ThumbNailBuilder(int width, int height, String defaultImageResource) {
        this(width, height, readResource(defaultImageResource));
    }

    /**
     * A resource that exists but cannot be decoded also yields null.
     */
    private static Image readResource(String name) {
        try (InputStream in = ThumbNailBuilder.class.getClassLoader().getResourceAsStream(name)) {
            return in == null ? null : ImageIO.read(in);
        } catch (Exception e) {
            return null;
        }
    }

    public Image getThumbNail(Image img) {
        BufferedImage thumb = new BufferedImage(m_width, m_height, BufferedImage.TYPE_INT_ARGB);
        Image src = img == null ? m_defaultImage : img;
        if (src != null) {
            int w = src.getWidth(null);
            int h = src.getHeight(null);
            // AWT reports -1 for a size it does not know yet. In that case nothing is drawn and
            // the thumbnail stays fully transparent.
            if (w > 0 && h > 0) {
                // For example, 200×100 into 64×64 gives scale min(0.32, 0.64) = 0.32, so the image
                // is 64×32 and drawn at (0,16).
                double scale = Math.min((double) m_width / w, (double) m_height / h);
                int sw = (int) (w * scale);
                int sh = (int) (h * scale);
                Graphics2D g = thumb.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(src, (m_width - sw) / 2, (m_height - sh) / 2, sw, sh, null);
                g.dispose();
            }
        }
        return thumb;
    }

    /** The thumbnail with the text written across its lower part. */
    public Image getThumbNailText(Image img, String text) {
        // The cast relies on getThumbNail returning a BufferedImage.
        BufferedImage thumb = (BufferedImage) getThumbNail(img);
        if (text != null && !text.isEmpty()) {
            Graphics2D g = thumb.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // The font size is height/4 clamped to 9–14. Height 64 gives 16, clamped to 14, and
            // height 32 gives 8, raised to 9.
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(9, Math.min(14, m_height / 4))));
            FontMetrics fm = g.getFontMetrics();
            String s = text;
            // Drops characters from the end until the text fits the width less 4 pixels, always
            // keeping at least one character.
            while (s.length() > 1 && fm.stringWidth(s) > m_width - 4) {
                s = s.substring(0, s.length() - 1);
            }
            int x = (m_width - fm.stringWidth(s)) / 2;
            // Places the baseline so that descenders end 2 pixels above the bottom edge.
            int y = m_height - fm.getDescent() - 2;
            g.setColor(new Color(255, 255, 255, 200));
            // Draws a translucent white band (alpha 200) across the full width behind the text.
            g.fillRect(0, y - fm.getAscent() - 1, m_width, fm.getHeight() + 2);
            g.setColor(Color.BLACK);
            g.drawString(s, x, y);
            g.dispose();
        }
        return thumb;
    }
}
