package com.bravatra.scale.standin;

import com.peltalia.pos.scale.Scale;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the HX711 load cell on the Raspberry Pi GPIO (ScaleAvia), for machines without
 * one: select it with machine.scale=com.bravatra.scale.standin.LoadCellStandIn. The raw count the
 * chip would give is the number in the file named by the system property loadcell.file (default
 * ~/loadcell.txt); put a load on the platform by writing another number there.
 */
public class LoadCellStandIn implements Scale {

    private final long emptyValue;
    private final double emptyWeight;
    private final long calibrationValue;
    private final double calibrationWeight;
    private long value;

    public LoadCellStandIn(Long emptyValue, Double emptyWeight, Long calibrationValue, Double calibrationWeight) {
        this.emptyValue = emptyValue;
        this.emptyWeight = emptyWeight;
        this.calibrationValue = calibrationValue;
        this.calibrationWeight = calibrationWeight;
    }

    @Override
    public Double readWeight() {
        Path file = Paths.get(System.getProperty("loadcell.file", System.getProperty("user.home") + "/loadcell.txt"));
        try {
            value = Long.parseLong(new String(Files.readAllBytes(file)).trim());
        } catch (IOException | NumberFormatException e) {
            return -1.0; // no answer from the chip
        }
        long span = calibrationValue - emptyValue;
        return span == 0 ? 0.0 : emptyWeight + (value - emptyValue) * (calibrationWeight - emptyWeight) / span;
    }

    @Override
    public void stopListening() {
    }

    @Override
    public long getEmptyValue() {
        return emptyValue;
    }

    @Override
    public long getCalibrationValue() {
        return calibrationValue;
    }

    @Override
    public long getValue() {
        return value;
    }

    @Override
    public void setEmptyWeight(double weight) {
    }

    @Override
    public void setCounting(double weight) {
    }
}
