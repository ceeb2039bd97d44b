// Stand-in for Minecraft's Biome: only a name here, with the few biomes of the stand-in world as
// shared holders (the game keeps them in a registry).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public final class Biome {
	public static final Holder<Biome> OCEAN = new Holder.Direct<>(new Biome("ocean"));
	public static final Holder<Biome> BEACH = new Holder.Direct<>(new Biome("beach"));
	public static final Holder<Biome> PLAINS = new Holder.Direct<>(new Biome("plains"));
	public static final Holder<Biome> FOREST = new Holder.Direct<>(new Biome("forest"));
	public static final Holder<Biome> DESERT = new Holder.Direct<>(new Biome("desert"));
	public static final Holder<Biome> MOUNTAINS = new Holder.Direct<>(new Biome("mountains"));

	private final String name;

	private Biome(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
