/*
 * Hands out script engines by name, and each call builds a fresh engine with its own variables, so
 * values put into one engine are not seen by another. Velocity engines render a template to a
 * string and share one VelocityEngine, which is created and initialised on first use. BeanShell
 * engines run code in their own interpreter and return the script's value. Evaluation errors from
 * either come back as ScriptException.
 */
package com.peltalia.pos.scripting;

import bsh.EvalError;
import bsh.Interpreter;
import java.io.StringWriter;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/** Creates script engines by name: BeanShell for scripts, Velocity for templates. */
public class ScriptFactory {

    public static final String VELOCITY = "velocity";
    public static final String BEANSHELL = "beanshell";

    private static VelocityEngine velocity;

    private ScriptFactory() {
    }

    public static ScriptEngine getScriptEngine(String name) throws ScriptException {
        if (VELOCITY.equals(name)) {
            return new VelocityScript();
        } else if (BEANSHELL.equals(name)) {
            return new BeanShellScript();
        }
        // Any other name, null included, fails here with an exception that has no cause.
        throw new ScriptException("Script engine not found: " + name, null);
    }

    /**
     * Synchronized so that two threads asking at once cannot both create and init an engine; later
     * calls reuse the first one.
     */
    private static synchronized VelocityEngine getVelocity() {
        if (velocity == null) {
            velocity = new VelocityEngine();
            velocity.init();
        }
        return velocity;
    }

    private static class VelocityScript implements ScriptEngine {

        private final VelocityContext context = new VelocityContext();

        @Override
        public void put(String name, Object value) {
            context.put(name, value);
        }

        @Override
        public Object eval(String script) throws ScriptException {
            StringWriter out = new StringWriter();
            try {
                // A null template renders as empty text; "template" is only the name under which
                // Velocity reports this evaluation.
                getVelocity().evaluate(context, out, "template", script == null ? "" : script);
            } catch (RuntimeException e) {
                throw new ScriptException(e.getMessage(), e);
            }
            return out.toString();
        }
    }

    private static class BeanShellScript implements ScriptEngine {

        private final Interpreter interpreter = new Interpreter();

        @Override
        public void put(String name, Object value) {
            try {
                interpreter.set(name, value);
            } catch (EvalError e) {
                // put declares no checked exception, so a failed binding comes back unchecked.
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }

        @Override
        public Object eval(String script) throws ScriptException {
            try {
                return interpreter.eval(script);
            } catch (EvalError e) {
                throw new ScriptException(e.getMessage(), e);
            }
        }
    }
}
