/*
 * Builds binary command packets. Each one is the fixed START header, then a body, then one
 * checksum byte over that body, then the STOP byte. The body holds a rolling token byte from
 * getNextToken, the IDENTIFIER pair, an operator code and any payload, laid out as fixed-width
 * zero-padded digit fields or padded text. getOperatorHex maps numeric codes to the operator
 * arrays that getPacket sends with no payload. Every public builder catches any failure, prints
 * its message and returns null in place of a packet.
 */
package com.bravatra.scale;

import java.io.ByteArrayOutputStream;

public class CodesAclas {
    
    public static final byte[] START = {(byte)0xAA, 0, 0, 0, 0, 0x71, 0x03, 0, 0, 0, 0, 0x06, 0x24, 0x0F, 0x41, 0x43, 0x4C, 0x41, 0x53, (byte)0xB7, (byte)0xDD};
    
    private static final byte[] STOP = {(byte)0xC0};
    
    private static final byte[] IDENTIFIER = {(byte)0xAA, (byte)0x55};
   
    private static final byte[] PRINT_TAXES = {57, 50};
     
    private static final byte[] PRINT_Z = {50, 48};
    
    private static final byte[] PRINT_X = {49, 48};
    
    private static final byte[] SALE_LINE = {51, 48};

    private static final byte[] SALE_CANCEL = {51, 49};
    
    private static final byte[] SALE_SUBTOTAL = {51, 57};
    
    private static final byte[] SALE_PAYMENT = {51, 51};

    private static final byte[] CASH_IN = {51, 53};
    
    /**
     * Shared by all builders, and each packet uses up one value. After the first packet the values
     * run 1 to 99, then 0, then around again.
     */
    private static int token = 0;
    
    public static byte[] getOperatorHex(int code){
        
        // Returns null for any code not listed, such as 30. getPacket(null) then fails inside its
        // try and also returns null.
        switch(code){
            
            case 10:
                return PRINT_X;

            case 20:
                return PRINT_Z;
             
            case 39:
                return SALE_SUBTOTAL;
                
            case 33:
                return SALE_PAYMENT;
                
            case 92:
                return PRINT_TAXES;
              
            default:
                return null;
            
        }
    }
    
    public static byte[] getPacket(byte[] operator){
 
        try {
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            ByteArrayOutputStream checksumPacket = new ByteArrayOutputStream();
 
            // START stays outside the checksum; only the bytes written to checksumPacket are
            // summed.
            packet.write(START);
            
            // write(int) keeps only the low eight bits, so the token goes out as a single byte.
            checksumPacket.write(getNextToken());            
            checksumPacket.write(IDENTIFIER);
            checksumPacket.write(operator);
            
            packet.write(checksumPacket.toByteArray());
            // getChecksum can return more than 255, and write(int) keeps only its low byte.
            packet.write(getChecksum(checksumPacket.toByteArray()));
            packet.write(STOP);
            
            return packet.toByteArray();
            
        } catch (Exception e) {
            
            System.err.println(e.getMessage());
            
        }
        
        return null;
    }
    
    public static byte[] getSalePacket(String item, String qty, String price, String tax){
 
        try {
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            ByteArrayOutputStream checksumPacket = new ByteArrayOutputStream();
            
            packet.write(START);
            
            checksumPacket.write(getNextToken());            
            checksumPacket.write(IDENTIFIER);
            checksumPacket.write(SALE_LINE);
            // Payload order is quantity (9 digits), then price (11 digits), then the tax text as
            // given, then the item text padded to at least 48 characters. A null from a formatter
            // makes this write throw, so the whole packet comes back null.
            checksumPacket.write(formatQuantity(qty));
            checksumPacket.write(formatPrice(price));
            // getBytes uses the platform default charset.
            checksumPacket.write(tax.getBytes());
            checksumPacket.write(formatItem(item));
            
            packet.write(checksumPacket.toByteArray());
            packet.write(getChecksum(checksumPacket.toByteArray()));
            packet.write(STOP);
            
            return packet.toByteArray();
            
        } catch (Exception e) {
            
            System.err.println(e.getMessage());
            
        }
        
        return null;
    }
    
    public static byte[] getSaleCancelPacket(String item, String qty, String price, String tax){
 
        try {
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            ByteArrayOutputStream checksumPacket = new ByteArrayOutputStream();
            
            packet.write(START);            
            
            checksumPacket.write(getNextToken());            
            checksumPacket.write(IDENTIFIER);
            // Same layout as getSalePacket; only the operator differs.
            checksumPacket.write(SALE_CANCEL);
            checksumPacket.write(formatQuantity(qty));
            checksumPacket.write(formatPrice(price));
            checksumPacket.write(tax.getBytes());
            checksumPacket.write(formatItem(item));
            
            packet.write(checksumPacket.toByteArray());
            packet.write(getChecksum(checksumPacket.toByteArray()));
            packet.write(STOP);
            
            return packet.toByteArray();
            
        } catch (Exception e) {
            
            System.err.println(e.getMessage());
            
        }
        
        return null;
    }
    
    public static byte[] getPaymentPacket(String ptype, String total){
 
        try {
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            ByteArrayOutputStream checksumPacket = new ByteArrayOutputStream();

            packet.write(START);
            
            checksumPacket.write(getNextToken());            
            checksumPacket.write(IDENTIFIER);
            checksumPacket.write(SALE_PAYMENT);
            // ptype goes in as raw text, followed by the 14-digit total from formatTotal.
            checksumPacket.write(ptype.getBytes());
            checksumPacket.write(formatTotal(total)); 
            
            packet.write(checksumPacket.toByteArray());
            packet.write(getChecksum(checksumPacket.toByteArray()));
            packet.write(STOP);
              
            return packet.toByteArray();
            
        } catch (Exception e) {
            
            System.err.println(e.getMessage());
            
        }
        
        return null;
    }
    
    public static byte[] getCashInPacket(String total){
 
        try {
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            ByteArrayOutputStream checksumPacket = new ByteArrayOutputStream();

            packet.write(START);
            
            checksumPacket.write(getNextToken());            
            checksumPacket.write(IDENTIFIER);
            checksumPacket.write(CASH_IN);
            // Right-justified to 10 characters, with every space turned into a zero: "12.50"
            // becomes "0000012.50". Longer text is not cut.
            checksumPacket.write(String.format("%1$10s", total).replace(' ', '0').getBytes()); 
            
            packet.write(checksumPacket.toByteArray());
            packet.write(getChecksum(checksumPacket.toByteArray()));
            packet.write(STOP);
              
            return packet.toByteArray();
            
        } catch (Exception e) {
            
            System.err.println(e.getMessage());
            
        }
        
        return null;
    }
    
    private static int getNextToken(){
        // Sequence from a fresh start: 1, 2, ..., 99, then 0, because 100 is reset before it is
        // returned.
        token += 1;
        if(token == 100){
            token = 0;
        }
        return token;
    }
    
    /**
     * Turns pairs of hex digits into bytes, so "0A1F" gives {0x0A, 0x1F}. An odd length throws on
     * the last pair.
     */
    private static byte[] stringToBytes(String s){
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
    
    private static byte[] formatItem(String item){
        // Left-justified and space-padded to 48 characters. Longer names are kept whole, so the
        // packet grows.
        return String.format("%1$-48s", item).getBytes();
    }
    
    private static byte[] formatQuantity(String s){
        
        // The text must contain exactly one dot; "3" or "1.2.3" returns null. For "1.5" the whole
        // part becomes "000001" and the fraction "5" is padded right to "500", giving "000001500".
        // A non-numeric whole part throws NumberFormatException outside the try, and the caller's
        // catch handles it.
        String[] qty = s.split("\\.");
        if(qty.length == 2){
            String q1 = String.format("%1$6s", Integer.parseInt(qty[0])).replace(' ', '0');
            String q2 = String.format("%1$-3s", qty[1]).replace(' ', '0');
            ByteArrayOutputStream pckt = new ByteArrayOutputStream();
            try {
                pckt.write(q1.getBytes());
                pckt.write(q2.getBytes());
                return pckt.toByteArray();
            } catch (Exception e) {
                System.err.println(e.getMessage());
                return null;
            }
        }
        
        return null;
    }
    
    private static byte[] formatPrice(String s){
        
        String[] qty = s.split("\\.");
        if(qty.length == 2){
            // Same split as formatQuantity but with an 8-digit whole part: "12.5" gives "00000012"
            // plus "500".
            String q1 = String.format("%1$8s", Integer.parseInt(qty[0])).replace(' ', '0');
            String q2 = String.format("%1$-3s", qty[1]).replace(' ', '0');
            ByteArrayOutputStream pckt = new ByteArrayOutputStream();
            try {
                pckt.write(q1.getBytes());
                pckt.write(q2.getBytes());
                return pckt.toByteArray();
            } catch (Exception e) {
                System.err.println(e.getMessage());
                return null;
            }
        }
        
        return null;
    }
    
    private static byte[] formatTotal(String s){
        
        String[] qty = s.split("\\.");
        if(qty.length == 2){
            // Twelve whole digits and two fraction digits: "12.5" gives "000000000012" plus "50".
            // A fraction longer than two digits is kept whole.
            String q1 = String.format("%1$12s", Integer.parseInt(qty[0])).replace(' ', '0');
            String q2 = String.format("%1$-2s", qty[1]).replace(' ', '0');
            ByteArrayOutputStream pckt = new ByteArrayOutputStream();
            try {
                pckt.write(q1.getBytes());
                pckt.write(q2.getBytes());
                return pckt.toByteArray();
            } catch (Exception e) {
                System.err.println(e.getMessage());
                return null;
            }
        }
        
        return null;
    }
    
    public static int getChecksum(byte[] data) {
        int sum = 0;
        // Each byte widens to a signed int, so bytes above 0x7F add negative amounts. Only the low
        // eight bits of the sum are used afterwards, so the sign does not change the result.
        for (int b : data) {
            sum += b;
        }
	byte lowByte =(byte)(sum & 0xFF);
	// The result is 0xFF minus a signed low byte. A sum of 3 gives 252 (0xFC). A low byte of 0x80
	// reads as -128 and gives 383, whose low byte 0x7F equals 0xFF - 0x80.
	int lo = 0xFF - lowByte;
	return (int)lo;
    }
    
    
}
