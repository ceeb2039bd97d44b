// Stand-in for Minecraft's StructureTemplatePool: a named pool of elements, each listed as often
// as its weight (the same element object repeated).
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;

public class StructureTemplatePool {
	private final List<StructurePoolElement> templates;

	/**
	 * Unlike the game's pool, this one has no fallback pool for a jigsaw to try when no candidate
	 * fits.
	 */
	public StructureTemplatePool(List<StructurePoolElement> templates) {
		this.templates = List.copyOf(templates);
	}

	public List<StructurePoolElement> templates() {
		return templates;
	}

	public StructurePoolElement getRandomTemplate(RandomSource random) {
		return templates.get(random.m_188503_(templates.size()));
	}

	/** The weighted list shuffled: the candidates a jigsaw tries in order. */
	public List<StructurePoolElement> getShuffledTemplates(RandomSource random) {
		List<StructurePoolElement> shuffled = new ArrayList<>(templates);
		for (int i = shuffled.size() - 1; i > 0; i--) {
			shuffled.set(i, shuffled.set(random.m_188503_(i + 1), shuffled.get(i)));
		}
		return shuffled;
	}
}
