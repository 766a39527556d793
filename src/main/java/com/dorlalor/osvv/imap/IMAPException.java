package com.dorlalor.osvv.imap;

/**
 * An exception indicating that the IMAP connection could not be used
 * as expected, either because of unexpected IMAP server behavior or
 * because the manager was not set up for the requested operation.
 */
public class IMAPException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare it; IMAPIdlerThread catches it through its generic
	 * Exception handlers and keeps looping.
	 */
	private static final long serialVersionUID = -1508921930388843607L;

	/**
	 * Default Constructor
	 */
	public IMAPException() {
		super();
	}

	/**
	 * Constructs an IMAPException with the specified message.
	 *
	 * @param s the detail message
	 */
	public IMAPException(String s) {
		super(s);
	}
	
	/**
	 * Constructs an IMAPException with the specified cause.
	 *
	 * @param e the underlying cause
	 */
	public IMAPException(Throwable e) {
		super(e);
	}
	
	/**
	 * Constructs an IMAPException with the specified message and
	 * exception.
	 *
	 * @param message the detail message
	 * @param e the underlying cause
	 */
	public IMAPException(String message, Throwable e) {
		super(message, e);
	}

}
