/*
 * Contract for a card reader fed one character at a time: appendChar collects the input,
 * isComplete reports a full read, and the getters return the parsed fields.
 */
package com.peltalia.pos.payment;

public interface MagCardReader {
    
    public String getReaderName();
    
    public void reset();    
    public void appendChar(char ch);
    public boolean isComplete();
    
    public String getHolderName();
    public String getCardNumber();
    public String getExpirationDate();
    public String getTrack1();
    public String getTrack2();
    public String getTrack3();
}
