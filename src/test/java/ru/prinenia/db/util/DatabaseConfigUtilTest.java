/*
 * Runs DatabaseConfigUtil's main in a separate JVM whose working directory is a temp folder with
 * an empty res/raw. It then compares the file main writes there with
 * src/main/res/raw/ormlite_config.txt. That path is relative, so the test must run from the
 * project root.
 */
package ru.prinenia.db.util;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/** Job 18: main, run from a folder that holds res/raw (as README runs it from src/main), writes the shipped config. */
public class DatabaseConfigUtilTest {
	private static String withoutDate(Path file) throws Exception {
		// Removes only the first "# generated on" line, so only that timestamp may differ between
		// the two files.
		return new String(Files.readAllBytes(file), "UTF-8").replaceFirst("# generated on [^\\n]*", "");
	}

	@Test
	public void mainWritesTheShippedConfig() throws Exception {
		final Path dir = Files.createTempDirectory("ormlite");
		Files.createDirectories(dir.resolve("res/raw"));
		// Uses the running JDK's java and class path, so main finds the compiled classes;
		// inheritIO shows its output.
		final Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), DatabaseConfigUtil.class.getName()).directory(dir.toFile()).inheritIO().start();
		assertEquals(0, p.waitFor());
		assertEquals(withoutDate(Paths.get("src/main/res/raw/ormlite_config.txt")), withoutDate(dir.resolve("res/raw/ormlite_config.txt")));
	}
}
