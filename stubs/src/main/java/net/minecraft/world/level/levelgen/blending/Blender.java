// Stand-in for Minecraft's Blender: blends new terrain into old chunks; only the empty blender exists here.
package net.minecraft.world.level.levelgen.blending;

import net.minecraft.world.level.levelgen.DensityFunction;

public class Blender {
	private static final Blender EMPTY = new Blender();

	protected Blender() {
	}

	public static Blender m_190153_() { return EMPTY; }

	/**
	 * Every blender here returns the density unchanged; in Minecraft only the empty one does.
	 */
	public double blendDensity(DensityFunction.FunctionContext context, double density) { return density; }
}
