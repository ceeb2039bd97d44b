// Stand-in for Minecraft's ChunkPos: a 16x16 column position.
package net.minecraft.world.level;

public class ChunkPos {
	public final int f_45578_;
	public final int f_45579_;

	public ChunkPos(int x, int z) {
		this.f_45578_ = x;
		this.f_45579_ = z;
	}

	public int m_45604_() { return f_45578_ << 4; }

	public int m_45605_() { return f_45579_ << 4; }

	@Override
	public boolean equals(Object o) {
		return o instanceof ChunkPos p && p.f_45578_ == f_45578_ && p.f_45579_ == f_45579_;
	}

	/**
	 * A plainer hash than the game's ChunkPos, so hash order differs, while equality matches.
	 */
	@Override
	public int hashCode() { return f_45578_ * 1664525 + f_45579_; }

	@Override
	public String toString() { return "[" + f_45578_ + ", " + f_45579_ + "]"; }
}
