// Stand-in for DataFixerUpper's DynamicOps: builds the values of one format (NBT here) for codecs.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
	T createString(String value);

	/**
	 * Lists come as a List and map keys as String here, while DataFixerUpper's ops take a Stream
	 * and keys of type T.
	 */
	T createLongArray(long[] values);

	T createList(List<T> values);

	T createMap(Map<String, T> entries);
}
