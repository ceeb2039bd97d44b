package com.wellevo.fastchunkgen.opts.chunkio.common;

import com.wellevo.fastchunkgen.base.common.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;

/**
 * Writes a chunk section's block-states tag straight from the paletted container, bypassing vanilla's PalettedContainer codec.
 *
 * Palette entries are numbered in order of first occurrence in the section. {@link #shouldCompare} and {@link #switchOff} let callers check the result against the vanilla codec and fall back to it for the rest of the run on a mismatch.
 *
 * Falls back to vanilla (returns null) whenever a container is not the stock implementation or holds an id outside its palette.
 */
public final class DirectBlockStates {

	/**
	 * There is one buffer per thread because encode rewrites it in place. Concurrent saves must
	 * not share it. It holds one id per section entry.
	 */
	private static final ThreadLocal<int[]> IDS = ThreadLocal.withInitial(() -> new int[PalettedContainer.Strategy.f_188137_.m_188144_()]);

	// Cached, immutable state tags, shared across threads.
	private static final Map<BlockState, CompoundTag> STATE_TAGS = new ConcurrentHashMap<>();

	/**
	 * This counts calls to shouldCompare, not encodes.
	 */
	private static final AtomicLong ENCODED = new AtomicLong();

	/**
	 * It is volatile so that a switch-off on one thread is seen by encodes on every other thread.
	 */
	private static volatile boolean off;

	private DirectBlockStates() {
	}

	/**
	 * Whether this section should be compared against the vanilla codec: the first 200 encodes, then every 1024th.
	 */
	public static boolean shouldCompare() {
		long n = ENCODED.incrementAndGet();
		// Calls 1 through 200 compare, then only 1024, 2048, 3072 and so on, since the mask keeps
		// multiples of 1024.
		return n <= 200 || (n & 1023) == 0;
	}

	/**
	 * Stop using the direct encoding for the rest of the run.
	 */
	public static void switchOff() {
		if (!off) {
			off = true;
			Log.MAIN.error("Direct block state encoding switched off for this run: a section's encoded block palette differed from the vanilla codec's");
		}
	}

	private static CompoundTag stateTag(BlockState state) {
		CompoundTag t = STATE_TAGS.get(state);
		if (t != null) return t;

		CompoundTag made = frozen(NbtUtils.m_129202_(state));
		// If two threads build the same tag, both return the first one stored, so every caller
		// shares a single instance.
		CompoundTag raced = STATE_TAGS.putIfAbsent(state, made);
		return raced != null ? raced : made;
	}

	/**
	 * Cached tags are shared by every chunk written, so they are copied into unmodifiable maps.
	 * Only nested compound tags are frozen. Other values, lists included, are stored as they are.
	 */
	private static CompoundTag frozen(CompoundTag tag) {
		Map<String, Tag> entries = new HashMap<>();
		for (String key : tag.m_128431_()) {
			Tag value = tag.m_128423_(key);
			entries.put(key, value instanceof CompoundTag sub ? frozen(sub) : value);
		}

		return new CompoundTag(Collections.unmodifiableMap(entries));
	}

	/**
	 * Compares two encoded block-state tags by the palette entry at each position rather than by their exact contents.
	 */
	public static boolean sameBlocks(CompoundTag a, CompoundTag b) {
		// Two tags whose palettes differ only in order still match below, because each position's
		// entry is compared.
		if (a.equals(b)) return true;

		ListTag pa = a.m_128437_("palette", 10);
		ListTag pb = b.m_128437_("palette", 10);

		for (int i = 0; i < PalettedContainer.Strategy.f_188137_.m_188144_(); i++) {
			if (!pa.get(id(a, pa.size(), i)).equals(pb.get(id(b, pb.size(), i)))) {
				return false;
			}
		}

		return true;
	}

	private static int id(CompoundTag tag, int paletteSize, int i) {
		int bits = PalettedContainer.Strategy.f_188137_.m_188151_(Block.f_49791_, paletteSize);
		// When the strategy gives 0 bits there is no data array, and every position reads id 0.
		if (bits == 0) return 0;

		return new SimpleBitStorage(bits, PalettedContainer.Strategy.f_188137_.m_188144_(), tag.m_128467_("data")).m_13514_(i);
	}

	/**
	 * Returns the tag to write in place of the vanilla encode result, or null if the vanilla codec should run.
	 */
	public static CompoundTag encode(PalettedContainer<BlockState> container) {
		// Subclasses and other implementations are left to the vanilla codec.
		if (off || container.getClass() != PalettedContainer.class) return null;

		int size = PalettedContainer.Strategy.f_188137_.m_188144_();
		int[] ids = IDS.get();
		List<BlockState> states = new ArrayList<>();

		// Hold the container's lock while reading its palette and storage.
		container.m_63084_();

		try {
			PalettedContainer.Data<BlockState> data = container.f_188032_;
			Palette<BlockState> palette = data.f_188102_();

			data.f_188101_().m_197970_(ids);

			// Maps old palette ids to new ones, so each palette entry is resolved once.
			int[] remap = new int[palette.m_62680_()];
			// The value -1 marks an old id that has not been resolved yet.
			Arrays.fill(remap, -1);

			// Two old ids holding the same state instance are merged into one new id.
			Map<BlockState, Integer> seen = new IdentityHashMap<>();
			int newId = -1;
			int lastOld = -1;

			for (int i = 0; i < size; i++) {
				int old = ids[i];

				// A run of equal ids reuses the previous result without any lookup.
				if (old != lastOld) {
					lastOld = old;

					// An id outside the palette: leave the section to the vanilla codec.
					if (old < 0 || old >= remap.length) return null;

					newId = remap[old];

					if (newId < 0) {
						BlockState state = palette.m_5795_(old);

						Integer prev = seen.get(state);
						if (prev == null) {
							newId = states.size();
							states.add(state);
							seen.put(state, newId);
						} else {
							newId = prev;
						}

						remap[old] = newId;
					}
				}

				ids[i] = newId;
			}
		} finally {
			// The palette tags are built after unlocking, since they only touch the cache.
			container.m_63120_();
		}

		ListTag palette = new ListTag();
		for (BlockState s : states) palette.add(stateTag(s));

		CompoundTag out = new CompoundTag();
		out.m_128365_("palette", palette);

		// With 0 bits the data array is omitted, matching how id() reads such a tag.
		int bits = PalettedContainer.Strategy.f_188137_.m_188151_(Block.f_49791_, states.size());
		if (bits != 0) {
			out.m_128388_("data", new SimpleBitStorage(bits, size, ids).m_13513_());
		}

		return out;
	}
}
