// Stand-in for Minecraft's FlowingFluid: a fluid that spreads from its source blocks.
package net.minecraft.world.level.material;

public abstract class FlowingFluid extends Fluid {
}
