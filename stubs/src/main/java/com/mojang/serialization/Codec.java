// Stand-in for DataFixerUpper's Codec: only the encoding half, writing a value through a DynamicOps.
package com.mojang.serialization;

/**
 * Only encoding is declared here; DataFixerUpper's Codec also decodes.
 */
public interface Codec<A> {
	<T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
