package com.codeminders.hidapi;

/**
 * State of one phone line of an AD102 caller-ID box. AD102 feeds it the line voltage samples,
 * the FSK caller-ID bytes and the DTMF digits the box reports, and runs the line-state timers on
 * its fields (all times in ms).
 */
public class AD800 {

    private static final String DTMF_CODES = "D1234567890*#ABC";

    public int m_State = 0;
    public int m_CheckVoltageTime = 0;
    public long m_RingDuration = 0;
    public long m_CallDuration = 0;

    public int m_VoltageIndex = 0;
    public int m_VoltageValue = 0;
    public int[] m_VoltageArray = new int[256];
    public int m_RingOn1 = 0;
    public int m_RingOn2 = 0;

    public boolean m_bCheckRingOn = false;
    public int m_CheckRingOnTime = 0;
    public boolean m_bCheckIdle = false;
    public int m_CheckIdleTime = 0;
    public boolean m_bCheckPowerOff = false;
    public int m_CheckPowerOffTime = 0;
    public boolean m_bCheckHookOff = false;
    public int m_CheckHookOffTime = 0;
    public boolean m_bInbound = false;
    public int m_RingCnt = 0;
    public int m_RingOffTime = 0;
    public int m_DtmfDetectTime = 0;

    /** FSK message being received: type, length, body, checksum; m_iCarry is the byte sum. */
    public int[] m_szFSKCIDData = new int[256];
    public int m_FSKCIDDataSize = 0;
    public int m_iCarry = 0;
    /** Digits of the last FSK caller number. */
    public int[] m_FskNum = new int[64];
    public int[] m_DtmfNum = new int[64];
    public int m_DtmfSize = 0;

    public String Dtmf = "";
    public String Dialed = "";
    public String CallerId = "";
    public String LineStatus = "";
    public String Version = "";
    public String Serial = "";
    public int LineVoltage = 0;

    public AD800(AD102 device) {
    }

    /** One sample: a signed line voltage in volts. */
    public void GetVoltage(int value) {
        int v = (short) value;
        m_VoltageArray[m_VoltageIndex % m_VoltageArray.length] = v;
        m_VoltageIndex++;
        m_VoltageValue += Math.abs(v);
    }

    /** FSK bytes (Bellcore SDMF 0x04 or MDMF 0x80 message); a complete valid message sets CallerId. */
    public void FskData(byte[] data, int pos, byte len) {
        for (int i = 0; i < len; i++) {
            int b = data[pos + i] & 0xFF;
            if (m_FSKCIDDataSize == 0 && b != 0x80 && b != 0x04) {
                continue; // seizure and mark bytes before the message type
            }
            if (m_FSKCIDDataSize == m_szFSKCIDData.length) {
                m_FSKCIDDataSize = 0;
                m_iCarry = 0;
                continue;
            }
            m_szFSKCIDData[m_FSKCIDDataSize++] = b;
            m_iCarry = (m_iCarry + b) & 0xFF;
            if (m_FSKCIDDataSize > 2 && m_FSKCIDDataSize == m_szFSKCIDData[1] + 3) {
                if (m_iCarry == 0) {
                    CallerId = fskNumber();
                }
                m_FSKCIDDataSize = 0;
                m_iCarry = 0;
            }
        }
    }

    private String fskNumber() {
        int end = m_szFSKCIDData[1] + 2;
        int from = 10, to = end; // SDMF: 8 date characters, then the number
        if (m_szFSKCIDData[0] == 0x80) {
            from = to = 0;
            for (int i = 2; i + 1 < end; i += 2 + m_szFSKCIDData[i + 1]) {
                if (m_szFSKCIDData[i] == 0x02 || (m_szFSKCIDData[i] == 0x04 && from == to)) {
                    from = i + 2; // number, else the reason it is absent
                    to = Math.min(from + m_szFSKCIDData[i + 1], end);
                }
            }
        }
        StringBuilder number = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (number.length() < m_FskNum.length) {
                m_FskNum[number.length()] = m_szFSKCIDData[i];
            }
            number.append((char) m_szFSKCIDData[i]);
        }
        return number.toString();
    }

    /** DTMF digits, as characters or as tone codes 0-15; on a line not in use they are the caller id. */
    public void DTMFData(byte[] data, int pos, byte len) {
        for (int i = 0; i < len; i++) {
            int b = data[pos + i] & 0xFF;
            char c = b >= 0x20 ? (char) b : DTMF_CODES.charAt(b & 0x0F);
            Dtmf += c;
            if (m_DtmfSize < m_DtmfNum.length) {
                m_DtmfNum[m_DtmfSize++] = b;
            }
            if (m_State != 3 && m_State != 6 && m_State != 7) {
                CallerId += c;
            }
        }
    }
}
