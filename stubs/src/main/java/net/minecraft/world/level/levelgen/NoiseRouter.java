// Stand-in for Minecraft's NoiseRouter: the density functions a world's terrain and climate come from.
package net.minecraft.world.level.levelgen;

public record NoiseRouter(DensityFunction f_209378_, DensityFunction f_209379_, DensityFunction f_209380_,
		DensityFunction f_209381_, DensityFunction f_209384_, DensityFunction f_224392_, DensityFunction f_209386_,
		DensityFunction f_209387_, DensityFunction f_209388_, DensityFunction f_209389_, DensityFunction f_209390_,
		DensityFunction f_209391_, DensityFunction f_209392_, DensityFunction f_209393_, DensityFunction f_209394_) {

	/** Every function of the router mapped by the visitor. */
	public NoiseRouter m_224412_(DensityFunction.Visitor visitor) {
		return new NoiseRouter(f_209378_.m_207456_(visitor), f_209379_.m_207456_(visitor), f_209380_.m_207456_(visitor),
				f_209381_.m_207456_(visitor), f_209384_.m_207456_(visitor), f_224392_.m_207456_(visitor),
				f_209386_.m_207456_(visitor), f_209387_.m_207456_(visitor), f_209388_.m_207456_(visitor),
				f_209389_.m_207456_(visitor), f_209390_.m_207456_(visitor), f_209391_.m_207456_(visitor),
				f_209392_.m_207456_(visitor), f_209393_.m_207456_(visitor), f_209394_.m_207456_(visitor));
	}
}
