/*
 * Reads weights from a scale that streams readings continuously over a serial port through
 * jSerialComm. doPerformAction consumes the bytes available on the port's input stream and parses
 * digits, sign and decimal point into a shared accumulator. Each number ends at a carriage return
 * or byte 4, which also wakes any waiter. readWeight opens the port on its first successful call
 * and waits for one complete number; later calls return the last weight stored in StringUtils.
 * updateWeight repeats that wait to refresh the stored value. Parser fields change under this
 * object's monitor, which wait releases so the parser can run between checks.
 */
package com.bravatra.scale;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.peltalia.pos.scale.BaseSerialPortListener;
import com.peltalia.pos.scale.Scale;
import com.peltalia.pos.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;

public class ContinuousTransmission extends BaseSerialPortListener implements Scale {

    private SerialPort serialPort;
    private final String portName;
    private final Integer baudRate;
    
    private InputStream inputStream;
    
    /**
     * Parser states: idle between numbers, integer digits, and fraction digits after '.'.
     * accumulator holds all digits as one integer, decimalDivisor the power of ten to divide it
     * by, and sign is set by '+', '-' or space.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_INTEGER = 1;
    private static final int STATE_FRACTION = 2;
    private double accumulator;
    private double decimalDivisor;
    private int state;
    private int sign = 1;
    
    public ContinuousTransmission(String portName, Integer baudRate) 
    {
        this.portName = portName;
        this.baudRate = baudRate;
        
        inputStream = null;
        
        state = STATE_IDLE;
        accumulator = 0;
        decimalDivisor = 1;
    }
    
    @Override
    public void updateWeight()
    {
        // First lets a number already in progress finish, waiting up to 1 second, and drops it if
        // no terminator came. Then it clears the accumulator and waits up to another second for a
        // full number. If the wait ends with the parser idle, the value is stored, so with no
        // bytes at all the stored weight becomes 0. If the wait ends mid-number, 0 is stored as
        // well.
        synchronized(this)
        {
            if (state != STATE_IDLE)
            {
                try
                {
                    this.wait(1000);
                } 
                catch (InterruptedException ie) {}
                
                if (state != STATE_IDLE)
                {
                    state = STATE_IDLE;
                }
            }
            
            accumulator = 0.0;
            decimalDivisor = 1.0;

            try 
            {
                this.wait(1000);
            }
            catch (InterruptedException ie) {}

            if (state == STATE_IDLE)
            {
                // Example: the bytes " 12.34" followed by '\r' leave accumulator at 1234 and
                // decimalDivisor at 100, so 12.34 is stored; with '-' instead of the space the
                // result is -12.34.
                double result = accumulator / decimalDivisor;
                accumulator = 0;
                decimalDivisor = 1;
                StringUtils.m_dContinuousWeight = (result*sign);
            }
            else
            {
                state = STATE_IDLE;
                accumulator = 0.0;
                decimalDivisor = 1.0;
                StringUtils.m_dContinuousWeight = 0.0;                
            }
        }
    }
    
    @Override
    public Double readWeight() 
    {
        // Once the port is open, returns the last stored weight without reading or waiting.
        if(serialPort != null)
        {
            setActive(true);
            return StringUtils.m_dContinuousWeight;
        }
        
        try
        {
            // Open the serial port
            serialPort = SerialPort.getCommPort(portName);
            // A port that will not open leaves serialPort null, so the next call tries again; -1.0
            // is returned for that failure.
            if (!serialPort.openPort())
            {
                serialPort = null;
                return -1.0;
            }
                
            // The stream is taken and the listener added before the port is set to baudRate, 8
            // data bits, one stop bit and no parity.
            inputStream = serialPort.getInputStream();
            serialPort.addDataListener(this);
            serialPort.setComPortParameters(baudRate, 8, 1, 0);

        }
        catch (SerialPortInvalidPortException e)
        {
           e.printStackTrace();
           return -1.0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -1.0;
        }

        // Wait for a complete reading from the input stream
        synchronized(this)
        {
            // Same wait-and-parse as updateWeight, run once on opening so the first call returns a
            // freshly parsed value.
            if (state != STATE_IDLE)
            {
                try
                {
                    this.wait(1000);
                } 
                catch (InterruptedException ie) {}
                
                if (state != STATE_IDLE)
                {
                    state = STATE_IDLE;
                }
            }
            
            accumulator = 0.0;
            decimalDivisor = 1.0;

            try 
            {
                this.wait(1000);
            }
            catch (InterruptedException ie) {}

            if (state == STATE_IDLE)
            {
                double result = accumulator / decimalDivisor;
                accumulator = 0;
                decimalDivisor = 1;
                StringUtils.m_dContinuousWeight = (result*sign);
            }
            else
            {
                state = STATE_IDLE;
                accumulator = 0.0;
                decimalDivisor = 1.0;
                StringUtils.m_dContinuousWeight = 0.0;                
            }
        }

        return StringUtils.m_dContinuousWeight;
                
    }
    
    @Override
    public final void doPerformAction(SerialPortEvent arg0) 
    {
        try
        {
            // Read the weight
            while (inputStream.available() > 0)
            {
                // Drains every byte available now. Parser state persists between events, so a
                // number split across events continues where it stopped.
                int inputByte = inputStream.read();
                switch(inputByte)
                {
                    // Ends the number; notifyAll wakes a waiting readWeight or updateWeight, which
                    // then sees STATE_IDLE.
                    case '\r':
                    case 4:
                        synchronized(this)
                        {
                            // terminate input.
                            state = STATE_IDLE;
                            this.notifyAll();
                        }
                        break;

                    // Bytes outside the accepted set are ignored and neither end nor reset the
                    // current number.
                    default:
                        // digits, '.', '+', '-' or space
                        if ((inputByte>47 && inputByte<58) || 
                            inputByte == 46 || 
                            inputByte == 43 ||
                            inputByte == 45 ||
                            inputByte == 32)
                        {
                            synchronized(this)
                            {
                                // The first accepted byte after idle starts a new number and
                                // resets the value, divisor and sign.
                                if (state==STATE_IDLE) // not receiving a number
                                {
                                    accumulator = 0.0;
                                    decimalDivisor = 1.0;
                                    sign = 1;
                                    state = STATE_INTEGER;
                                }

                                if(inputByte == 46) // '.'
                                {
                                    state = STATE_FRACTION;
                                }
                                else if (inputByte == 43)
                                {
                                    sign = 1;
                                }
                                else if (inputByte == 45)
                                {
                                    sign = -1;
                                }
                                else if (inputByte == 32)
                                {
                                    sign = 1;
                                }
                                else
                                {
                                    // In the fraction state each digit also multiplies
                                    // decimalDivisor by 10, so the divisor tracks how many
                                    // fraction digits arrived.
                                    accumulator = (accumulator*10) + ((double)inputByte) - 48.0;
                                    if (state == STATE_FRACTION)
                                    {
                                            decimalDivisor *= 10.0;
                                    }
                                }
                            }
                        }
                }
            }
        }
        catch (IOException ex)
        {
            System.err.println(ex.getMessage());
        }
    }

    @Override
    public final void stopListening()
    {
        // Closes the input stream. Before readWeight has opened the port the stream is null, and
        // the resulting exception is printed rather than thrown.
        try 
        {
            inputStream.close();
        }
        catch (Exception ex)
        {
            System.err.println(ex.getMessage());
        }
    }
    
    /**
     * Subscribes the registered data listener to data-available events only.
     */
    public int getListeningEvents() 
    {
        return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
    }

    /**
     * The raw-count and calibration members return 0 and the setters ignore their argument;
     * weights from this class come only from the parsed stream.
     */
    @Override
    public long getEmptyValue() {
        return 0;
    }
   
    @Override
    public long getCalibrationValue() {
        return 0;
    }

    @Override
    public long getValue() {
        return 0;
    }

    @Override
    public void setEmptyWeight(double emptyWeight) {
        // Do nothing
    }

    @Override
    public void setCounting(double counting) {
        // Do nothing
    }
}
