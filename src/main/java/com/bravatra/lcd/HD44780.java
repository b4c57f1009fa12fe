/*
 * Drives a two-row, sixteen-column character LCD over Raspberry Pi GPIO as a customer display
 * behind the DeviceDisplaySerial interface. The constructor shows a centered welcome screen. Each
 * writeVisor call then clears the panel and redraws both lines.
 */
package com.bravatra.lcd;

import com.pi4j.component.lcd.LCDTextAlignment;
import com.pi4j.component.lcd.impl.GpioLcdDisplay;
import com.pi4j.io.gpio.GpioController;
import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.Pin;
import com.pi4j.io.gpio.RaspiPin;
import com.peltalia.pos.printer.escpos.DeviceDisplaySerial;

public class HD44780 extends DeviceDisplaySerial {

    public static final int LCD_ROWS        = 2;
    public static final int LCD_ROW_1       = 0;
    public static final int LCD_ROW_2       = 1;
    public static final int LCD_COLUMNS     = 16;
    public static final int LCD_BITS        = 4;

    final GpioController gpio = GpioFactory.getInstance();
    /**
     * Wired for 4-bit mode: RS pin, strobe pin, then four data pins. Field initializers run before
     * the constructor body, so the display is ready when the constructor first writes to it.
     */
    final GpioLcdDisplay lcd = new GpioLcdDisplay(LCD_ROWS, LCD_COLUMNS,
            RaspiPin.GPIO_30, // LCD RS
            RaspiPin.GPIO_21, // LCD strobe
            new Pin[] {
                RaspiPin.GPIO_22, // LCD data bit 1
                RaspiPin.GPIO_23, // LCD data bit 2
                RaspiPin.GPIO_24, // LCD data bit 3
                RaspiPin.GPIO_25  // LCD data bit 4 
            }
        );
    
    
    public HD44780() { 
        lcd.clear();
        lcd.write(LCD_ROW_1, "BRAVATRA", LCDTextAlignment.ALIGN_CENTER);
        lcd.write(LCD_ROW_2, "WELCOME", LCDTextAlignment.ALIGN_CENTER); 
    }
    
    @Override
    public void initVisor() { 
        lcd.clear();
    }

    @Override
    public void repaintLines() { }

    @Override
    public void writeVisor(int animation, String sLine1, String sLine2) {
        writeVisor(sLine1, sLine2);
    }

    @Override
    public void writeVisor(String sLine1, String sLine2) {
        lcd.clear();
        lcd.writeln(LCD_ROW_1, sLine1.trim(), LCDTextAlignment.ALIGN_RIGHT); 
        lcd.writeln(LCD_ROW_2, sLine2.trim(), LCDTextAlignment.ALIGN_RIGHT);        
    } 
    
    @Override
    public boolean isHitachi() { return true; }
}
