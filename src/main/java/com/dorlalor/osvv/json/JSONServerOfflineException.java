/*
 * Checked exception JSONManager throws when the server times out or a session test fails for
 * reasons other than a rejected login.
 */
package com.dorlalor.osvv.json;

public class JSONServerOfflineException extends Exception {
    private static final long serialVersionUID = -146248314529462531L;

    public JSONServerOfflineException() {
    }

    public JSONServerOfflineException(String detailMessage) {
        super(detailMessage);
    }

    public JSONServerOfflineException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public JSONServerOfflineException(Throwable throwable) {
        super(throwable);
    }

}
