/*
 * Holds a category's id, name and decoded image, filled by the constructor or from one row, and
 * turns into text as its name.
 */
package com.peltalia.pos.ticket;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.ImageUtils;
import com.peltalia.data.loader.SerializableRead;

import java.awt.image.BufferedImage;

/**
 * A product category: columns ID, NAME, IMAGE.
 */
public class CategoryInfo implements SerializableRead {

    private String m_sID;
    private String m_sName;
    private BufferedImage m_Image;

    public CategoryInfo() {
    }

    public CategoryInfo(String id, String name, BufferedImage image) {
        m_sID = id;
        m_sName = name;
        m_Image = image;
    }

    @Override
    public void readValues(DataRead dr) throws BasicException {
        m_sID = dr.getString(1);
        m_sName = dr.getString(2);
        // Column 3 holds the image bytes, which ImageUtils.readImage decodes into the image kept
        // here.
        m_Image = ImageUtils.readImage(dr.getBytes(3));
    }

    public String getID() {
        return m_sID;
    }

    public String getName() {
        return m_sName;
    }

    public BufferedImage getImage() {
        return m_Image;
    }

    @Override
    public String toString() {
        // Because toString gives the name, the category appears by its name wherever it is turned
        // into text.
        return m_sName;
    }
}
