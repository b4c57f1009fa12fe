package com.peltalia.pos.printer.escpos;

/**
 * Turns Java text into the bytes of one printer code table.
 */
public abstract class UnicodeTranslator {

    /** The command that selects this translator's code table on the printer. */
    public abstract byte[] getCodeTable();

    public abstract byte[] convertString(String sConvert);

    public abstract byte transChar(char sChar);
}
