package com.bravatra.scale;

import com.pi4j.io.gpio.GpioPinDigitalInput;
import com.pi4j.io.gpio.GpioPinDigitalOutput;

/**
 * HX711 24-bit load-cell converter on two GPIO pins. read() clocks one sample out of the chip
 * into value and turns it into weight with the two-point calibration (empty and sample).
 */
public class HX711 {

    private final GpioPinDigitalInput pinDAT;
    private final GpioPinDigitalOutput pinCLK;
    /** Clock pulses after the 24 data bits; they choose the gain of the next sample. */
    private final int gainPulses;

    public Long emptyValue = 0L;
    public Double emptyWeight = 0.0;
    public Long calibrationValue = 0L;
    public Double calibrationWeight = 0.0;

    public double weight;
    public long value;

    public HX711(GpioPinDigitalInput pinDAT, GpioPinDigitalOutput pinCLK, int gain) {
        this.pinDAT = pinDAT;
        this.pinCLK = pinCLK;
        gainPulses = gain == 64 ? 3 : gain == 32 ? 2 : 1;
        pinCLK.low();
    }

    public void read() {
        // The chip pulls DAT low when a sample is ready.
        for (int i = 0; i < 1000 && pinDAT.isHigh(); i++) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (pinDAT.isHigh()) {
            throw new IllegalStateException("The HX711 gives no sample."); // no stale weight either
        }
        long count = 0;
        for (int i = 0; i < 24; i++) {
            pinCLK.high();
            count = count << 1;
            pinCLK.low();
            if (pinDAT.isHigh()) {
                count++;
            }
        }
        for (int i = 0; i < gainPulses; i++) {
            pinCLK.high();
            pinCLK.low();
        }
        if ((count & 0x800000L) != 0) {
            count -= 0x1000000L; // two's complement
        }
        value = count;
        long span = calibrationValue - emptyValue;
        weight = span == 0 ? 0.0 : emptyWeight + (value - emptyValue) * (calibrationWeight - emptyWeight) / span;
    }
}
