/*
 * Loads one restaurant floor from a data row and prepares its Swing view: a transparent panel with
 * absolute layout that paints the floor image scaled to fit and centered, plus a small icon.
 * readValues fills the id, name, panel and icon from columns 1 to 3, so the getters return null
 * until it has run. The static helpers treat panel and logical coordinates as identical and only
 * keep placement at non-negative values.
 */
package com.peltalia.pos.sales.restaurant;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.ImageUtils;
import com.peltalia.data.loader.SerializableRead;
import com.peltalia.pos.util.ThumbNailBuilder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class Floor implements SerializableRead {
    
    private static final long serialVersionUID = 8694154682897L;
    
    /**
     * Shared by all floors and used as the thumbnail background for every icon.
     */
    private static Image backgroundImage = null;

    private String floorId;
    private String floorName;    
    private Container container;
    private Icon icon;

    /** Creates a new instance of Floor */
    public Floor() {
        // Each new Floor reloads the shared image; a missing resource or read error is swallowed
        // and leaves the previous image in place.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("com/peltalia/images/floors.png")) {
            backgroundImage = ImageIO.read(in);
        } catch (Exception e) {
        }
    }
    
    @Override
    public void readValues(DataRead dr) throws BasicException {
        
        floorId = dr.getString(1);
        floorName = dr.getString(2);
        BufferedImage img = ImageUtils.readImage(dr.getBytes(3));
        
        // The thumbnail builder gets a 32 by 32 size and the shared background image, so the icon
        // depends on whatever the constructor last loaded.
        ThumbNailBuilder tnb = new ThumbNailBuilder(32, 32, backgroundImage);
        container = new JPanelDrawing(img);
        icon = new ImageIcon(tnb.getThumbNail(img));
    }
    
    public String getID() {
        return floorId;
    }
    
    public String getName() {
        return floorName;
    }
    
    public Icon getIcon() {
        return icon;
    }
    
    public Container getContainer() {
        return container;
    }

    /**
     * Returns x unchanged, since panel and logical coordinates coincide.
     */
    public static int toLogicalX(Container panel, int x) {
        return x;
    }

    public static int toLogicalY(Container panel, int y) {
        return y;
    }

    /**
     * Negative coordinates are clamped to 0 so a component cannot sit above or left of the panel's
     * origin.
     */
    public static void setLogicalLocation(Container panel, Component c, int logicalX, int logicalY) {
        c.setLocation(Math.max(0, logicalX), Math.max(0, logicalY));
    }

    /**
     * Null layout means child components keep the positions set with setLocation; only the floor
     * image is scaled to the panel size.
     */
    private static class JPanelDrawing extends JPanel {

        private Image img;
        private Rectangle imageBounds = new Rectangle();
        private double scale = 1.0;

        public JPanelDrawing(Image img) {
            this.img = img;
            setOpaque(false);
            setLayout(null);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            updateImageBounds();

            if (img != null && imageBounds.width > 0 && imageBounds.height > 0) {
                // Hints are set on a copy of the Graphics that is then disposed, so they do not
                // carry over to children or later painting.
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                     RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
                                     RenderingHints.VALUE_RENDER_QUALITY);
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                     RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.drawImage(img, imageBounds.x, imageBounds.y,
                              imageBounds.width, imageBounds.height, this);
                g2d.dispose();
            }
        }

        /**
         * Fits the image inside the panel keeping its aspect ratio, then centers it. Example: a
         * 640x480 image in an 800x400 panel gives sx 1.25, sy 0.833, scale 0.833, a 533x400
         * drawing at x 133, y 0.
         */
        private void updateImageBounds() {
            int iw = getImageWidth();
            int ih = getImageHeight();
            int pw = Math.max(1, getWidth());
            int ph = Math.max(1, getHeight());
            double sx = pw / (double) iw;
            double sy = ph / (double) ih;
            scale = Math.min(sx, sy);
            // Falls back to a scale of 1.0 if the ratio is not a positive finite number.
            if (scale <= 0.0 || Double.isNaN(scale) || Double.isInfinite(scale)) {
                scale = 1.0;
            }
            int sw = Math.max(1, (int) Math.round(iw * scale));
            int sh = Math.max(1, (int) Math.round(ih * scale));
            int dx = (pw - sw) / 2;
            int dy = (ph - sh) / 2;
            imageBounds.setBounds(dx, dy, sw, sh);
        }

        /**
         * Falls back to 640x480 when there is no image or its size is not yet known, since
         * Image.getWidth returns -1 until then.
         */
        private int getImageWidth() {
            return img != null && img.getWidth(this) > 0 ? img.getWidth(this) : 640;
        }

        private int getImageHeight() {
            return img != null && img.getHeight(this) > 0 ? img.getHeight(this) : 480;
        }

        /**
         * Prefers the image's natural size; the 1x1 minimum and unbounded maximum let layouts
         * shrink or stretch the panel freely.
         */
        @Override
        public Dimension getPreferredSize() {
            if (img != null && img.getWidth(this) > 0 && img.getHeight(this) > 0) {
                return new Dimension(img.getWidth(this), img.getHeight(this));
            }
            return new Dimension(640, 480);
        }

        @Override
        public Dimension getMinimumSize() {
            return new Dimension(1, 1);
        }

        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

    }
}
