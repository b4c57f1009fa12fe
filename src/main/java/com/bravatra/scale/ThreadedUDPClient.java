package com.bravatra.scale;

/**
 * UDP link to a scale; JPanelSyncScale only declares a field of it.
 */
public class ThreadedUDPClient {
}
