package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;

/**
 * Maps one result row to an object.
 */
public interface SerializerRead {

    Object readValues(DataRead dr) throws BasicException;
}
