/*
 * Runs a sentence with no parameter, one parameter object or several, and yields an int result.
 */
package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;

public interface SentenceExec {

    int exec() throws BasicException;

    int exec(Object params) throws BasicException;

    int exec(Object... params) throws BasicException;
}
