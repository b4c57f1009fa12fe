/*
 * Base type for objects that handle a received Packet through process.
 */
package com.bravatra.scale;

public abstract class PacketHandler {
       public abstract void process(Packet packet);
}
