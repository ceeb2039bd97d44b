// Stand-in for Minecraft's PalettedContainer: a section's 16x16x16 values stored as palette ids in
// a bit storage that widens as the palette grows, with a lock taken around whole reads, and the
// codec that saves it as a palette of the used entries plus the packed ids.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.core.IdMapper;
import net.minecraft.util.SimpleBitStorage;

public class PalettedContainer<T> {
	private final IdMapper<T> registry;
	private final ReentrantLock lock = new ReentrantLock();

	/** The storage and palette; replaced as a whole when the storage widens. */
	public volatile Data<T> f_188032_;

	public PalettedContainer(IdMapper<T> registry, T initial) {
		this.registry = registry;
		int size = Strategy.f_188137_.m_188144_();
		// Starts at 4 bits, where Minecraft starts a one-value container with a zero-bit storage.
		this.f_188032_ = new Data<>(new SimpleBitStorage(bitsFor(1), size, new int[size]), new Palette<>(initial));
	}

	/** Takes the container's lock. */
	public void m_63084_() {
		// Waits for the lock, where Minecraft's container treats access from a second thread as an
		// error.
		lock.lock();
	}

	/** Gives the container's lock back. */
	public void m_63120_() {
		lock.unlock();
	}

	public T get(int x, int y, int z) {
		Data<T> data = f_188032_;
		return data.f_188102_().m_5795_(data.f_188101_().m_13514_(index(x, y, z)));
	}

	/** Stores value, returning the value it replaced; takes no lock. */
	public T getAndSet(int x, int y, int z, T value) {
		Data<T> data = f_188032_;
		// Minecraft's getAndSet takes the lock itself; this behaves like its getAndSetUnchecked.
		int id = data.f_188102_().idFor(value);
		if (bitsFor(id + 1) > data.f_188101_().bits()) data = widen(data, bitsFor(id + 1));
		int index = index(x, y, z);
		T old = data.f_188102_().m_5795_(data.f_188101_().m_13514_(index));
		data.f_188101_().set(index, id);
		return old;
	}

	private Data<T> widen(Data<T> data, int bits) {
		int[] ids = new int[Strategy.f_188137_.m_188144_()];
		data.f_188101_().m_197970_(ids);
		Data<T> wider = new Data<>(new SimpleBitStorage(bits, ids.length, ids), data.f_188102_());
		f_188032_ = wider;
		return wider;
	}

	/** Storage width for a palette of size entries: as the codec's, but never under 4 bits. */
	private int bitsFor(int size) {
		// Ids stay palette indexes at every width, where Minecraft switches to registry ids past 8
		// bits.
		return Math.max(4, Strategy.f_188137_.m_188151_(registry, size));
	}

	private static int index(int x, int y, int z) {
		return (y & 15) << 8 | (z & 15) << 4 | x & 15;
	}

	/**
	 * The codec: the palette entries the storage uses, in palette order, each written by
	 * elementCodec, and the ids renumbered to them, packed at the strategy's width ("data" is left
	 * out at 0 bits). A stored id outside the palette is an error.
	 */
	public static <T> Codec<PalettedContainer<T>> codec(IdMapper<T> registry, Codec<T> elementCodec) {
		return new Codec<>() {
			@Override
			public <O> DataResult<O> encodeStart(DynamicOps<O> ops, PalettedContainer<T> container) {
				int size = Strategy.f_188137_.m_188144_();
				int[] ids = new int[size];
				Data<T> data;
				container.m_63084_();
				try {
					data = container.f_188032_;
					data.f_188101_().m_197970_(ids);
				} finally {
					container.m_63120_();
				}

				Palette<T> palette = data.f_188102_();
				int[] remap = new int[palette.m_62680_()];
				for (int id : ids) {
					if (id < 0 || id >= remap.length) return DataResult.error("Id " + id + " outside a palette of " + remap.length);
					remap[id] = 1;
				}

				List<O> entries = new ArrayList<>();
				// Keeps palette order, where Minecraft numbers entries by first appearance in
				// storage, index 0 first, so the saved palette and ids can differ.
				for (int id = 0; id < remap.length; id++) {
					if (remap[id] == 0) continue;
					remap[id] = entries.size();
					entries.add(elementCodec.encodeStart(ops, palette.m_5795_(id)).result().orElseThrow());
				}
				for (int i = 0; i < size; i++) ids[i] = remap[ids[i]];

				Map<String, O> out = new LinkedHashMap<>();
				out.put("palette", ops.createList(entries));
				int bits = Strategy.f_188137_.m_188151_(registry, entries.size());
				if (bits != 0) out.put("data", ops.createLongArray(new SimpleBitStorage(bits, size, ids).m_13513_()));
				return DataResult.success(ops.createMap(out));
			}
		};
	}

	/** The storage holding palette ids, and the palette. */
	public record Data<T>(SimpleBitStorage f_188101_, Palette<T> f_188102_) {
	}

	/** How many values a container holds and how wide its saved ids are. */
	public static final class Strategy {
		/** Block states of a section: 16x16x16. */
		public static final Strategy f_188137_ = new Strategy(4);

		private final int sizeBits;

		private Strategy(int sizeBits) {
			this.sizeBits = sizeBits;
		}

		/** The number of values. */
		public int m_188144_() {
			return 1 << sizeBits * 3;
		}

		/**
		 * Bits per saved id for a palette of paletteSize entries of registry: 0 for a single
		 * entry, else enough for the palette and at least 4.
		 */
		public <A> int m_188151_(IdMapper<A> registry, int paletteSize) {
			return paletteSize <= 1 ? 0 : Math.max(4, ceilLog2(paletteSize));
		}

		private static int ceilLog2(int n) {
			return 32 - Integer.numberOfLeadingZeros(n - 1);
		}
	}
}
