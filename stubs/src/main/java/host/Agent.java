// Stands in for the part of Forge's launcher that loads a mod: as a java agent it boots Mixin with
// the host's service, adds the mixin configs that mod jars name in their manifest (MixinConfigs),
// applies them to the stand-in game's classes (net.minecraft) as they load, and constructs each
// mod's @Mod class. A mixin that fails to apply stops the start with Mixin's error.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Agent {
	private static final String MOD_ANNOTATION = "Lnet/minecraftforge/fml/common/Mod;";
	private static final List<String> CONFIGS = new ArrayList<>();
	private static final List<Object> MODS = new ArrayList<>();

	private Agent() {
	}

	public static void premain(String args, Instrumentation instrumentation) throws Exception {
		System.setProperty("mixin.service", HostMixinService.class.getName());
		// Mixin logs through java.util.logging to stderr, one line a message
		if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
			System.setProperty("java.util.logging.SimpleFormatter.format", "[mixin %4$s] %5$s%6$s%n");
		}
		MixinBootstrap.init();
		for (String config : readMixinConfigs()) {
			Mixins.addConfiguration(config);
			CONFIGS.add(config);
		}
		Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
		gotoPhase.setAccessible(true);
		gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
		gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
		// world generation runs on the server
		MixinEnvironment.getCurrentEnvironment().setSide(MixinEnvironment.Side.SERVER);

		IMixinTransformer transformer = HostMixinService.transformerFactory.createTransformer();
		// the JVM's own stderr: a test runner may replace System.err later
		PrintStream err = System.err;
		instrumentation.addTransformer(new ClassFileTransformer() {
			@Override
			public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
				// Only classes under net/minecraft/ go through Mixin here, and redefined classes
				// are skipped; Forge's launcher also applies mixins to mod classes.
				if (name == null || redefined != null || !name.startsWith("net/minecraft/")) {
					return null;
				}
				String className = name.replace('/', '.');
				try {
					return transformer.transformClassBytes(className, className, bytes);
				} catch (Throwable t) {
					// the JVM would drop the error and load the class untransformed
					err.println("Mixin failed on " + className + "; the game cannot start:");
					t.printStackTrace(err);
					err.flush();
					Runtime.getRuntime().halt(1);
					return null;
				}
			}
		});

		// Forge's launcher selects and prepares the configs as the game's first classes load: do it
		// now, on an empty class, so that a config that cannot be prepared stops the start here and
		// an audit finds every target
		ClassNode start = new ClassNode();
		start.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, "host/Start", null, "java/lang/Object", null);
		transformer.transformClass(MixinEnvironment.getCurrentEnvironment(), "host.Start", start);

		constructMods();
	}

	/** The mixin configs the host added. */
	public static List<String> mixinConfigs() {
		return Collections.unmodifiableList(CONFIGS);
	}

	/** The constructed @Mod instances. */
	public static List<Object> mods() {
		return Collections.unmodifiableList(MODS);
	}

	private static Set<String> readMixinConfigs() throws IOException {
		Set<String> configs = new LinkedHashSet<>();
		for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/MANIFEST.MF"))) {
			try (InputStream in = url.openStream()) {
				String value = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
				if (value == null) {
					continue;
				}
				for (String config : value.split(",")) {
					if (!config.isBlank()) {
						configs.add(config.strip());
					}
				}
			}
		}
		return configs;
	}

	private static void constructMods() throws Exception {
		for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/mods.toml"))) {
			Set<String> modIds = new LinkedHashSet<>();
			String section = "";
			try (InputStream in = url.openStream()) {
				// mods.toml is read line by line here, taking any modId line under a [[mods]]
				// header, where Forge parses the file as TOML.
				for (String line : new String(in.readAllBytes()).split("\n")) {
					line = line.strip();
					if (line.startsWith("[")) {
						section = line;
					} else if (section.equals("[[mods]]") && line.startsWith("modId")) {
						modIds.add(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
					}
				}
			}
			Path root = url.getProtocol().equals("jar")
					? FileSystems.newFileSystem(url.toURI(), Map.of()).getPath("/")
					: Path.of(url.toURI()).getParent().getParent();
			try (Stream<Path> files = Files.walk(root)) {
				for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
					String modClass = modClass(Files.readAllBytes(file), modIds);
					if (modClass != null) {
						MODS.add(Class.forName(modClass, true, ClassLoader.getSystemClassLoader())
								.getDeclaredConstructor().newInstance());
					}
				}
			}
		}
	}

	/** The class's name if it is annotated @Mod with one of the mod ids, else null. */
	private static String modClass(byte[] bytes, Set<String> modIds) {
		ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
		if (node.visibleAnnotations != null) {
			for (AnnotationNode annotation : node.visibleAnnotations) {
				if (annotation.desc.equals(MOD_ANNOTATION) && annotation.values != null
						&& modIds.contains(annotation.values.get(1))) {
					return node.name.replace('/', '.');
				}
			}
		}
		return null;
	}
}
