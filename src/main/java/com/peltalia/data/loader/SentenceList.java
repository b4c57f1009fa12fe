/*
 * Runs a query and returns its rows as a List, with no parameter, one parameter object or several.
 */
package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;
import java.util.List;

public interface SentenceList {

    List list() throws BasicException;

    List list(Object params) throws BasicException;

    List list(Object... params) throws BasicException;
}
