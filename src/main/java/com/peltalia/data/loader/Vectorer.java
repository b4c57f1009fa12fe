package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;

/**
 * Turns a row into the texts of its columns, for searching and filtering.
 */
public interface Vectorer {

    String[] getHeaders() throws BasicException;

    String[] getValues(Object obj) throws BasicException;
}
