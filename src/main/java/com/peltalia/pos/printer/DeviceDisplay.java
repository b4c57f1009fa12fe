package com.peltalia.pos.printer;

/**
 * A two-line customer display (visor).
 */
public interface DeviceDisplay {

    void writeVisor(String sLine1, String sLine2);

    void clearVisor();
}
