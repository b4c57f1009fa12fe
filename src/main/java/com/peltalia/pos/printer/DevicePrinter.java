package com.peltalia.pos.printer;

import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * A receipt printer as TicketParser drives it: a receipt is beginReceipt, lines of styled text,
 * images and barcodes, then endReceipt.
 */
public interface DevicePrinter {

    /** Line sizes for beginLine: normal, double height, double width, both. */
    int SIZE_0 = 0;
    int SIZE_1 = 1;
    int SIZE_2 = 2;
    int SIZE_3 = 3;

    /** Text style bits for printText. */
    int STYLE_PLAIN = 0;
    int STYLE_BOLD = 1;
    int STYLE_UNDERLINE = 2;

    String getPrinterName();
    String getPrinterDescription();
    JComponent getPrinterComponent();
    void reset();

    void setCodepage(int iCodePage);
    void setTextFont(String typeface, int sizePoints);

    void beginReceipt();
    void printImage(BufferedImage image);
    void printBarCode(String type, String position, String width, String code);
    void beginLine(int iTextSize);
    void printText(int iStyle, String sText);
    void endLine();
    void endReceipt();

    void openDrawer();
    void sendHex(byte[] abData);
    void playBuzzer();

    /** A product and quantity sent along with the receipt (used by the kitchen display). */
    void estimateLine(String product, double units);
}
