/*
 * Holds the mod's single shared SLF4J logger, named FastChunkGen.
 */
package com.wellevo.fastchunkgen.base.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Log {
	public static final Logger MAIN = LoggerFactory.getLogger("FastChunkGen");

	private Log() {
	}
}
