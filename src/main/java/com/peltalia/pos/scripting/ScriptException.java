package com.peltalia.pos.scripting;

/** A script or template could not be evaluated. */
public class ScriptException extends Exception {

    public ScriptException(String message, Throwable cause) {
        super(message, cause);
    }
}
