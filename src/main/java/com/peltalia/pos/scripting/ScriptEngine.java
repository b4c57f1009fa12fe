package com.peltalia.pos.scripting;

/** Evaluates a script or template with named variables bound. */
public interface ScriptEngine {

    void put(String name, Object value);

    Object eval(String script) throws ScriptException;
}
