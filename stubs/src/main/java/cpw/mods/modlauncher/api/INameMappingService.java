// Stands in for ModLauncher's cpw.mods.modlauncher.api.INameMappingService: only the domain of a
// name (class, method or field) that ObfuscationReflectionHelper.remapName takes.
package cpw.mods.modlauncher.api;

/**
 * Only the Domain enum exists here; ModLauncher's interface also declares its naming methods.
 */
public interface INameMappingService {
	enum Domain { CLASS, METHOD, FIELD }
}
