/*
 * Reads products from the PRODUCTS table, ordered by CODE, for the label scale. init stores the
 * session both queries run on, so it has to run first.
 */
package com.bravatra.scale;

import com.peltalia.data.loader.Datas;
import com.peltalia.data.loader.PreparedSentence;
import com.peltalia.data.loader.SerializerWriteBasic;
import com.peltalia.data.loader.Session;
import com.peltalia.pos.forms.BeanFactoryDataSingle;

import java.util.List;

/**
 * The products sent to the label scale.
 */
public class DataLogicScale extends BeanFactoryDataSingle {

    private static final String SELECT = "SELECT ID, REFERENCE, CODE, NAME, PRICEBUY, PRICESELL, TAXCAT, CATEGORY FROM PRODUCTS";

    private Session s;

    @Override
    public void init(Session s) {
        this.s = s;
    }

    /** Sold by weight only, or all products. */
    public List<ScaleProductInfo> getScaleProducts(boolean scalable) {
        // False means all products, not only those with ISSCALE false.
        if (!scalable) {
            return getScaleProducts();
        }
        // The one placeholder is bound to Boolean.TRUE, so only rows with ISSCALE true are read.
        return new PreparedSentence(s, SELECT + " WHERE ISSCALE = ? ORDER BY CODE",
                new SerializerWriteBasic(Datas.BOOLEAN), ScaleProductInfo.getSerializerRead()).list(new Object[] {Boolean.TRUE});
    }

    public List<ScaleProductInfo> getScaleProducts() {
        // No parameters, so no write serializer is passed.
        return new PreparedSentence(s, SELECT + " ORDER BY CODE", null, ScaleProductInfo.getSerializerRead()).list();
    }
}
