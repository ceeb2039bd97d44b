// Stand-in for Minecraft's IdMapper: numbers values in the order they are added.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class IdMapper<T> {
	private final List<T> byId = new ArrayList<>();
	private final Map<T, Integer> ids = new IdentityHashMap<>();

	public synchronized void add(T value) {
		ids.put(value, byId.size());
		byId.add(value);
	}

	public synchronized int getId(T value) { return ids.getOrDefault(value, -1); }

	public synchronized int size() { return byId.size(); }
}
