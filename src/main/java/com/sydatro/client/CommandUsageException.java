package com.sydatro.client;

import com.sydatro.exception.UsageException;
import com.sydatro.util.SerialVersionHelper;

/**
 * Represents an exception caused by improper usage of a {@link Command}.
 * @see com.sydatro.exception.UsageException
 */
public class CommandUsageException extends UsageException {
	
	private static final long serialVersionUID = SerialVersionHelper.getUID(CommandUsageException.class);

	/**
	 * All constructors funnel into the two-argument form, so message and cause default to null.
	 */
	public CommandUsageException() {
		this(null, null);
	}
	
	public CommandUsageException(String message) {
		this(message, null);
	}

	public CommandUsageException(String message, Throwable cause) {
		super(message, cause, null, null);
	}

	public CommandUsageException(Throwable cause) {
		this(null, cause);
	}
	
	/**
	 * The Command that was being used.
	 */
	private Command _command;
	
	/**
	 * Sets the Command that was being processed when the exception was thrown.
	 */
	public void setCommand(Command command) {
		// Constructors never set the command; it stays null until this is called.
		_command = command;
	}
	
	/**
	 * Returns the Command that was being processed when the exception was thrown.
	 */
	public Command getCommand() {
		return _command;
	}
	
}
