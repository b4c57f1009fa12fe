/*
 * Holds a line number, status code and value as public integers set on construction.
 */
package com.codeminders.hidapi;

public class LineMessage {

    public int iLine;
    public int iStatus;
    public int iValue;

    public LineMessage(int line, int status, int msg) {
        iLine = line;
        iStatus = status;
        iValue = msg;
    }
}
