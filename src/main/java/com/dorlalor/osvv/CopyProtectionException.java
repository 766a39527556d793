/*
 * Checked exception that carries only a detail message, passed on to Exception.
 */
package com.dorlalor.osvv;

public class CopyProtectionException extends Exception {

	private static final long serialVersionUID = 2085690918154347228L;

	public CopyProtectionException(String detailMessage) {
		super(detailMessage);
	}
}
