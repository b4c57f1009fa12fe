package com.peltalia.pos.forms;

import java.io.File;

/**
 * Read and write access to the application settings.
 */
public interface AppProperties {

    public String getProperty(String sKey);

    public void setProperty(String sKey, String sValue);

    public String getHost();

    public String getReceiptHost();

    public String getMachineName();

    public File getConfigFile();
}
