// Stand-in for Minecraft's Packet (not served here): something sent over a connection.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
