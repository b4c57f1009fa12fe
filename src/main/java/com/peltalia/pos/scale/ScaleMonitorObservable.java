package com.peltalia.pos.scale;

import java.util.Observable;

/**
 * Reads the scale over and over while anyone observes it, and passes each weight on
 * (NaN when the scale gives none).
 */
public class ScaleMonitorObservable extends Observable implements Runnable {

    private final DeviceScale m_scale;

    public ScaleMonitorObservable(DeviceScale scale) {
        m_scale = scale;
    }

    @Override
    public void run() {
        while (countObservers() > 0) {
            Double w;
            try {
                w = m_scale.readWeight();
            } catch (ScaleException e) {
                w = Double.NaN;
            }
            setChanged();
            notifyObservers(w == null ? Double.NaN : w);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
