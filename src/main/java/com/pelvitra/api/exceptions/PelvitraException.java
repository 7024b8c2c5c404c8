/*
 * Checked exception that carries a PelvitraError category and, optionally, the exception that led
 * to it.
 */
package com.pelvitra.api.exceptions;

/**
 * This class defines exceptions thrown throughout the application, that need
 * to be caught.
 * 
 */
public class PelvitraException extends Exception {

	private final PelvitraError error;
	/**
	 * Never passed to the superclass constructor, so getCause does not report it. Read it through
	 * getRootException.
	 */
	private final Exception rootException;

	public PelvitraException(PelvitraError error) {
		super(error.getMsg());
		this.error = error;
		this.rootException = null;
	}

	/**
	 * msg replaces the enum's default message as the exception text.
	 */
	public PelvitraException(PelvitraError error, String msg) {
		super(msg);
		this.error = error;
		this.rootException = null;
	}

	public PelvitraException(PelvitraError error, Exception root) {
		super(error.getMsg());
		this.error = error;
		this.rootException = root;
	}

	public PelvitraException(PelvitraError error, Exception root, String msg) {
		super(msg);
		this.error = error;
		this.rootException = root;
	}

	public PelvitraError getError() {
		return error;
	}

	public Exception getRootException() {
		return rootException;
	}
}
