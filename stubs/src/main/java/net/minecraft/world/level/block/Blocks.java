// Stand-in for Minecraft's Blocks: the few block types the stand-in world is made of.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.Fluids;

public final class Blocks {
	public static final Block f_50016_ = new AirBlock("air");
	public static final Block f_50626_ = new AirBlock("void_air");
	public static final Block STONE = new Block("stone");
	public static final Block DEEPSLATE = new Block("deepslate");
	public static final Block DIRT = new Block("dirt");
	public static final Block GRASS_BLOCK = new GrassBlock("grass_block");
	public static final Block SAND = new Block("sand");
	public static final Block GRAVEL = new Block("gravel");
	public static final Block BEDROCK = new Block("bedrock");
	public static final Block ORE = new Block("ore");
	public static final Block WATER = new LiquidBlock("water", Fluids.f_76193_.m_76145_());
	public static final Block f_49991_ = new LiquidBlock("lava", Fluids.f_76195_.m_76145_());
	/**
	 * The game has no separate flowing-water block; there, flowing water is a fluid state held
	 * within the water block.
	 */
	public static final Block FLOWING_WATER = new LiquidBlock("flowing_water", Fluids.f_76193_.flowing());

	private Blocks() {
	}
}
