package com.peltalia.data.loader;

/**
 * Renders a row as a line of text.
 */
public interface IRenderString {

    String getRenderString(Object value);
}
