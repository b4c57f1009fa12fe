/*
 * Mutable holder for the font, width and alignment used to draw ticket text.
 */
package com.peltalia.pos.printer;

import java.awt.Font;

class TicketTextImageContext 
{
    // Style
    public Font font;

    // Positioning attributes
    public int width;
    public String align;
}
