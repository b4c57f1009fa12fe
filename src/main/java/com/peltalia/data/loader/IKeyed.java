package com.peltalia.data.loader;

/**
 * An item that has a key.
 */
public interface IKeyed {

    Object getKey();
}
