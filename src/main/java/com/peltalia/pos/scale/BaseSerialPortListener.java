package com.peltalia.pos.scale;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

/**
 * A scale on a serial port: incoming data goes to doPerformAction while the listener is active,
 * and activating it takes a fresh weight with updateWeight.
 */
public abstract class BaseSerialPortListener implements SerialPortDataListener {

    private volatile boolean m_bActive = true;

    @Override
    public int getListeningEvents() {
        return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
    }

    @Override
    public void serialEvent(SerialPortEvent event) {
        if (m_bActive) {
            doPerformAction(event);
        }
    }

    public void setActive(boolean active) {
        m_bActive = active;
        if (active) {
            updateWeight();
        }
    }

    public abstract void doPerformAction(SerialPortEvent event);

    public abstract void updateWeight();
}
