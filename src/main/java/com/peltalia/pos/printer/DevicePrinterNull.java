/*
 * Accepts every DevicePrinter call and does nothing with it, so callers can print to an unset slot
 * without null checks. It reports the name from the Printer.Null resource key, the description it
 * was built with, and no on-screen component.
 */
package com.peltalia.pos.printer;

import com.peltalia.pos.forms.AppLocal;

import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * The printer of a slot that is "Not defined": output is dropped.
 */
public class DevicePrinterNull implements DevicePrinter {

    private final String m_sDescription;

    /**
     * desc is kept as given; DeviceTicket passes the raw setting, which may be null, empty or an
     * unrecognised value.
     */
    public DevicePrinterNull(String desc) {
        m_sDescription = desc;
    }

    @Override
    public String getPrinterName() {
        return AppLocal.getIntString("Printer.Null");
    }
    @Override
    public String getPrinterDescription() {
        return m_sDescription;
    }
    @Override
    public JComponent getPrinterComponent() {
        // This printer has no on-screen view, so null is returned rather than an empty component.
        return null;
    }
    @Override
    public void reset() {
    }
    @Override
    public void setCodepage(int iCodePage) {
    }
    @Override
    public void setTextFont(String typeface, int sizePoints) {
    }
    @Override
    public void beginReceipt() {
    }
    @Override
    public void printImage(BufferedImage image) {
    }
    @Override
    public void printBarCode(String type, String position, String width, String code) {
    }
    @Override
    public void beginLine(int iTextSize) {
    }
    @Override
    public void printText(int iStyle, String sText) {
    }
    @Override
    public void endLine() {
    }
    @Override
    public void endReceipt() {
    }
    @Override
    public void openDrawer() {
    }
    @Override
    public void sendHex(byte[] abData) {
    }
    @Override
    public void playBuzzer() {
    }
    @Override
    public void estimateLine(String product, double units) {
    }
}
