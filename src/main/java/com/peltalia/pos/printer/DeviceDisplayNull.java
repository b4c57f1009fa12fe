package com.peltalia.pos.printer;

/**
 * The customer display when none is attached: output is dropped.
 */
public class DeviceDisplayNull implements DeviceDisplay {

    @Override
    public void writeVisor(String sLine1, String sLine2) {
    }

    @Override
    public void clearVisor() {
    }
}
