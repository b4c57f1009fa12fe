/*
 * Builds byte packets for a fiscal printer. Each packet is START, a body, a one-byte checksum of
 * that body, and STOP. The body is a rolling token, IDENTIFIER, two command bytes, and, for sale,
 * payment and cash-in packets, fixed-width ASCII fields. All builders share the static token
 * counter, so each packet takes the next token in call order. Any failure while building,
 * including a null field, prints the message to stderr and returns null instead of a packet.
 */
package com.bravatra.pos.printer.fiscal;

import java.io.ByteArrayOutputStream;

public class CodesAclas {
    
    /**
     * START and STOP sit outside the checksum. The checksum covers only the token, IDENTIFIER, the
     * command bytes and the fields.
     */
    private static final byte[] START       = { (byte) 0xC0 };
    private static final byte[] STOP        = { (byte) 0xC0 };
    private static final byte[] IDENTIFIER  = { (byte) 0xAA, 0x55 };
    
    private static final byte[] PRINT_TAXES  = { 0x39, 0x32 };
    private static final byte[] PRINT_Z  = { 0x32, 0x30 };
    private static final byte[] PRINT_X  = { 0x31, 0x30 };
    private static final byte[] SALE_LINE = { 0x33, 0x30 };
    private static final byte[] SALE_CANCEL = { 0x33, 0x31 };
    private static final byte[] SALE_SUBTOTAL = { 0x33, 0x39 };
    private static final byte[] SALE_PAYMENT = { 0x33, 0x33 };
    
    private static final byte[] CASH_IN = { 0x33, 0x35 };
    
    /**
     * Advanced once per built packet, even when that packet then fails and returns null, because
     * the token is taken before the fields are written.
     */
    private static int token = 0;
    
    
    /**
     * Maps a numeric operator code to its command bytes: 20 gives PRINT_Z, 10 PRINT_X, 33
     * SALE_PAYMENT, 39 SALE_SUBTOTAL and 92 PRINT_TAXES. Any other code returns null, and
     * getPacket given null fails and returns null.
     */
    public static byte[] getOperatorHex(int code) {
        byte[] hexVal = null;
        switch (code) {
            case 20:
                hexVal = CodesAclas.PRINT_Z;
                break;
            case 10: 
                hexVal = CodesAclas.PRINT_X;
                break;
            case 33: 
                hexVal = CodesAclas.SALE_PAYMENT;
                break;
            case 39: 
                hexVal = CodesAclas.SALE_SUBTOTAL;
                break;
            case 92:
                hexVal = CodesAclas.PRINT_TAXES;
                break;
        }       
        return hexVal;
    }
    
    public static byte[] getPacket(byte[] operator) {
        try {
            ByteArrayOutputStream packet    = new ByteArrayOutputStream(); 
            ByteArrayOutputStream checksumPacket = new ByteArrayOutputStream();
            
            packet.write(START);
            checksumPacket.write((byte)getNextToken());
            checksumPacket.write(IDENTIFIER);
            checksumPacket.write(operator);
            packet.write(checksumPacket.toByteArray());
            // write(int) stores only the low 8 bits, so the checksum takes exactly one byte.
            packet.write(CodesAclas.getChecksum(checksumPacket.toByteArray()));
            packet.write(STOP);
            
            return packet.toByteArray();
        } catch (Exception e) { System.err.println(e.getMessage()); }
        return null;
    }
    
    /**
     * Body fields in order: a 9-character quantity, an 11-character price, the tax string as
     * given, and a 48-character item. A quantity or price without exactly one '.' yields null, and
     * the packet then fails.
     */
    public static byte[] getSalePacket(String item, String qty, String price, String tax) {
        try {
            ByteArrayOutputStream packet    = new ByteArrayOutputStream(); 
            ByteArrayOutputStream checksumPacket = new ByteArrayOutputStream();
            
            packet.write(START);
            checksumPacket.write((byte)getNextToken());
            checksumPacket.write(IDENTIFIER);
            checksumPacket.write(SALE_LINE);
            checksumPacket.write(formatQuantity(qty));
            checksumPacket.write(formatPrice(price));
            checksumPacket.write(tax.getBytes());
            checksumPacket.write(formatItem(item));

            packet.write(checksumPacket.toByteArray());
            packet.write(CodesAclas.getChecksum(checksumPacket.toByteArray()));
            packet.write(STOP);
            
            return packet.toByteArray();
        } catch (Exception e) { System.err.println(e.getMessage()); }
        return null;
    }
    
    /**
     * Same field layout as getSalePacket; only the command bytes differ.
     */
    public static byte[] getSaleCancelPacket(String item, String qty, String price, String tax) {
        try {
            ByteArrayOutputStream packet    = new ByteArrayOutputStream(); 
            ByteArrayOutputStream checksumPacket = new ByteArrayOutputStream();
            
            packet.write(START);
            checksumPacket.write((byte)getNextToken());
            checksumPacket.write(IDENTIFIER);
            checksumPacket.write(SALE_CANCEL);
            checksumPacket.write(formatQuantity(qty));
            checksumPacket.write(formatPrice(price));
            checksumPacket.write(tax.getBytes());
            checksumPacket.write(formatItem(item)); 

            packet.write(checksumPacket.toByteArray());
            packet.write(CodesAclas.getChecksum(checksumPacket.toByteArray()));
            packet.write(STOP);
            
            return packet.toByteArray();
        } catch (Exception e) { System.err.println(e.getMessage()); }
        return null;
    }
    
    /**
     * ptype is written unpadded, so its length is whatever the caller passes. It is followed by a
     * 14-character total.
     */
    public static byte[] getPaymentPacket(String ptype, String total) {    
        try {            
            ByteArrayOutputStream packet    = new ByteArrayOutputStream(); 
            ByteArrayOutputStream checksumPacket = new ByteArrayOutputStream();
            packet.write(START);
            checksumPacket.write((byte)getNextToken());
            checksumPacket.write(IDENTIFIER);
            checksumPacket.write(SALE_PAYMENT);
            checksumPacket.write(ptype.getBytes());
            checksumPacket.write(formatTotal(total));

            packet.write(checksumPacket.toByteArray());
            packet.write(CodesAclas.getChecksum(checksumPacket.toByteArray()));
            packet.write(STOP);

            return packet.toByteArray();
        } catch (Exception e) { System.err.println(e.getMessage()); }
        return null;
    }
    
            
    public static byte[] getCashInPacket(String total) {
        try {            
            ByteArrayOutputStream packet    = new ByteArrayOutputStream(); 
            ByteArrayOutputStream checksumPacket = new ByteArrayOutputStream();
            packet.write(START);
            checksumPacket.write((byte)getNextToken());
            checksumPacket.write(IDENTIFIER);
            checksumPacket.write(CASH_IN);    
            // Left-pads the text to ten characters with zeros and keeps any '.', so "12.50"
            // becomes "0000012.50". Longer text is written whole, and any space inside the total
            // also becomes '0'.
            checksumPacket.write(String.format("%1$10s", total).replace(' ', '0').getBytes());
            
            packet.write(checksumPacket.toByteArray());
            packet.write(CodesAclas.getChecksum(checksumPacket.toByteArray()));
            packet.write(STOP);
            
            return packet.toByteArray();
        } catch (Exception e) { System.err.println(e.getMessage()); }
        return null;
    }
       
    
    /**
     * Counts 1 to 99, then wraps to 0, so the sequence runs 1, 2, …, 99, 0, 1 and always fits one
     * byte.
     */
    private static int getNextToken() {
        token += 1;
        if (token == 100) token = 0;
        return token;
    }
    
    private static byte[] stringToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
    
    /**
     * Left-justifies to 48 characters with trailing spaces. Longer text is not cut. Bytes use the
     * platform default charset.
     */
    private static byte[] formatItem(String item) {
        item = String.format("%1$-48s", item);
        return item.getBytes();
    }
    
    /**
     * "2.5" becomes "000002" + "500" = "000002500". The whole part is parsed as an int, so "007.5"
     * also gives 000007. The fraction is right-padded to three digits but never cut. "3" and "2."
     * yield null; a non-numeric whole part such as ".5" throws to the caller.
     */
    private static byte[] formatQuantity(String s) {
        String[] qty = s.split("\\.");
        if (qty.length == 2) {
            String q1 = String.format("%1$6s", Integer.parseInt(qty[0])).replace(' ', '0');
            String q2 = String.format("%1$-3s", qty[1]).replace(' ', '0');

            ByteArrayOutputStream pckt = new ByteArrayOutputStream();
            try {
                pckt.write(q1.getBytes());
                pckt.write(q2.getBytes());
                return pckt.toByteArray();
            } catch (Exception e) { System.err.println(e.getMessage()); }
        }
        return null;
    }
    
    /**
     * Same rules as formatQuantity with eight whole digits: "12.34" becomes "00000012" + "340" =
     * "00000012340".
     */
    private static byte[] formatPrice(String s) {
        String[] qty = s.split("\\.");
        if (qty.length == 2) {
            String q1 = String.format("%1$8s", Integer.parseInt(qty[0])).replace(' ', '0');
            String q2 = String.format("%1$-3s", qty[1]).replace(' ', '0');

            ByteArrayOutputStream pckt = new ByteArrayOutputStream();
            try {
                pckt.write(q1.getBytes());
                pckt.write(q2.getBytes());
                return pckt.toByteArray();
            } catch (Exception e) { System.err.println(e.getMessage()); }
        }
        return null;
    }
    
    /**
     * Twelve whole digits and a two-digit fraction: "7.5" becomes "000000000007" + "50".
     */
    private static byte[] formatTotal(String s) {
        String[] qty = s.split("\\.");
        if (qty.length == 2) {
            String q1 = String.format("%1$12s", Integer.parseInt(qty[0])).replace(' ', '0');
            String q2 = String.format("%1$-2s", qty[1]).replace(' ', '0');

            ByteArrayOutputStream pckt = new ByteArrayOutputStream();
            try {
                pckt.write(q1.getBytes());
                pckt.write(q2.getBytes());
                return pckt.toByteArray();
            } catch (Exception e) { System.err.println(e.getMessage()); }
        }
        return null;
    }
    
    /**
     * Adds the bytes as signed values, keeps the low 8 bits and subtracts them from 0xFF. For
     * example, bytes 0x01 and 0x02 sum to 3, giving 252, written as 0xFC.
     */
    public static int getChecksum(byte[] data) {        
        int sum = 0;
        for (byte b : data) sum += b;
        byte lowByte = (byte)(sum & 0xFF);
        return 0xFF - (int) lowByte;
    }
}
