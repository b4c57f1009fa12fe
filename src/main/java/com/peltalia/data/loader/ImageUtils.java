/*
 * Decodes stored image bytes into a BufferedImage with ImageIO and wraps read failures in
 * BasicException.
 */
package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class ImageUtils {

    private ImageUtils() {
    }

    /** Decodes image bytes; null for no bytes. */
    public static BufferedImage readImage(byte[] b) throws BasicException {
        if (b == null) {
            return null;
        }
        try {
            // ImageIO.read returns null rather than throwing when no installed reader knows the
            // format, so callers get null both for null bytes and for an unknown format.
            return ImageIO.read(new ByteArrayInputStream(b));
        } catch (IOException e) {
            throw new BasicException(e.getMessage(), e);
        }
    }
}
