/*
 * Builds byte packets for a device protocol: a fixed start block, then a body, a one-byte checksum
 * over that body and a one-byte trailer. The body is a sequence number, a two-byte header, an
 * operator code and fixed-width digit-string fields. Each public builder assembles the body in one
 * buffer and the frame in another, so the checksum covers the body alone. All builders share one
 * static sequence counter, advanced once per packet. They return null instead of throwing when any
 * step fails, including a field encoder that rejects its input.
 */
package com.bravatra.scale;

import java.io.ByteArrayOutputStream;

public class CodesAclas {

    /**
     * Written unchanged at the front of every packet and left out of the checksum.
     */
    public static final byte[] START = {(byte) 0xAA, 0, 0, 0, 0, 0x71, 3, 0, 0, 0, 0, 6, 0x24, 0xF, 0x41, 0x43, 0x4C, 0x41, 0x53, (byte) 0xB7, (byte) 0xDD};
    private static final byte[] TRAILER = {(byte) 0xC0};

    private static final byte[] COMMAND_HEADER = {(byte) 0xAA, (byte) 0x55};

    private static final byte[] operatorCode92 = {(byte)0x39, (byte)0x32};
    private static final byte[] operatorCode20 = {(byte)0x32, (byte)0x30};
    private static final byte[] operatorCode10 = {(byte)0x31, 0x30};
    private static final byte[] saleOperatorCode = {(byte)0x33, (byte)0x30};
    private static final byte[] saleCancelOperatorCode = {(byte)0x33, (byte)0x31};
    private static final byte[] operatorCode39 = {(byte)0x33, (byte)0x39};
    private static final byte[] paymentOperatorCode = {(byte)0x33, (byte)0x33};
    private static final byte[] cashInOperatorCode = {(byte)0x33, (byte)0x35};

    /**
     * Shared by every builder; nextSequence sets its range.
     */
    private static int sequenceNumber = 0;

    /**
     * Maps a numeric operator to its stored two-byte code. Only 92, 20, 33, 39 and 10 are known,
     * and any other value returns null; the sale, cancel and cash-in codes cannot be obtained
     * here.
     */
    public static byte[] getOperatorHex(int operator) {
        switch (operator) {
            case 92:
                return operatorCode92;
            case 20:
                return operatorCode20;
            case 33:
                return paymentOperatorCode;
            case 39:
                return operatorCode39;
            case 10:
                return operatorCode10;
        }

        return null;
    }

    /**
     * The msg bytes follow the header unchanged. A null msg, such as getOperatorHex returns for an
     * unknown operator, makes the write throw, and the catch turns that into a null result.
     */
    public static byte[] getPacket(byte[] msg) {
        try {
            ByteArrayOutputStream commandBuffer = new ByteArrayOutputStream();
            ByteArrayOutputStream msgBuffer = new ByteArrayOutputStream();

            // tambahkan start of protocol
            commandBuffer.write(START);

            // generate nomer urut
            msgBuffer.write((byte) nextSequence());

            // tambahkan command header
            msgBuffer.write(COMMAND_HEADER);

            // must contain a 2 byte digit
            msgBuffer.write(msg);

            // tambahkan total pesan dari urut samapi message
            commandBuffer.write(msgBuffer.toByteArray());

            // tambahkan checksum
            commandBuffer.write(getChecksum(msgBuffer.toByteArray()));

            // tambahkan trailer
            commandBuffer.write(TRAILER);

            // Resulting frame: START, sequence byte, 0xAA 0x55, msg, checksum byte, 0xC0.
            return commandBuffer.toByteArray();
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        return null;
    }
    
    /**
     * With well-formed input the sale fields are qty as 9 digits, price as 11 digits, the product
     * id bytes as given and the name padded to 48 characters. Example: qty "1.5", price "12.5" and
     * name "Tea" give "000001500", "00000012500" and "Tea" followed by 45 spaces. If an encoder
     * returns null, for example for a qty without a dot, the write throws and the whole packet
     * becomes null.
     */
    public static byte[] getSalePacket(String productName, String qty, String price, String productId)
    {
        try {
            ByteArrayOutputStream commandBuffer = new ByteArrayOutputStream();
            ByteArrayOutputStream msgBuffer = new ByteArrayOutputStream();

            // tambahkan start of protocol
            commandBuffer.write(START);

            // generate nomer urut
            msgBuffer.write((byte) nextSequence());

            // tambahkan command header
            msgBuffer.write(COMMAND_HEADER);

            // must contain a 2 byte digit
            msgBuffer.write(saleOperatorCode);
            msgBuffer.write(encodeWeight(qty));
            msgBuffer.write(encodeAmount(price));
            msgBuffer.write(productId.getBytes()); // WARNING! must be [0-9]
            msgBuffer.write(toPaddedBytes(productName));
            
            // tambahkan total pesan dari urut samapi message
            commandBuffer.write(msgBuffer.toByteArray());

            // tambahkan checksum
            commandBuffer.write(getChecksum(msgBuffer.toByteArray()));

            // tambahkan trailer
            commandBuffer.write(TRAILER);
            
            return commandBuffer.toByteArray();
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        return null;
    }
    
    /**
     * Same layout as getSalePacket; only the operator code differs.
     */
    public static byte[] getSaleCancelPacket(String productName, String qty, String price, String productId)
    {
        try {
            ByteArrayOutputStream commandBuffer = new ByteArrayOutputStream();
            ByteArrayOutputStream msgBuffer = new ByteArrayOutputStream();

            // tambahkan start of protocol
            commandBuffer.write(START);

            // generate nomer urut
            msgBuffer.write((byte) nextSequence());

            // tambahkan command header
            msgBuffer.write(COMMAND_HEADER);

            // must contain a 2 byte digit
            msgBuffer.write(saleCancelOperatorCode);
            msgBuffer.write(encodeWeight(qty));
            msgBuffer.write(encodeAmount(price));
            msgBuffer.write(productId.getBytes()); // WARNING! must be [0-9]
            msgBuffer.write(toPaddedBytes(productName));

            // tambahkan total pesan dari urut samapi message
            commandBuffer.write(msgBuffer.toByteArray());

            // tambahkan checksum
            commandBuffer.write(getChecksum(msgBuffer.toByteArray()));

            // tambahkan trailer
            commandBuffer.write(TRAILER);
            
            return commandBuffer.toByteArray();
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        return null;
    }
    
    /**
     * The transaction code bytes go in as given, followed by the amount as 14 digits: "100.5"
     * becomes "00000000010050".
     */
    public static byte[] getPaymentPacket(String transCode, String paymentAmount)
    {
        try {
            ByteArrayOutputStream commandBuffer = new ByteArrayOutputStream();
            ByteArrayOutputStream msgBuffer = new ByteArrayOutputStream();

            // tambahkan start of protocol
            commandBuffer.write(START);

            // generate nomer urut
            msgBuffer.write((byte) nextSequence());

            // tambahkan command header
            msgBuffer.write(COMMAND_HEADER);

            // must contain a 2 byte digit
            msgBuffer.write(paymentOperatorCode);
            msgBuffer.write(transCode.getBytes());
            msgBuffer.write(encodePrice(paymentAmount));

            // tambahkan total pesan dari urut samapi message
            commandBuffer.write(msgBuffer.toByteArray());

            // tambahkan checksum
            commandBuffer.write(getChecksum(msgBuffer.toByteArray()));

            // tambahkan trailer
            commandBuffer.write(TRAILER);

            return commandBuffer.toByteArray();
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        return null;
    }
    
    public static byte[] getCashInPacket(String paymentAmount)
    {
        try {
            ByteArrayOutputStream commandBuffer = new ByteArrayOutputStream();
            ByteArrayOutputStream msgBuffer = new ByteArrayOutputStream();

            // tambahkan start of protocol
            commandBuffer.write(START);

            // generate nomer urut
            msgBuffer.write((byte) nextSequence());

            // tambahkan command header
            msgBuffer.write(COMMAND_HEADER);

            // must contain a 2 byte digit
            msgBuffer.write(cashInOperatorCode);
            // Right-aligns the amount in 10 characters and turns the padding spaces into zeros, so
            // "2500" becomes "0000002500". The amount has no decimal split, and a value longer
            // than 10 characters is not cut.
            msgBuffer.write(String.format("%1$10s", paymentAmount).replace(' ', '0').getBytes());
            
            // tambahkan total pesan dari urut samapi message
            commandBuffer.write(msgBuffer.toByteArray());

            // tambahkan checksum
            commandBuffer.write(getChecksum(msgBuffer.toByteArray()));

            // tambahkan trailer
            commandBuffer.write(TRAILER);

            return commandBuffer.toByteArray();
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        return null;
    }

    /**
     * Yields 1, 2, ... 99, then 0, then 1 again. After 99 the increment reaches 100 and is reset,
     * so the first packet gets 1 and the value always fits in one byte.
     */
    private static int nextSequence() {
        sequenceNumber++;
        if (sequenceNumber == 100) {
            sequenceNumber = 0;
        }

        return sequenceNumber;
    }

    private static byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }
    
    /**
     * Left-aligns and pads with spaces to 48 characters; longer names are not truncated. getBytes
     * uses the platform default charset, so non-ASCII names can change the byte count.
     */
    private static byte[] toPaddedBytes(String value)
    {
        return String.format("%1$-48s", value).getBytes();
    }
    
    /**
     * Needs exactly one decimal point: the integer part is zero-padded to 6 digits and the
     * fraction right-padded with zeros to 3, so "1.5" gives "000001500". No dot, two dots or a
     * trailing dot such as "5." returns null, and a non-numeric integer part throws
     * NumberFormatException to the caller. A fraction longer than 3 digits is kept whole, which
     * makes the field longer.
     */
    private static byte[] encodeWeight(String value)
    {
        String[] weightParts = value.split("\\.");
        if (weightParts.length == 2)
        {
            String stringValue = String.format("%1$6s", Integer.parseInt(weightParts[0])).replace(' ', '0');
            stringValue += String.format("%1$-3s", weightParts[1]).replace(' ', '0');

            ByteArrayOutputStream msgBuffer = new ByteArrayOutputStream();
            try {
                msgBuffer.write(stringValue.getBytes());
                return msgBuffer.toByteArray();
            } 
            catch (Exception e) {
                System.err.println(e.getMessage());
                return null;
            }
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Same scheme with an 8-digit integer part and a 3-digit fraction: "12.5" gives "00000012500".
     */
    private static byte[] encodeAmount(String value)
    {
        String[] amountParts = value.split("\\.");
        if (amountParts.length == 2)
        {
            String stringValue = String.format("%1$8s", Integer.parseInt(amountParts[0])).replace(' ', '0');
            stringValue += String.format("%1$-3s", amountParts[1]).replace(' ', '0');

            ByteArrayOutputStream msgBuffer = new ByteArrayOutputStream();
            try {
                msgBuffer.write(stringValue.getBytes());
                return msgBuffer.toByteArray();
            } 
            catch (Exception e) {
                System.err.println(e.getMessage());
                return null;
            }
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Same scheme with a 12-digit integer part and a 2-digit fraction. The integer part is parsed
     * as an int, so a value above Integer.MAX_VALUE throws NumberFormatException.
     */
    private static byte[] encodePrice(String price)
    {
        String[] slicedStr = price.split("\\.");
        if (slicedStr.length == 2)
        {
            String stringValue = String.format("%1$12s", Integer.parseInt(slicedStr[0])).replace(' ', '0');
            stringValue += String.format("%1$-2s", slicedStr[1]).replace(' ', '0');

            ByteArrayOutputStream msgBuffer = new ByteArrayOutputStream();
            try {
                msgBuffer.write(stringValue.getBytes());
                return msgBuffer.toByteArray();
            } 
            catch (Exception e) {
                System.err.println(e.getMessage());
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Adds the bytes as signed values, keeps the low 8 bits, reads them again as a signed byte and
     * subtracts from 255, giving 128 to 383. The caller's write keeps only the low 8 bits.
     * Example: a low byte of 0x10 gives 239 (0xEF), while 0xF0 reads as -16 and gives 271, written
     * as 0x0F.
     */
    public static int getChecksum(byte[] msg) {
        int sum = 0;
        for (byte b : msg) {
            sum += b;
        }
        return 255 - (byte) (sum & 0xff);
    }
}
