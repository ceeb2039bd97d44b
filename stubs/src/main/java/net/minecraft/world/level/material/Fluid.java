// Stand-in for Minecraft's Fluid: a fluid type with its source and flowing states.
package net.minecraft.world.level.material;

public abstract class Fluid {
	private final FluidState source = new FluidState(this, true);
	private final FluidState flowing = new FluidState(this, false);

	public FluidState m_76145_() { return source; }

	public FluidState flowing() { return flowing; }
}
