package com.peltalia.pos.printer.escpos;

/**
 * Command codes of a label printer. The on-screen label printer holds one but sends no codes, so
 * no command is defined yet.
 */
public class CodesLabel {
}
