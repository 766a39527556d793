package com.dorlalor.osvv.imap;

/**
 * This exception is thrown when the IMAP server is unable to be reached.
 * This differs from an IMAPException in that we expected the server to be
 * there where not the case.
 *
 */
public class IMAPServerOfflineException extends Exception {

	/**
	 * Checked, so every method that can fail to reach the server, such as idle(), must declare or
	 * handle it.
	 */
	private static final long serialVersionUID = 285533268578722122L;

	/**
	 * Default Constructor
	 */
	public IMAPServerOfflineException() {
		super();
	}

	/**
	 * Constructs an IMAPServerOfflineException with the specified message.
	 *
	 * @param s the detail message
	 */
	public IMAPServerOfflineException(String s) {
		super(s);
	}
	
	/**
	 * Constructs an IMAPServerOfflineException with the specified cause.
	 *
	 * @param t the underlying cause
	 */
	public IMAPServerOfflineException(Throwable t) {
		super(t);
	}
	
	/**
	 * Constructs an IMAPServerOfflineException with the specified message and
	 * exception.
	 *
	 * @param message the detail message
	 * @param e the underlying cause
	 */
	public IMAPServerOfflineException(String message, Throwable e) {
		super(message, e);
	}

}
