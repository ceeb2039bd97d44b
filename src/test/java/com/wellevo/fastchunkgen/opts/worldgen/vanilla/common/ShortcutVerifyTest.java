/*
 * Reruns Example in a new JVM with this JVM's agent and the fastchunkgen.verifyShortcuts property,
 * seed 1 and chunks (0, 2) and (-2, 2). Every total line must report zero mismatches, no line may
 * say MISMATCH or switched off, and exactly the five named shortcuts must have been checked.
 */
package com.wellevo.fastchunkgen.opts.worldgen.vanilla.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ShortcutVerifyTest {
	@Test
	void selfCheckModeRecordsEveryShortcutThatRan() throws Exception {
		// The test fails unless this JVM was started with a -javaagent option.
		String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
				.filter(option -> option.startsWith("-javaagent:")).findFirst().orElseThrow();
		List<String> output = CellBoundsTest.run(List.of(agent, "-Dfastchunkgen.verifyShortcuts=true"), "1", "0,2", "-2,2");
		// A line such as "[column noise] checked=12 mismatches=0" gives "column noise" as group 1
		// and "0" as group 2.
		Pattern total = Pattern.compile("\\[([a-z ]+)] checked=\\d+ mismatches=(\\d+)");
		Set<String> checked = new TreeSet<>();
		for (String line : output) {
			assertTrue(!line.contains("MISMATCH") && !line.contains("switched off"), line);
			Matcher matcher = total.matcher(line);
			if (matcher.find()) {
				checked.add(matcher.group(1));
				assertEquals("0", matcher.group(2), line);
			}
		}
		// Set equality ignores order and would fail if a shortcut never ran or an unexpected one
		// did.
		assertEquals(Set.of("column climate", "column noise", "direct block states", "flat climate", "surface rule fold"), checked);
	}
}
