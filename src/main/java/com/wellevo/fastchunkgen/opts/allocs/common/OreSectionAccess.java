/*
 * Caches LevelChunkSection objects by section key, so repeated reads in one section skip the chunk
 * lookup, and hands out reusable double buffers. open binds the thread's cached instance to a
 * level, or a fresh instance if that one is already open. getSection fills the cache and calls
 * m_62981_ once on each newly found section, and close undoes this. Pairing every open with close,
 * as try-with-resources does, lets the thread-local instance be reused.
 */
package com.wellevo.fastchunkgen.opts.allocs.common;

import java.util.Arrays;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

// Per-thread cache of chunk sections acquired while placing blocks; an instance is not thread safe.
// close() releases every acquired section.
public final class OreSectionAccess implements Function< BlockPos, BlockState >, AutoCloseable {

	private static final ThreadLocal< OreSectionAccess > LOCAL = ThreadLocal.withInitial( OreSectionAccess::new );

	private LevelAccessor level;
	/**
	 * keys and sections are parallel arrays whose first count slots hold each key acquired since
	 * open, with its section at the same index.
	 */
	private long[] keys = new long[ 16 ];
	private LevelChunkSection[] sections = new LevelChunkSection[ 16 ];
	private int count;
	@Nullable
	private LevelChunkSection last;
	private long lastKey;
	private double[] blobs = new double[ 64 ];
	private double[] depths = new double[ 32 ];
	/**
	 * True between open and close, which lets open detect nested use on one thread.
	 */
	private boolean open;

	private OreSectionAccess() {
	}

	public static OreSectionAccess open( LevelAccessor level ) {
		OreSectionAccess access = LOCAL.get();
		// A nested open gets an instance not stored in LOCAL, so the outer caller's cache stays
		// intact.
		if ( access.open ) {
			access = new OreSectionAccess();
		}
		access.level = level;
		access.open = true;
		return access;
	}

	public double[] blobs( int length ) {
		if ( this.blobs.length < length ) {
			this.blobs = new double[ length ];
		}
		return this.blobs;
	}

	public double[] depths( int length ) {
		if ( this.depths.length < length ) {
			// Unlike blobs, depths grows to twice the request, so asking for 40 when 32 are held
			// allocates 80, and old contents are never cleared.
			this.depths = new double[ length * 2 ];
		}
		return this.depths;
	}

	@Nullable
	public LevelChunkSection getSection( BlockPos pos ) {
		int index = this.level.m_151564_( pos.m_123342_() );
		// Positions whose m_151564_ index falls outside 0 up to m_151559_ have no section and
		// yield null.
		if ( index < 0 || index >= this.level.m_151559_() ) {
			return null;
		}
		long key = SectionPos.m_175568_( pos );
		if ( this.last == null || this.lastKey != key ) {
			LevelChunkSection found = null;
			// A hit skips the insert below, so no key is stored twice.
			for ( int i = 0; i < this.count; i++ ) {
				if ( this.keys[ i ] == key ) {
					found = this.sections[ i ];
					break;
				}
			}
			if ( found == null ) {
				ChunkAccess chunk = this.level.m_6325_(
						SectionPos.m_123171_( pos.m_123341_() ),
						SectionPos.m_123171_( pos.m_123343_() ) );
				found = chunk.m_183278_( index );
				found.m_62981_();
				// Full arrays double, from 16 to 32 to 64, keeping keys and sections the same
				// length.
				if ( this.count == this.keys.length ) {
					this.keys = Arrays.copyOf( this.keys, this.count * 2 );
					this.sections = Arrays.copyOf( this.sections, this.count * 2 );
				}
				this.keys[ this.count ] = key;
				this.sections[ this.count ] = found;
				this.count++;
			}
			this.last = found;
			this.lastKey = key;
		}
		return this.last;
	}

	@Override
	public BlockState apply( BlockPos pos ) {
		LevelChunkSection section = this.getSection( pos );
		if ( section == null ) {
			// Heights with no section read as the default state of Blocks.f_50016_ rather than
			// null.
			return Blocks.f_50016_.m_49966_();
		}
		return section.m_62982_(
				SectionPos.m_123207_( pos.m_123341_() ),
				SectionPos.m_123207_( pos.m_123342_() ),
				SectionPos.m_123207_( pos.m_123343_() ) );
	}

	@Override
	public void close() {
		// The finally block clears the cache and the open flag even if a call here throws, so the
		// next open on this thread starts empty.
		try {
			for ( int i = 0; i < this.count; i++ ) {
				this.sections[ i ].m_63006_();
			}
		} finally {
			Arrays.fill( this.sections, 0, this.count, null );
			this.count = 0;
			this.last = null;
			this.level = null;
			this.open = false;
		}
	}
}
