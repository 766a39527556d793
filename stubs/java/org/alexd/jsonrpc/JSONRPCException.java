/*
 * Stand-in for the JSON-RPC client library org.alexd.jsonrpc, which no registry serves.
 * A JSON-RPC error from the server, or the I/O failure (as the cause) that kept a call from
 * getting an answer.
 */
package org.alexd.jsonrpc;

public class JSONRPCException extends Exception {

    private static final long serialVersionUID = 1L;

    public JSONRPCException(String message) {
        super(message);
    }

    public JSONRPCException(String message, Throwable cause) {
        super(message, cause);
    }
}
