package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;
import java.util.Comparator;

/**
 * Creates comparators that sort rows by chosen columns.
 */
public interface ComparatorCreator {

    String[] getHeaders();

    /** orderby holds positions into getHeaders(). */
    Comparator createComparator(int[] orderby) throws BasicException;
}
