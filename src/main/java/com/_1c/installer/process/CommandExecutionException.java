package com._1c.installer.process;

/**
 * Thrown when a command cannot be run or, for {@link CommandExecutor#exec(String)}, exits non-zero.
 */
public class CommandExecutionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CommandExecutionException(String message) {
		super(message);
	}
}
