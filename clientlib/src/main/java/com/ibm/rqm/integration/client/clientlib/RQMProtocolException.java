package com.ibm.rqm.integration.client.clientlib;

/**
 * Checked exception for a failure in talking to the server, with the HTTP status code it maps to.
 */
public class RQMProtocolException extends Exception {

	private static final long serialVersionUID = 1L;

	// HTTP status code that the failure maps to.
	public final int statusCode;

	public RQMProtocolException(String message, int statusCode, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
	}
}
