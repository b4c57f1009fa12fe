/*
 * Objects that write their own values into statement parameters through a DataWrite.
 */
package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;

public interface SerializableWrite {

    void writeValues(DataWrite dp) throws BasicException;
}
