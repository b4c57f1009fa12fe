/*
 * Maps a reader name to a MagCardReader: "Intelligent" and "Generic" give their implementations,
 * and any other name, including null, gives null.
 */
package com.peltalia.pos.payment;

public class MagCardReaderFac {
    
    private MagCardReaderFac() {
    }

    public static MagCardReader getMagCardReader(String sReader) {
        if ("Intelligent".equals(sReader)) {
            return new MagCardReaderIntelligent();
        } else if ("Generic".equals(sReader)) {
            return new MagCardReaderGeneric();
        } else {
            return null;
        }
    }
}
