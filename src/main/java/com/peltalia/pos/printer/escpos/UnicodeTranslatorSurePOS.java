package com.peltalia.pos.printer.escpos;

/**
 * This translator holds the same char-to-byte pairs as UnicodeTranslatorInt, written in hex (0x80
 * = 128 up to 0xF9 = 249). Compare the two tables when changing either one.
 */
public class UnicodeTranslatorSurePOS extends UnicodeTranslator{
    
    /**
     * The code table selector is the single byte 0x02, and a new array is built on every call.
     */
    public byte[] getCodeTable(){return new byte[] {0x02};}
    
    /**
     * One byte per char: an empty string gives an empty array, a null throws NullPointerException,
     * and a surrogate pair becomes two '?' bytes.
     */
    public final byte[] convertString(String sConvert){
        byte[] bAux = new byte[sConvert.length()];
        for (int i = 0; i < sConvert.length(); i++){
            bAux[i] = transChar(sConvert.charAt(i));
        }
        return bAux;
    }
    
    public byte transChar(char sChar){
        
        // Plain ASCII 0 to 127 is sent unchanged. The >= 0 test always holds for char.
        if ((sChar >= 0) && (sChar < 128)) {
            return (byte) sChar;
        }
        
        // The hex casts wrap to negative Java bytes, for example (byte) 0x80 is -128 and (byte)
        // 0xF9 is -7. The printer still receives the unsigned value.
        switch (sChar) {
            case '\u00C7': return (byte) 0x80;    // LATIN CAPITAL LETTER C WITH CEDILLA
            case '\u00FC': return (byte) 0x81;    // LATIN SMALL LETTER U WITH DIAERESIS
            case '\u00E9': return (byte) 0x82;    // LATIN SMALL LETTER E WITH ACUTE
            case '\u00E2': return (byte) 0x83;    // LATIN SMALL LETTER A WITH CIRCUMFLEX
            case '\u00E4': return (byte) 0x84;    // LATIN SMALL LETTER A WITH DIAERESIS
            case '\u00E0': return (byte) 0x85;    // LATIN SMALL LETTER A WITH GRAVE
            case '\u00E5': return (byte) 0x86;    // LATIN SMALL LETTER A WITH RING ABOVE
            case '\u00E7': return (byte) 0x87;    // LATIN SMALL LETTER C WITH CEDILLA
            case '\u00EA': return (byte) 0x88;    // LATIN SMALL LETTER E WITH CIRCUMFLEX
            case '\u00EB': return (byte) 0x89;    // LATIN SMALL LETTER E WITH DIAERESIS
            case '\u00E8': return (byte) 0x8A;    // LATIN SMALL LETTER E WITH GRAVE
            case '\u00EF': return (byte) 0x8B;    // LATIN SMALL LETTER I WITH DIAERESIS
            case '\u00EE': return (byte) 0x8C;    // LATIN SMALL LETTER I WITH CIRCUMFLEX
            case '\u00EC': return (byte) 0x8D;    // LATIN SMALL LETTER I WITH GRAVE
            case '\u00C4': return (byte) 0x8E;    // LATIN CAPITAL LETTER A WITH DIAERESIS
            case '\u00C5': return (byte) 0x8F;    // LATIN CAPITAL LETTER A WITH RING ABOVE
            case '\u00C9': return (byte) 0x90;    // LATIN CAPITAL LETTER E WITH ACUTE
            case '\u00E6': return (byte) 0x91;    // LATIN SMALL LIGATURE AE
            case '\u00C6': return (byte) 0x92;    // LATIN CAPITAL LIGATURE AE
            case '\u00F4': return (byte) 0x93;    // LATIN SMALL LETTER O WITH CIRCUMFLEX
            case '\u00F6': return (byte) 0x94;    // LATIN SMALL LETTER O WITH DIAERESIS
            case '\u00F2': return (byte) 0x95;    // LATIN SMALL LETTER O WITH GRAVE
            case '\u00FB': return (byte) 0x96;    // LATIN SMALL LETTER U WITH CIRCUMFLEX
            case '\u00F9': return (byte) 0x97;    // LATIN SMALL LETTER U WITH GRAVE
            case '\u00FF': return (byte) 0x98;    // LATIN SMALL LETTER Y WITH DIAERESIS
            case '\u00D6': return (byte) 0x99;    // LATIN CAPITAL LETTER O WITH DIAERESIS
            case '\u00DC': return (byte) 0x9A;    // LATIN CAPITAL LETTER U WITH DIAERESIS
            case '\u00F8': return (byte) 0x9B;    // LATIN SMALL LETTER O WITH STROKE
            case '\u00A3': return (byte) 0x9C;    // POUND SIGN
            case '\u00D8': return (byte) 0x9D;    // LATIN CAPITAL LETTER O WITH STROKE
            case '\u00D7': return (byte) 0x9E;    // MULTIPLICATION SIGN
                                
            // No char maps to 0x9F, so the block continues from 0xA0.
            case '\u00E1': return (byte) 0xA0;    // LATIN SMALL LETTER A WITH ACUTE
            case '\u00ED': return (byte) 0xA1;    // LATIN SMALL LETTER I WITH ACUTE
            case '\u00F3': return (byte) 0xA2;    // LATIN SMALL LETTER O WITH ACUTE
            case '\u00FA': return (byte) 0xA3;    // LATIN SMALL LETTER U WITH ACUTE
            case '\u00F1': return (byte) 0xA4;    // LATIN SMALL LETTER N WITH TILDE
            case '\u00D1': return (byte) 0xA5;    // LATIN CAPITAL LETTER N WITH TILDE
            case '\u00AA': return (byte) 0xA6;    // FEMININE ORDINAL INDICATOR
            case '\u00BA': return (byte) 0xA7;    // MASCULINE ORDINAL INDICATOR
            case '\u00BF': return (byte) 0xA8;    // INVERTED QUESTION MARK
            case '\u00AE': return (byte) 0xA9;    // REGISTERED SIGN
            case '\u00AC': return (byte) 0xAA;    // NOT SIGN
            case '\u00BD': return (byte) 0xAB;    // VULGAR FRACTION ONE HALF
            case '\u00BC': return (byte) 0xAC;    // VULGAR FRACTION ONE QUARTER
            case '\u00A1': return (byte) 0xAD;    // INVERTED EXCLAMATION MARK
            case '\u00AB': return (byte) 0xAE;    // LEFT-POINTING DOUBLE ANGLE QUOTATION MARK
            case '\u00BB': return (byte) 0xAF;    // RIGHT-POINTING DOUBLE ANGLE QUOTATION MARK						

                
            // Punteado
            case '\u2591': return (byte) 0xB0;    // LIGHT SHADE
            case '\u2592': return (byte) 0xB1;    // MEDIUM SHADE
            case '\u2593': return (byte) 0xB2;    // DARK SHADE
            case '\u2502': return (byte) 0xB3;    // BOX DRAWINGS LIGHT VERTICAL
            case '\u2524': return (byte) 0xB4;    // BOX DRAWINGS LIGHT VERTICAL AND LEFT
            case '\u00C1': return (byte) 0xB5;    // LATIN CAPITAL LETTER A WITH ACUTE
            case '\u00C2': return (byte) 0xB6;    // LATIN CAPITAL LETTER A WITH CIRCUMFLEX
            case '\u00C0': return (byte) 0xB7;    // LATIN CAPITAL LETTER A WITH GRAVE
            case '\u00A9': return (byte) 0xB8;    // COPYRIGHT SIGN
            case '\u2563': return (byte) 0xB9;    // BOX DRAWINGS DOUBLE VERTICAL AND LEFT
            case '\u2551': return (byte) 0xBA;    // BOX DRAWINGS DOUBLE VERTICAL
            case '\u2557': return (byte) 0xBB;    // BOX DRAWINGS DOUBLE DOWN AND LEFT
            case '\u255D': return (byte) 0xBC;    // BOX DRAWINGS DOUBLE UP AND LEFT
            case '\u00A2': return (byte) 0xBD;    // CENT SIGN
            case '\u00A5': return (byte) 0xBE;    // YEN SIGN
            case '\u2510': return (byte) 0xBF;    // BOX DRAWINGS LIGHT DOWN AND LEFT
            case '\u2514': return (byte) 0xC0;    // BOX DRAWINGS LIGHT UP AND RIGHT
            // 0xC1 to 0xD1 are produced by no char. The map resumes here at 0xD2.
            case '\u00CA': return (byte) 0xD2;    // LATIN CAPITAL LETTER E WITH CIRCUMFLEX
            case '\u00CB': return (byte) 0xD3;    // LATIN CAPITAL LETTER E WITH DIAERESIS
            case '\u00C8': return (byte) 0xD4;    // LATIN CAPITAL LETTER E WITH GRAVE
            case '\u20AC': return (byte) 0xD5;    // EURO SIGN
            case '\u00CD': return (byte) 0xD6;    // LATIN CAPITAL LETTER I WITH ACUTE
            case '\u00CE': return (byte) 0xD7;    // LATIN CAPITAL LETTER I WITH CIRCUMFLEX
            case '\u00CF': return (byte) 0xD8;    // LATIN CAPITAL LETTER I WITH DIAERESIS
            case '|': return (byte) 0xDD;         // VERTICAL LINE (never reached, ASCII is returned above)
            case '\u00CC': return (byte) 0xDE;    // LATIN CAPITAL LETTER I WITH GRAVE
            case '\u00D3': return (byte) 0xE0;    // LATIN CAPITAL LETTER O WITH ACUTE
            case '\u00D4': return (byte) 0xE2;    // LATIN CAPITAL LETTER O WITH CIRCUMFLEX
            case '\u00D2': return (byte) 0xE3;    // LATIN CAPITAL LETTER O WITH GRAVE
            case '\u00DA': return (byte) 0xE9;    // LATIN CAPITAL LETTER U WITH ACUTE
            case '\u00DB': return (byte) 0xEA;    // LATIN CAPITAL LETTER U WITH CIRCUMFLEX
            case '\u00D9': return (byte) 0xEB;    // LATIN CAPITAL LETTER U WITH GRAVE
            case '\u00FD': return (byte) 0xEC;    // LATIN SMALL LETTER Y WITH ACUTE
            case '\u00DD': return (byte) 0xED;    // LATIN CAPITAL LETTER Y WITH ACUTE
            case '\u00B4': return (byte) 0xEF;    // ACUTE ACCENT
            case '\u00A8': return (byte) 0xF9;    // DIAERESIS
            // Any char not listed prints as '?' (63).
            default : return '?';
        }
    }        
}
