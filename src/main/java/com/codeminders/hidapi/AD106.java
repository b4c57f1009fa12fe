package com.codeminders.hidapi;

import java.util.function.Consumer;

/**
 * Caller-ID box AD106: it sends the same 8-byte reports as the AD101, so an AD101 reads it. Each
 * caller number goes to onCall; a line that hangs up or goes inactive goes to onIdle.
 */
public class AD106 implements Runnable {

    private final AD101 reader;

    public AD106(String path, Consumer<String> onCall, Runnable onIdle) throws Exception {
        reader = new AD101(path, 0);
        reader.addObserver((o, arg) -> {
            String s = arg.toString();
            if (s.equals(LineState.LINE_DISCONNECTED) || s.equals(LineState.LINE_INACTIVE)) {
                onIdle.run();
            } else if (!s.equals(LineState.LINE_CONNECTED) && !s.equals(LineState.LINE_RINGON)
                    && !s.equals(LineState.LINE_RINGOFF)) {
                onCall.accept(s);
            }
        });
    }

    @Override
    public void run() {
        reader.run();
    }
}
