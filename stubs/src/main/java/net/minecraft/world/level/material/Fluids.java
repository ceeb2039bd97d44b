// Stand-in for Minecraft's Fluids: the fluid types.
package net.minecraft.world.level.material;

public final class Fluids {
	public static final Fluid EMPTY = new EmptyFluid();
	public static final FlowingFluid f_76193_ = new WaterFluid();
	public static final FlowingFluid f_76195_ = new LavaFluid();

	private Fluids() {
	}
}
