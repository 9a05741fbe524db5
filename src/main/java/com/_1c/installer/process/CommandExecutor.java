/*
 * Runs an external command as a child process and collects its standard output, standard error and
 * exit code. Callers build an instance with the command and, optionally, extra environment
 * variables or a working directory, then call exec. Only after that may they read getOut, getErr
 * and getCode, which throw IllegalStateException until a run has finished. Two daemon threads
 * drain the child's pipes while the calling thread waits for the process to exit, and a latch
 * holds the caller until both are done before the text is stored.
 */
package com._1c.installer.process;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Strings.isNullOrEmpty;

import com.google.common.base.Joiner;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandExecutor {
	private static final Logger LOGGER = LoggerFactory.getLogger(CommandExecutor.class);

	private static final String SUN_STDOUT_ENCODING_PROPERTY = "sun.stdout.encoding";
	private static final String SUN_STDERR_ENCODING_PROPERTY = "sun.stderr.encoding";

	private List<String> command;
	private String out;
	private String err;
	private int code;
	/**
	 * Set only when a run finishes without an exception; the three getters check it.
	 */
	private boolean executed;
	/**
	 * Added on top of the environment the child inherits from this process, replacing any variable
	 * with the same name; empty unless a map constructor supplies one.
	 */
	private Map<String, String> environmentVariables = new HashMap<>();
	private Path workingDirectory;

	public CommandExecutor(String... command) {
		checkArgument(command != null && command.length > 0, "Command must not be null or empty");

		this.command = Arrays.asList(command);
	}

	public CommandExecutor(Map<String, String> environmentVariables, String... command) {
		checkArgument(command != null && command.length > 0, "Command must not be null or empty");
		checkArgument(environmentVariables != null, "environmentVariables must not be null");

		this.command = Arrays.asList(command);
		this.environmentVariables = environmentVariables;
	}

	public CommandExecutor(List<String> command) {
		checkArgument(command != null && !command.isEmpty(), "Command must not be null or empty");

		this.command = command;
	}

	public CommandExecutor(List<String> command, Path workingDirectory) {
		this(command);
		checkArgument(workingDirectory != null, "workingDirectory must not be null");

		this.workingDirectory = workingDirectory;
	}

	public CommandExecutor(List<String> command, Map<String, String> environmentVariables) {
		checkArgument(command != null && !command.isEmpty(), "Command must not be null or empty");
		checkArgument(environmentVariables != null, "environmentVariables must not be null");

		this.command = command;
		this.environmentVariables = environmentVariables;
	}

	@Nullable
	public String getOut() {
		checkCommandWasExecuted();
		return out;
	}

	@Nullable
	public String getErr() {
		checkCommandWasExecuted();
		return err;
	}

	public int getCode() {
		checkCommandWasExecuted();
		return code;
	}

	/**
	 * Returns false for a nonzero exit code rather than throwing; failures to start or wait for
	 * the process still throw CommandExecutionException.
	 */
	public boolean exec() {
		return execInternal();
	}

	/**
	 * Example: a command that exits with code 3 makes execInternal return false, so both captured
	 * streams are logged at error level and the given message is thrown.
	 */
	public void exec(String failureMessage) {
		if (!execInternal()) {

			LOGGER.error(getErr());
			LOGGER.error(getOut());

			throw new CommandExecutionException(failureMessage);
		}
	}

	private boolean execInternal() {
		boolean success = true;
		final StringBuilder outBuilder = new StringBuilder();
		final StringBuilder errBuilder = new StringBuilder();

		// counted down by the stdout and stderr reader threads
		final CountDownLatch latch = new CountDownLatch(2);
		LOGGER.debug("Executing command: " + Joiner.on(" ").join(command));
		if (workingDirectory != null) {
			LOGGER.debug("Working directory: " + workingDirectory);
		}
		try {
			final String stdOutEncoding = getStdOutEncoding();
			final String stdErrEncoding = getStdErrEncoding();

			final Process p = AccessController.doPrivileged((PrivilegedExceptionAction<Process>) () -> {
				final ProcessBuilder processBuilder = new ProcessBuilder(command);
				processBuilder.environment().putAll(environmentVariables);
				if (workingDirectory != null) {
					processBuilder.directory(workingDirectory.toFile());
				}
				return processBuilder.start();
			});

			// Reads stdout line by line and rejoins the lines with the platform separator, so a
			// final separator is always present and the child's own line endings are replaced;
			// "a\nb" becomes "a", separator, "b", separator.
			final Thread outScannerThread = new Thread(() -> {
				try (final Scanner scan = new Scanner(p.getInputStream(), stdOutEncoding)) {
					while (scan.hasNextLine()) {
						String line = scan.nextLine();
						outBuilder.append(line)
								.append(System.lineSeparator());
					}
				} finally {
					latch.countDown();
				}
			});
			// Daemon, so a reader blocked on a pipe that stays open does not keep the JVM alive.
			outScannerThread.setDaemon(true);

			final Thread errScannerThread = new Thread(() -> {
				try (final Scanner scan = new Scanner(p.getErrorStream(), stdErrEncoding)) {
					while (scan.hasNextLine()) {
						String line = scan.nextLine();
						errBuilder.append(line)
								.append(System.lineSeparator());
					}
				} finally {
					latch.countDown();
				}
			});
			errScannerThread.setDaemon(true);

			outScannerThread.start();
			errScannerThread.start();

			try {
				// The exit code can arrive before the readers have finished, so the latch wait
				// below is what makes the builders complete before they are read.
				code = p.waitFor();
				if (code != 0) {
					success = false;
				}
				LOGGER.debug("Command exit code: {}.", code);

				latch.await();
			} catch (InterruptedException e) {
				// Killing the child also closes its pipes, so the reader threads end.
				p.destroyForcibly();
				throw e;
			}

		} catch (Exception e) {
			// The cause is logged only at debug level and callers get a generic localized message;
			// out, err and executed keep whatever they held before this run.
			LOGGER.debug(e.getMessage(), e);
			throw new CommandExecutionException(IMessagesList.Messages.unexpected_executing_command_exception());
		}

		// Safe to read here because both readers have counted the latch down and stopped
		// appending.
		out = outBuilder.toString();
		err = errBuilder.toString();

		LOGGER.trace(out);
		LOGGER.trace(err);

		// Set last, so the getters expose results only from a run that reached this point; a
		// repeated exec overwrites the earlier results.
		executed = true;
		return success;
	}

	@SuppressWarnings("MethodMayBeStatic")
	private String getStdOutEncoding() {
		return getStdEncoding(SUN_STDOUT_ENCODING_PROPERTY);
	}

	@SuppressWarnings("MethodMayBeStatic")
	private String getStdErrEncoding() {
		return getStdEncoding(SUN_STDERR_ENCODING_PROPERTY);
	}

	@SuppressWarnings("MethodMayBeStatic")
	private String getStdEncoding(String property) {
		final String sunEn = AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty(property));
		// Uses the JVM's console encoding hint when it is set, otherwise the default charset, on
		// the assumption that the child writes in that encoding.
		return isNullOrEmpty(sunEn) ? Charset.defaultCharset().name() : sunEn;
	}

	private void checkCommandWasExecuted() {
		if (!executed) {
			throw new IllegalStateException("Command was not executed.");
		}
	}
}
