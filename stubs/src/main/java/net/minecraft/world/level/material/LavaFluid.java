// Stand-in for Minecraft's LavaFluid.
package net.minecraft.world.level.material;

public class LavaFluid extends FlowingFluid {
}
