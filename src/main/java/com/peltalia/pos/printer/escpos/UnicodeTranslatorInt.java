package com.peltalia.pos.printer.escpos;

/**
 * Translator for the code table in ESCPOS.CODE_TABLE_13. Each Java char becomes exactly one byte,
 * and any char it does not know prints as '?'.
 */
public class UnicodeTranslatorInt extends UnicodeTranslator{
    
    /**
     * The byte values in transChar only match the printed glyphs while this table is active on the
     * printer.
     */
    public byte[] getCodeTable(){return ESCPOS.CODE_TABLE_13;}
    
    /**
     * The output length always equals sConvert.length(), so a surrogate pair becomes two '?'
     * bytes. An empty string gives an empty array, and a null throws NullPointerException.
     */
    public final byte[] convertString(String sConvert){
        byte[] bAux = new byte[sConvert.length()];
        for (int i = 0; i < sConvert.length(); i++){
            bAux[i] = transChar(sConvert.charAt(i));
        }
        return bAux;
    }
    
    public byte transChar(char sChar){
        
        // Chars 0 to 127 pass through unchanged, control characters included. The sChar >= 0 test
        // always holds because char is unsigned.
        if ((sChar >= 0) && (sChar < 128)) {
            return (byte) sChar;
        }
        
        // Values from 128 up wrap when cast to byte: (byte) 128 is -128 and (byte) 249 is -7, but
        // the printer still receives 0x80 and 0xF9. Some byte values, such as 159 and 193 to 209,
        // are produced by no char.
        switch (sChar) {
            case '\u00C7': return (byte) 128;    // LATIN CAPITAL LETTER C WITH CEDILLA
            case '\u00FC': return (byte) 129;    // LATIN SMALL LETTER U WITH DIAERESIS
            case '\u00E9': return (byte) 130;    // LATIN SMALL LETTER E WITH ACUTE
            case '\u00E2': return (byte) 131;    // LATIN SMALL LETTER A WITH CIRCUMFLEX
            case '\u00E4': return (byte) 132;    // LATIN SMALL LETTER A WITH DIAERESIS
            case '\u00E0': return (byte) 133;    // LATIN SMALL LETTER A WITH GRAVE
            case '\u00E5': return (byte) 134;    // LATIN SMALL LETTER A WITH RING ABOVE
            case '\u00E7': return (byte) 135;    // LATIN SMALL LETTER C WITH CEDILLA
            case '\u00EA': return (byte) 136;    // LATIN SMALL LETTER E WITH CIRCUMFLEX
            case '\u00EB': return (byte) 137;    // LATIN SMALL LETTER E WITH DIAERESIS
            case '\u00E8': return (byte) 138;    // LATIN SMALL LETTER E WITH GRAVE
            case '\u00EF': return (byte) 139;    // LATIN SMALL LETTER I WITH DIAERESIS
            case '\u00EE': return (byte) 140;    // LATIN SMALL LETTER I WITH CIRCUMFLEX
            case '\u00EC': return (byte) 141;    // LATIN SMALL LETTER I WITH GRAVE
            case '\u00C4': return (byte) 142;    // LATIN CAPITAL LETTER A WITH DIAERESIS
            case '\u00C5': return (byte) 143;    // LATIN CAPITAL LETTER A WITH RING ABOVE
            case '\u00C9': return (byte) 144;    // LATIN CAPITAL LETTER E WITH ACUTE
            case '\u00E6': return (byte) 145;    // LATIN SMALL LIGATURE AE
            case '\u00C6': return (byte) 146;    // LATIN CAPITAL LIGATURE AE
            case '\u00F4': return (byte) 147;    // LATIN SMALL LETTER O WITH CIRCUMFLEX
            case '\u00F6': return (byte) 148;    // LATIN SMALL LETTER O WITH DIAERESIS
            case '\u00F2': return (byte) 149;    // LATIN SMALL LETTER O WITH GRAVE
            case '\u00FB': return (byte) 150;    // LATIN SMALL LETTER U WITH CIRCUMFLEX
            case '\u00F9': return (byte) 151;    // LATIN SMALL LETTER U WITH GRAVE
            case '\u00FF': return (byte) 152;    // LATIN SMALL LETTER Y WITH DIAERESIS
            case '\u00D6': return (byte) 153;    // LATIN CAPITAL LETTER O WITH DIAERESIS
            case '\u00DC': return (byte) 154;    // LATIN CAPITAL LETTER U WITH DIAERESIS
            case '\u00F8': return (byte) 155;    // LATIN SMALL LETTER O WITH STROKE
            case '\u00A3': return (byte) 156;    // POUND SIGN
            case '\u00D8': return (byte) 157;    // LATIN CAPITAL LETTER O WITH STROKE
            case '\u00D7': return (byte) 158;    // MULTIPLICATION SIGN
                                
            case '\u00E1': return (byte) 160;    // LATIN SMALL LETTER A WITH ACUTE
            case '\u00ED': return (byte) 161;    // LATIN SMALL LETTER I WITH ACUTE
            case '\u00F3': return (byte) 162;    // LATIN SMALL LETTER O WITH ACUTE
            case '\u00FA': return (byte) 163;    // LATIN SMALL LETTER U WITH ACUTE
            case '\u00F1': return (byte) 164;    // LATIN SMALL LETTER N WITH TILDE
            case '\u00D1': return (byte) 165;    // LATIN CAPITAL LETTER N WITH TILDE
            case '\u00AA': return (byte) 166;    // FEMININE ORDINAL INDICATOR
            case '\u00BA': return (byte) 167;    // MASCULINE ORDINAL INDICATOR
            case '\u00BF': return (byte) 168;    // INVERTED QUESTION MARK
            case '\u00AE': return (byte) 169;    // REGISTERED SIGN
            case '\u00AC': return (byte) 170;    // NOT SIGN
            case '\u00BD': return (byte) 171;    // VULGAR FRACTION ONE HALF
            case '\u00BC': return (byte) 172;    // VULGAR FRACTION ONE QUARTER
            case '\u00A1': return (byte) 173;    // INVERTED EXCLAMATION MARK
            case '\u00AB': return (byte) 174;    // LEFT-POINTING DOUBLE ANGLE QUOTATION MARK
            case '\u00BB': return (byte) 175;    // RIGHT-POINTING DOUBLE ANGLE QUOTATION MARK						

                
            // Punteado
            case '\u2591': return (byte) 176;    // LIGHT SHADE
            case '\u2592': return (byte) 177;    // MEDIUM SHADE
            case '\u2593': return (byte) 178;    // DARK SHADE
            case '\u2502': return (byte) 179;    // BOX DRAWINGS LIGHT VERTICAL
            case '\u2524': return (byte) 180;    // BOX DRAWINGS LIGHT VERTICAL AND LEFT
            case '\u00C1': return (byte) 181;    // LATIN CAPITAL LETTER A WITH ACUTE
            case '\u00C2': return (byte) 182;    // LATIN CAPITAL LETTER A WITH CIRCUMFLEX
            case '\u00C0': return (byte) 183;    // LATIN CAPITAL LETTER A WITH GRAVE
            case '\u00A9': return (byte) 184;    // COPYRIGHT SIGN
            case '\u2563': return (byte) 185;    // BOX DRAWINGS DOUBLE VERTICAL AND LEFT
            case '\u2551': return (byte) 186;    // BOX DRAWINGS DOUBLE VERTICAL
            case '\u2557': return (byte) 187;    // BOX DRAWINGS DOUBLE DOWN AND LEFT
            case '\u255D': return (byte) 188;    // BOX DRAWINGS DOUBLE UP AND LEFT
            case '\u00A2': return (byte) 189;    // CENT SIGN
            case '\u00A5': return (byte) 190;    // YEN SIGN
            case '\u2510': return (byte) 191;    // BOX DRAWINGS LIGHT DOWN AND LEFT
            case '\u2514': return (byte) 192;    // BOX DRAWINGS LIGHT UP AND RIGHT
            case '\u00CA': return (byte) 210;    // LATIN CAPITAL LETTER E WITH CIRCUMFLEX
            case '\u00CB': return (byte) 211;    // LATIN CAPITAL LETTER E WITH DIAERESIS
            case '\u00C8': return (byte) 212;    // LATIN CAPITAL LETTER E WITH GRAVE
            case '\u20AC': return (byte) 213;    // EURO SIGN
            case '\u00CD': return (byte) 214;    // LATIN CAPITAL LETTER I WITH ACUTE
            case '\u00CE': return (byte) 215;    // LATIN CAPITAL LETTER I WITH CIRCUMFLEX
            case '\u00CF': return (byte) 216;    // LATIN CAPITAL LETTER I WITH DIAERESIS
            case '|': return (byte) 221;         // VERTICAL LINE (never reached, ASCII is returned above)
            case '\u00CC': return (byte) 222;    // LATIN CAPITAL LETTER I WITH GRAVE
            case '\u00D3': return (byte) 224;    // LATIN CAPITAL LETTER O WITH ACUTE
            case '\u00D4': return (byte) 226;    // LATIN CAPITAL LETTER O WITH CIRCUMFLEX
            case '\u00D2': return (byte) 227;    // LATIN CAPITAL LETTER O WITH GRAVE
            case '\u00DA': return (byte) 233;    // LATIN CAPITAL LETTER U WITH ACUTE
            case '\u00DB': return (byte) 234;    // LATIN CAPITAL LETTER U WITH CIRCUMFLEX
            case '\u00D9': return (byte) 235;    // LATIN CAPITAL LETTER U WITH GRAVE
            case '\u00FD': return (byte) 236;    // LATIN SMALL LETTER Y WITH ACUTE
            case '\u00DD': return (byte) 237;    // LATIN CAPITAL LETTER Y WITH ACUTE
            case '\u00B4': return (byte) 239;    // ACUTE ACCENT
            case '\u00A8': return (byte) 249;    // DIAERESIS
            // The fallback is '?', which is 63. The output keeps one byte per input char, so
            // column widths stay the same.
            default : return '?';
        }
    }        
}
