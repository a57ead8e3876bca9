/*
 * Unchecked exception base whose constructors only pass a message or a cause to RuntimeException.
 */
package com.taltevik.billing.service.exception;

public class RemoteException extends RuntimeException {

	public RemoteException() {
		super();
	}

	public RemoteException(String message) {
		super(message);
	}

	public RemoteException(Throwable t) {
		super(t);
	}
}
