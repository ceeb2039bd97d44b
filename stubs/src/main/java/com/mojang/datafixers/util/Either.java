// Stand-in for DataFixerUpper's Either: a left or a right value, as a chunk step's result is.
package com.mojang.datafixers.util;

import java.util.Optional;

/**
 * Only a left value can be made or read in this stub; DataFixerUpper's Either also has a right
 * side.
 */
public final class Either<L, R> {
	private final Optional<L> left;

	private Either(Optional<L> left) {
		this.left = left;
	}

	public static <L, R> Either<L, R> left(L value) {
		return new Either<>(Optional.of(value));
	}

	public Optional<L> left() {
		return left;
	}
}
