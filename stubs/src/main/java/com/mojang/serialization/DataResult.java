// Stand-in for DataFixerUpper's DataResult: a value, or an error message in its place.
package com.mojang.serialization;

import java.util.Optional;

/**
 * A result here is either a value or an error, never both; DataFixerUpper's DataResult can also
 * carry a partial value with its error.
 */
public final class DataResult<R> {
	private final R value;
	private final String error;

	private DataResult(R value, String error) {
		this.value = value;
		this.error = error;
	}

	public static <R> DataResult<R> success(R value) {
		return new DataResult<>(value, null);
	}

	public static <R> DataResult<R> error(String message) {
		return new DataResult<>(null, message);
	}

	public Optional<R> result() {
		return error == null ? Optional.of(value) : Optional.empty();
	}

	@Override
	public String toString() {
		return error == null ? "DataResult[" + value + "]" : "DataResult.Error[" + error + "]";
	}
}
