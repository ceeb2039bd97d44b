// Stand-in for Minecraft's IdMapper: numbers values in the order they are added.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

public class IdMapper<T> {
	private final List<T> byId = new ArrayList<>();

	/**
	 * Only the list by id is kept; the game's IdMapper also maps each value back to its id.
	 */
	public synchronized void add(T value) {
		byId.add(value);
	}
}
