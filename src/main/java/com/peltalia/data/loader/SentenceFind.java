/*
 * Looks up one result object for the given parameter object.
 */
package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;

public interface SentenceFind {

    Object find(Object params) throws BasicException;
}
