package com.bravatra.scale.aclas;

/**
 * The label scale a transfer goes to.
 */
public class PuDevice {

    private String ip;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
