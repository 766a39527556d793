/*
 * Checked exception whose message always says the entered username and password combination is
 * invalid.
 */
package com.dorlalor.osvv.json;

public class InvalidLoginException extends Exception {

	private static final long serialVersionUID = -8346509938449841252L;

	public InvalidLoginException() {
		super("The username and password combination you have entered is invalid.");
	}

}
