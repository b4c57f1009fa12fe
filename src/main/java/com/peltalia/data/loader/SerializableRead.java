/*
 * Objects that fill their own fields from a row; SerializerReadClass calls readValues on each new
 * instance.
 */
package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;

public interface SerializableRead {

    void readValues(DataRead dr) throws BasicException;
}
