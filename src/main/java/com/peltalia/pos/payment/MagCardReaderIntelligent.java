package com.peltalia.pos.payment;

/**
 * Card reader that sends the tracks in a fixed order, track 1 then track 2, and needs no Enter:
 * the read is whole once the end sentinel of track 2 arrives.
 */
public class MagCardReaderIntelligent extends MagCardReaderGeneric {

    @Override
    public String getReaderName() {
        return "Intelligent magnetic card reader";
    }

    @Override
    protected void trackRead(int iTrack) {
        super.trackRead(iTrack);
        if (iTrack == 1) {
            setComplete();
        }
    }
}
