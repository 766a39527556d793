/*
 * Unchecked error that JSONManager throws for failures that are neither offline nor a rejected
 * login, so callers need not declare it.
 */
package com.dorlalor.osvv.json;

public class JSONServerException extends RuntimeException {
    private static final long serialVersionUID = 82536458554741048L;

    public JSONServerException() {
    }

    public JSONServerException(String detailMessage) {
        super(detailMessage);
    }

    public JSONServerException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public JSONServerException(Throwable throwable) {
        super(throwable);
    }

}
