package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;

/**
 * Writes a parameter object into the statement parameters.
 */
public interface SerializerWrite {

    void writeValues(DataWrite dp, Object obj) throws BasicException;
}
