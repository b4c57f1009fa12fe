package com.peltalia.pos.scale;

/**
 * A scale driver: the weight in kg, and the raw load-cell values a calibration needs.
 */
public interface Scale {

    Double readWeight();

    void stopListening();

    long getEmptyValue();

    long getCalibrationValue();

    long getValue();

    void setEmptyWeight(double weight);

    void setCounting(double weight);
}
