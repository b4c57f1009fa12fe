package com.peltalia.pos.scale;

import com.bravatra.scale.ContinuousTransmission;
import com.bravatra.scale.ScaleAvia;
import com.peltalia.pos.forms.AppProperties;
import com.peltalia.pos.util.StringUtils;

import java.awt.Component;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The scale named by the machine.scale setting: "serial:PORT,BAUD" for a scale that sends its
 * weight continuously, "hx711" for the load cell on the Raspberry Pi GPIO, or the class name of
 * another Scale built like that load cell. Any other value means no scale.
 */
public class DeviceScale {

    private static final Logger logger = Logger.getLogger(DeviceScale.class.getName());

    private final Scale m_scale;
    private final boolean m_bContinuous;

    /** The scale of the application; parent is its window. */
    public DeviceScale(Component parent, AppProperties props) {
        m_scale = create(props.getProperty("machine.scale"),
                parseLong(props.getProperty("Scale.emptyValue")),
                parseDouble(props.getProperty("Scale.emptyWeight")),
                parseLong(props.getProperty("Scale.calibrationValue")),
                parseDouble(props.getProperty("Scale.calibrationWeight")));
        m_bContinuous = m_scale instanceof ContinuousTransmission;
    }

    /** The configured scale with the given calibration (the calibration wizard). */
    public DeviceScale(boolean continuous, long emptyValue, double emptyWeight, long calibrationValue, double calibrationWeight) {
        m_scale = create(StringUtils.config == null ? null : StringUtils.config.getProperty("machine.scale"),
                emptyValue, emptyWeight, calibrationValue, calibrationWeight);
        m_bContinuous = continuous;
    }

    private static Scale create(String type, long emptyValue, double emptyWeight, long calibrationValue, double calibrationWeight) {
        if (type == null) {
            return null;
        }
        type = type.trim();
        try {
            if (type.startsWith("serial:")) {
                String[] port = type.substring(7).split(",");
                return new ContinuousTransmission(port[0], port.length > 1 ? Integer.parseInt(port[1].trim()) : 9600);
            } else if (type.equalsIgnoreCase("hx711")) {
                return new ScaleAvia(emptyValue, emptyWeight, calibrationValue, calibrationWeight);
            } else if (type.indexOf('.') > 0) {
                return (Scale) Class.forName(type).getConstructor(Long.class, Double.class, Long.class, Double.class)
                        .newInstance(emptyValue, emptyWeight, calibrationValue, calibrationWeight);
            }
        } catch (Exception | LinkageError e) {
            // e.g. the GPIO library on a machine that is no Raspberry Pi
            logger.log(Level.WARNING, "Scale " + type + " not available", e);
        }
        return null;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static double parseDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0.0;
        }
    }

    public boolean existsScale() {
        return m_scale != null;
    }

    public boolean isContinuous() {
        return m_bContinuous;
    }

    /** The weight in kg; a scale that is missing, does not answer (-1) or weighs below zero throws. */
    public Double readWeight() throws ScaleException {
        if (m_scale == null) {
            throw new ScaleException("No scale defined.");
        }
        Double w;
        try {
            w = m_scale.readWeight();
        } catch (RuntimeException e) {
            throw new ScaleException(e.getMessage());
        }
        if (w == null || w < 0) {
            throw new ScaleException("The scale gives no weight.");
        }
        return w;
    }

    /** The raw value of the last reading. */
    public long getValue() {
        return m_scale == null ? 0 : m_scale.getValue();
    }

    public void stopListening() {
        if (m_scale != null) {
            m_scale.stopListening();
        }
    }
}
