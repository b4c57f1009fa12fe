package com.peltalia.pos.printer.escpos;

/**
 * Translator with a smaller map than the others. Some accented capitals fall back to their plain
 * ASCII letter instead of '?'.
 */
public class UnicodeTranslatorStar extends UnicodeTranslator{
    
    /**
     * This is a four-byte selector, and a new array is built on every call.
     */
    public byte[] getCodeTable(){
        byte[] data = { 0x1B, 0x1D, 0x74, 0x01};
        return data;
    }
    
    public final byte[] convertString(String sConvert){
        byte[] bAux = new byte[sConvert.length()];
        for (int i = 0; i < sConvert.length(); i++){
            bAux[i] = transChar(sConvert.charAt(i));
        }
        return bAux;
    }
    
    public byte transChar(char sChar){
        
        if ((sChar >= 0) && (sChar < 128)) {
            return (byte) sChar;
        }
        
        switch (sChar) {
            case '\u00C7': return (byte) 128;    // LATIN CAPITAL LETTER C WITH CEDILLA
            case '\u00FC': return (byte) 129;    // LATIN SMALL LETTER U WITH DIAERESIS
            case '\u00E9': return (byte) 130;    // LATIN SMALL LETTER E WITH ACUTE
            // A with acute becomes plain 'A' (65). É, Í, Ó and Ú below also lose their accent.
            case '\u00C1': return 65; // A
            case '\u00C4': return (byte) 142;    // LATIN CAPITAL LETTER A WITH DIAERESIS
            case '\u00C5': return (byte) 143;    // LATIN CAPITAL LETTER A WITH RING ABOVE
            case '\u00E5': return (byte) 134;    // LATIN SMALL LETTER A WITH RING ABOVE
            case '\u00E7': return (byte) 135;    // LATIN SMALL LETTER C WITH CEDILLA
            case '\u00C9': return 69; // E
            case '\u00CD': return 73; // I
            case '\u00D3': return 79;  // O
            case '\u00F6': return (byte) 148;    // LATIN SMALL LETTER O WITH DIAERESIS
            case '\u00D6': return (byte) 153;    // LATIN CAPITAL LETTER O WITH DIAERESIS
            case '\u00DC': return (byte) 154;    // LATIN CAPITAL LETTER U WITH DIAERESIS
            case '\u00A3': return (byte) 156;    // POUND SIGN
            // This table puts the yen sign at 157, while UnicodeTranslatorInt uses 190. Byte
            // values cannot be copied from one translator to another.
            case '\u00A5': return (byte) 157;    // YEN SIGN
            case '\u00DA': return 85; // U
            case '\u00E1': return (byte) 160;    // LATIN SMALL LETTER A WITH ACUTE
            case '\u00ED': return (byte) 161;    // LATIN SMALL LETTER I WITH ACUTE
            case '\u00F3': return (byte) 162;    // LATIN SMALL LETTER O WITH ACUTE
            case '\u00FA': return (byte) 163;    // LATIN SMALL LETTER U WITH ACUTE
            case '\u00F1': return (byte) 164;    // LATIN SMALL LETTER N WITH TILDE
            case '\u00D1': return (byte) 165;    // LATIN CAPITAL LETTER N WITH TILDE
            case '\u00BF': return (byte) 168;    // INVERTED QUESTION MARK
            case '\u00A1': return (byte) 173;    // INVERTED EXCLAMATION MARK
                                
            case '\u00E4': return (byte) 132;    // LATIN SMALL LETTER A WITH DIAERESIS
            // The euro sign is 238 here, 213 in UnicodeTranslatorInt and 0xD5 in
            // UnicodeTranslatorSurePOS.
            case '\u20AC': return (byte) 238;    // EURO SIGN
            // Every char not listed above, including most accented letters, prints as '?' (63).
            default : return '?';
        }
    }        
}
