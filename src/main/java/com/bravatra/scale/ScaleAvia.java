/*
 * Takes weight readings through an HX711 object wired to two Raspberry Pi GPIO pins and applies
 * tare or piece counting to each one. The constructor provisions the pins and copies the four
 * calibration values onto that object. readWeight then adjusts the reading using the shared
 * zeroWeight and countingWeight fields, which setEmptyWeight and setCounting switch between.
 * stopListening releases the controller and pins.
 */
package com.bravatra.scale;

import com.pi4j.io.gpio.GpioController;
import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioPin;
import com.pi4j.io.gpio.GpioPinDigitalInput;
import com.pi4j.io.gpio.GpioPinDigitalOutput;
import com.pi4j.io.gpio.PinPullResistance;
import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.wiringpi.GpioUtil;
import com.peltalia.pos.scale.Scale;

import java.text.DecimalFormat;

public class ScaleAvia implements Scale {
    final GpioPinDigitalInput pinHXDAT;
    final GpioPinDigitalOutput pinHXCLK;
    final GpioController gpio;
    final HX711 hx;
    /**
     * Accumulated tare; a positive value means tare mode. The setters keep at most one of this
     * field and countingWeight non-zero, and readWeight checks this one first.
     */
    double zeroWeight = 0;
    /**
     * Weight of one piece in counting mode; 0 means counting is off.
     */
    double countingWeight = 0;
    DecimalFormat formatter;

    public ScaleAvia(Long emptyValue, Double emptyWeight, Long calibrationValue, Double calibrationWeight) {

        GpioUtil.enableNonPrivilegedAccess();

        gpio = GpioFactory.getInstance();
        pinHXDAT = gpio.provisionDigitalInputPin(RaspiPin.GPIO_16, "HX_DAT", PinPullResistance.OFF);
        pinHXCLK = gpio.provisionDigitalOutputPin(RaspiPin.GPIO_15, "HX_CLK", PinState.LOW);
        hx = new HX711(pinHXDAT, pinHXCLK, 128);

        hx.emptyValue = emptyValue;
        hx.emptyWeight = emptyWeight;
        hx.calibrationValue = calibrationValue;
        hx.calibrationWeight = calibrationWeight;
    }

    @Override
    public Double readWeight() {
        // Concurrent readWeight calls run their read and conversion one at a time.
        synchronized (this) {
            hx.read();
            double weight = hx.weight;
            if (zeroWeight > 0) {
                weight -= zeroWeight;
                // Rounds to hundredths, e.g. 1.2345 becomes 123.45, rounds to 123, then 1.23.
                weight = roundDouble((weight / 0.01), 0) * 0.01;
            } else if (countingWeight > 0) {
                // Gives whole pieces: 1.23 at 0.1 per piece is 12.3, which halves to 24.6, rounds
                // to 25, goes back to 12.5, and the int cast truncates to 12.
                weight = (int) (roundDouble((weight / countingWeight) / 0.5, 0) * 0.5);
            } else {
                weight = roundDouble((weight / 0.01), 0) * 0.01;
            }

            if (weight > 0) {
                // Any positive result below 0.05 also clears the tare, so later readings are no
                // longer offset.
                if (weight < 0.05) {
                    zeroWeight = 0d;
                }

                return weight;
            } else {
                // Zero and negative results, including readings below the tare, are reported as 0.
                return 0d;
            }
        }
    }

    /**
     * Positive decimals scale by 10^decimals around Math.round, e.g. (1.2345, 2) gives 1.23. Zero
     * or negative decimals round to a whole number.
     */
    public double roundDouble(double val, int decimals) {
        if (decimals > 0) {
            return Math.round(val * Math.pow(10, decimals)) / (Math.pow(10, decimals));
        } else {
            return Math.round(val);
        }
    }

    @Override
    public void stopListening() {
        // Exceptions are printed and swallowed, so callers get no signal that a release failed.
        try {
            gpio.shutdown();
            gpio.unprovisionPin(new GpioPin[]{pinHXDAT});
            gpio.unprovisionPin(new GpioPin[]{pinHXCLK});

        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    @Override
    public long getEmptyValue() {
        return hx.emptyValue;
    }

    @Override
    public long getCalibrationValue() {
        return hx.calibrationValue;
    }

    @Override
    public long getValue() {
        return hx.value;
    }

    @Override
    public void setEmptyWeight(double weight) {
        // Weights under 0.009 clear the tare. Larger weights add to it and end counting, e.g. 0.2
        // then 0.1 leaves a tare of 0.3.
        if (weight < 0.009) {
            zeroWeight = 0d;
        } else {
            zeroWeight += weight;
            countingWeight = 0d;
        }
    }

    @Override
    public void setCounting(double weight) {
        // Each call toggles counting: the first starts it with this per-piece weight, the next
        // turns it off. Both clear the tare.
        if (countingWeight == 0) {
            countingWeight = weight;
            zeroWeight = 0d;
        } else {
            countingWeight = 0d;
            zeroWeight = 0d;
        }
    }
}
