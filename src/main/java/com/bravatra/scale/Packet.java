package com.bravatra.scale;

/**
 * A packet received from a scale, as handed to PacketHandler.
 */
public class Packet {
}
