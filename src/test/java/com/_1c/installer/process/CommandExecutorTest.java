/*
 * Tests CommandExecutor by running real POSIX commands (sh, printenv, pwd, true, false) and
 * checking the captured stdout, stderr and exit code, the environment and working directory given
 * to the child, and the exceptions for bad arguments, failed starts and non-zero exits. Each test
 * builds its own executor. The charset test changes JVM-wide system properties and restores them
 * in a finally block.
 */
package com._1c.installer.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandExecutorTest {
	/**
	 * The shell commands end lines with "\n", so these expectations hold where that is the
	 * platform separator.
	 */
	private static final String NL = System.lineSeparator();

	@Test
	void runsCommandAndKeepsOutputAndCode(@TempDir Path directory) throws Exception {
		final CommandExecutor success = new CommandExecutor("sh", "-c", "echo out; echo err >&2");
		assertTrue(success.exec());
		assertEquals("out" + NL, success.getOut());
		assertEquals("err" + NL, success.getErr());
		assertEquals(0, success.getCode());

		// A non-zero exit makes exec() return false rather than throw, and the output written
		// before exiting is still kept.
		final CommandExecutor failure = new CommandExecutor(Arrays.asList("sh", "-c", "echo a; echo b; echo c >&2; exit 3"));
		assertFalse(failure.exec());
		assertEquals("a" + NL + "b" + NL, failure.getOut());
		assertEquals("c" + NL, failure.getErr());
		assertEquals(3, failure.getCode());

		// An interrupted wait must not leave the child running: it would create the marker.
		final Path marker = directory.resolve("marker");
		final CommandExecutor interrupted = new CommandExecutor("sh", "-c", "sleep 1; touch '" + marker + "'");
		// Setting the flag before exec() makes its wait fail at once, which the executor must
		// report as CommandExecutionException.
		Thread.currentThread().interrupt();
		assertThrows(CommandExecutionException.class, interrupted::exec);
		// Clears the flag so the sleep below, and later tests on this thread, are not interrupted.
		Thread.interrupted();
		// Two seconds outlasts the child's one-second sleep, so a surviving child would have
		// created the marker by now.
		Thread.sleep(2000);
		assertFalse(marker.toFile().exists());
	}

	@Test
	void addsEnvironmentOverInheritedOne() {
		final Map<String, String> environment = new HashMap<>();
		environment.put("ADDED_VARIABLE", "added");
		environment.put("HOME", "replaced");
		// printenv prints one value per line in argument order: the added variable, the overridden
		// HOME, then PATH inherited unchanged.
		final String expected = "added" + NL + "replaced" + NL + System.getenv("PATH") + NL;

		final CommandExecutor varargs = new CommandExecutor(environment, "printenv", "ADDED_VARIABLE", "HOME", "PATH");
		assertTrue(varargs.exec());
		assertEquals(expected, varargs.getOut());

		// The list form takes the environment after the command, while the varargs form takes it
		// first; both must behave alike.
		final CommandExecutor list = new CommandExecutor(Arrays.asList("printenv", "ADDED_VARIABLE", "HOME", "PATH"),
				environment);
		assertTrue(list.exec());
		assertEquals(expected, list.getOut());
	}

	@Test
	void runsInWorkingDirectory(@TempDir Path directory) throws Exception {
		final CommandExecutor executor = new CommandExecutor(Collections.singletonList("pwd"), directory);
		assertTrue(executor.exec());
		// pwd prints the resolved directory, so the temp path is resolved through any symlinks
		// before comparing.
		assertEquals(directory.toRealPath() + NL, executor.getOut());
	}

	@Test
	void execWithFailureMessageThrowsOnNonZeroExit() {
		// With a zero exit, exec(String) returns normally and its message goes unused.
		new CommandExecutor("true").exec("unused");

		final CommandExecutionException e = assertThrows(CommandExecutionException.class,
				() -> new CommandExecutor("false").exec("false must succeed"));
		assertEquals("false must succeed", e.getMessage());
	}

	@Test
	void programThatCannotStartThrowsAndLeavesGettersClosed() {
		final CommandExecutor executor = new CommandExecutor("no-such-program-here");
		final CommandExecutionException e = assertThrows(CommandExecutionException.class, executor::exec);
		assertEquals(IMessagesList.Messages.unexpected_executing_command_exception(), e.getMessage());
		// A failed start leaves no result, so getters still refuse as if never run.
		assertThrows(IllegalStateException.class, executor::getOut);
	}

	@Test
	void gettersThrowBeforeRun() {
		final CommandExecutor executor = new CommandExecutor("true");
		assertThrows(IllegalStateException.class, executor::getOut);
		assertThrows(IllegalStateException.class, executor::getErr);
		assertThrows(IllegalStateException.class, executor::getCode);
	}

	@Test
	void refusesBadArguments() {
		// Each constructor form must reject a null or empty command, a null environment or a null
		// directory when it is built, not when run.
		assertThrows(IllegalArgumentException.class, () -> new CommandExecutor((String[]) null));
		assertThrows(IllegalArgumentException.class, () -> new CommandExecutor());
		assertThrows(IllegalArgumentException.class, () -> new CommandExecutor(Collections.emptyList()));
		assertThrows(IllegalArgumentException.class,
				() -> new CommandExecutor(Collections.emptyList(), Collections.emptyMap()));
		assertThrows(IllegalArgumentException.class, () -> new CommandExecutor((Map<String, String>) null, "true"));
		assertThrows(IllegalArgumentException.class,
				() -> new CommandExecutor(Collections.singletonList("true"), (Map<String, String>) null));
		assertThrows(IllegalArgumentException.class,
				() -> new CommandExecutor(Collections.singletonList("true"), (Path) null));
	}

	@Test
	void decodesOutputWithConfiguredOrDefaultCharset() {
		final String stdout = System.getProperty("sun.stdout.encoding");
		final String stderr = System.getProperty("sun.stderr.encoding");
		// Expected text when the two bytes are decoded as ISO-8859-1, one character per byte;
		// byDefault decodes the same bytes with the default charset.
		final String latin1 = "\u00c3\u00a9" + NL;
		final String byDefault = new String(new byte[] { (byte) 0xc3, (byte) 0xa9 }, Charset.defaultCharset()) + NL;
		try {
			System.setProperty("sun.stdout.encoding", "ISO-8859-1");
			// The test expects an empty value to fall back to the default charset, as an unset one
			// does.
			System.setProperty("sun.stderr.encoding", "");
			final CommandExecutor first = printE();
			assertEquals(latin1, first.getOut());
			assertEquals(byDefault, first.getErr());

			System.clearProperty("sun.stdout.encoding");
			System.setProperty("sun.stderr.encoding", "ISO-8859-1");
			final CommandExecutor second = printE();
			assertEquals(byDefault, second.getOut());
			assertEquals(latin1, second.getErr());
		} finally {
			restore("sun.stdout.encoding", stdout);
			restore("sun.stderr.encoding", stderr);
		}
	}

	private static CommandExecutor printE() {
		// Octal escapes make printf write the same two raw bytes to each stream.
		final CommandExecutor executor = new CommandExecutor("sh", "-c", "printf '\\303\\251\\n'; printf '\\303\\251\\n' >&2");
		assertTrue(executor.exec());
		return executor;
	}

	private static void restore(String property, String value) {
		// A null value means the property was unset, and System.setProperty rejects null values,
		// so it is cleared instead.
		if (value == null) {
			System.clearProperty(property);
		} else {
			System.setProperty(property, value);
		}
	}
}
