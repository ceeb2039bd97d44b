// Stand-in for Minecraft's NoiseGeneratorSettings: one world type's shape, blocks, router and surface rules.
package net.minecraft.world.level.levelgen;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.util.CubicSpline;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;

import static net.minecraft.world.level.levelgen.DensityFunctions.*;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState f_64440_, BlockState f_64441_,
		NoiseRouter noiseRouter, SurfaceRules.RuleSource surfaceRule, List<Climate.ParameterPoint> spawnTarget, int f_64444_) {

	/** A small overworld: land, sea and caves from a handful of noises. */
	public static NoiseGeneratorSettings overworldLike() {
		DensityFunction zero = constant(0.0);
		DensityFunction shiftX = flatCache(cache2d(shiftA(noise("offset"))));
		DensityFunction shiftZ = flatCache(cache2d(shiftB(noise("offset"))));
		DensityFunction continents = flatCache(new ShiftedNoise(shiftX, zero, shiftZ, 0.004, 0.0, noise("continentalness")));
		DensityFunction erosion = flatCache(new ShiftedNoise(shiftX, zero, shiftZ, 0.006, 0.0, noise("erosion")));
		DensityFunction ridges = flatCache(new ShiftedNoise(shiftX, zero, shiftZ, 0.01, 0.0, noise("ridge")));
		DensityFunction temperature = new ShiftedNoise(shiftX, zero, shiftZ, 0.003, 0.0, noise("temperature"));
		DensityFunction vegetation = new ShiftedNoise(shiftX, zero, shiftZ, 0.003, 0.0, noise("vegetation"));

		CubicSpline<Spline.Point, Spline.Coordinate> hills = CubicSpline.Multipoint.m_216143_(coordinate(erosion),
				new float[] {-0.5F, 0.5F}, List.of(new CubicSpline.Constant<>(0.2F), new CubicSpline.Constant<>(0.08F)),
				new float[] {0.0F, 0.1F});
		CubicSpline<Spline.Point, Spline.Coordinate> offset = CubicSpline.Multipoint.m_216143_(coordinate(continents),
				new float[] {-1.0F, -0.3F, 0.0F, 0.5F, 1.0F},
				List.of(new CubicSpline.Constant<>(-0.3F), new CubicSpline.Constant<>(-0.12F), new CubicSpline.Constant<>(0.02F),
						hills, new CubicSpline.Constant<>(0.3F)),
				new float[] {0.0F, 0.2F, 0.3F, 0.0F, 0.0F});
		DensityFunction jagged = MulOrAdd.create(MulOrAdd.Type.MUL, new Noise(noise("jagged"), 0.05, 0.0), 0.05);
		DensityFunction depth = add(add(new YClampedGradient(-64, 192, 1.0, -1.0), flatCache(cache2d(new Spline(offset)))), jagged);
		DensityFunction base = new BlendedNoise(null, 0.02, 0.04);
		DensityFunction slopedCheese = new HolderHolder(new Holder.Direct<>(add(mul(constant(4.0), depth),
				MulOrAdd.create(MulOrAdd.Type.MUL, base, 0.5))));
		DensityFunction tunnels = MulOrAdd.create(MulOrAdd.Type.MUL, MulOrAdd.create(MulOrAdd.Type.ADD,
				weirdScaledSampler(add(new Noise(noise("cave_rarity"), 0.02, 0.02), base), noise("cave"), false), -0.05), 20.0);
		DensityFunction caves = new RangeChoice(new YClampedGradient(-64, 192, -64.0, 192.0), -58.0, 40.0, tunnels, constant(64.0));
		DensityFunction shaped = cacheOnce(clamp(min(slopedCheese, caves), -64.0, 64.0));
		DensityFunction finalDensity = Mapped.create(Mapped.Type.SQUEEZE,
				MulOrAdd.create(MulOrAdd.Type.MUL, interpolated(blendDensity(shaped)), 0.64));
		DensityFunction initialDensity = mul(constant(4.0), depth);

		// Unlike Minecraft's overworld router, this one leaves the barrier, fluid-level, lava and
		// ore-vein functions at constant zero, so none of those features can come from it.
		NoiseRouter router = new NoiseRouter(zero, zero, zero, zero, temperature, vegetation, continents, erosion,
				depth, ridges, initialDensity, finalDensity, zero, zero, zero);
		// The spawn target list is empty here; Minecraft's overworld settings list climate points
		// to look for a spawn.
		return new NoiseGeneratorSettings(new NoiseSettings(-64, 256, 1, 2), Blocks.STONE.m_49966_(),
				Blocks.WATER.m_49966_(), router, SurfaceRules.overworldLike(), List.of(), 63);
	}

	private static DensityFunction.NoiseHolder noise(String name) {
		return new DensityFunction.NoiseHolder(name, null);
	}

	private static Spline.Coordinate coordinate(DensityFunction function) {
		return new Spline.Coordinate(new Holder.Direct<>(function));
	}
}
