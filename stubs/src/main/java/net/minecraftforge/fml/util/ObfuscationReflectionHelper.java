// Stands in for Forge's net.minecraftforge.fml.util.ObfuscationReflectionHelper. The stand-in game
// already carries Forge's runtime (SRG) names, so a name maps to itself.
package net.minecraftforge.fml.util;

import cpw.mods.modlauncher.api.INameMappingService;

import java.lang.reflect.Field;

public final class ObfuscationReflectionHelper {
	private ObfuscationReflectionHelper() {
	}

	public static String remapName(INameMappingService.Domain domain, String name) {
		return name;
	}

	public static Field findField(Class<?> clazz, String fieldName) {
		// Forge checks for a null class or name first, while here either fails inside the try,
		// wrapped in UnableToFindFieldException.
		try {
			Field field = clazz.getDeclaredField(remapName(INameMappingService.Domain.FIELD, fieldName));
			field.setAccessible(true);
			return field;
		} catch (Exception e) {
			throw new UnableToFindFieldException(e);
		}
	}

	public static class UnableToFindFieldException extends RuntimeException {
		public UnableToFindFieldException(Exception e) {
			super(e);
		}
	}
}
