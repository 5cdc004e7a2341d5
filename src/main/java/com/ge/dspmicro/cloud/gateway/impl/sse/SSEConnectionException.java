/*
 * Unchecked exception thrown when the SSE stream cannot be opened, authorised or read, so that run
 * pauses before retrying.
 */
package com.ge.dspmicro.cloud.gateway.impl.sse;

public class SSEConnectionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SSEConnectionException() {
	}

	public SSEConnectionException(String message) {
		super(message);
	}

	public SSEConnectionException(String message, Throwable cause) {
		super(message, cause);
	}

	public SSEConnectionException(Throwable cause) {
		super(cause);
	}

}
