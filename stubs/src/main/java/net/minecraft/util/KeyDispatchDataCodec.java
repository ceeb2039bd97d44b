// Stand-in for Minecraft's KeyDispatchDataCodec: names the codec of a density function type.
package net.minecraft.util;

/**
 * Holds only a name; the game's KeyDispatchDataCodec record wraps a Codec instead.
 */
public record KeyDispatchDataCodec<A>(String name) {
}
