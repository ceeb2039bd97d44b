/*
 * Runs inside a host started by Agent, which constructs the mod and applies its mixin configs. The
 * test checks that exactly one mod instance exists and that six configs are named. It then audits
 * the environment so every target class loads, reads each config's JSON, and collects any mixin
 * that Mixins reports nothing for.
 */
package com.wellevo.fastchunkgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Agent;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * The mod starts in the host: its @Mod class is constructed and every mixin of every config
 * named in the manifest applies. A mixin that fails stops the JVM with Mixin's error; the audit
 * loads every target, and a mixin whose target never came is left unapplied.
 */
class StartTest {
	@Test
	void everyMixinOfEveryConfigApplies() throws Exception {
		// The host must have constructed exactly one mod, and it must be this mod class.
		assertEquals(1, Agent.mods().size());
		assertInstanceOf(FastChunkGen.class, Agent.mods().get(0));
		// A config added or removed must change this count.
		assertEquals(6, Agent.mixinConfigs().size());

		// Audit loads every mixin target, so mixins on classes the test never touches are applied
		// before the check below.
		MixinEnvironment.getCurrentEnvironment().audit();

		List<String> unapplied = new ArrayList<>();
		for (String config : Agent.mixinConfigs()) {
			// A config name missing from the classpath gives a null stream, and the reader's
			// constructor then throws, failing the test.
			try (Reader in = new InputStreamReader(ClassLoader.getSystemResourceAsStream(config), StandardCharsets.UTF_8)) {
				JsonObject json = new JsonParser().parse(in).getAsJsonObject();
				String pkg = json.get("package").getAsString();
				// Only the "mixins" array of each config is checked; names in any other array are
				// not.
				for (JsonElement mixin : json.getAsJsonArray("mixins")) {
					String name = pkg + "." + mixin.getAsString();
					if (Mixins.getMixinsForClass(name).isEmpty()) {
						unapplied.add(name);
					}
				}
			}
		}
		// Comparing with an empty list makes a failure name every unapplied mixin at once.
		assertEquals(List.of(), unapplied);
	}
}
