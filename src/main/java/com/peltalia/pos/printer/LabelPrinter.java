package com.peltalia.pos.printer;

import javax.swing.JComponent;

/**
 * A label printer as TicketParser drives it: beginLabel, text and barcodes, endLabel, then
 * printLabel with the number of copies.
 */
public interface LabelPrinter {

    String getPrinterName();
    String getPrinterDescription();
    JComponent getPrinterComponent();
    void reset();

    void beginLabel();
    void endLabel();
    void printLabel(int iNumCopies);

    void setLabel(String param1, String param2, String param3, String param4, String param5);
    void setTextStyle(String param1, String param2, String param3, String param4,
            String param5, String param6, String param7, String param8);
    void setText(String sLine);
    void setBarcodeStyle(String param1, String param2, String param3, String param4,
            String param5, String param6, String param7, String param8);
    void setBarcode(String sCode);
}
