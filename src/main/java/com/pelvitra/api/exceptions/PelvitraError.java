/*
 * Enumerates the application's error kinds, each paired with a fixed message that getMsg returns.
 * PelvitraException takes one of these constants and uses its message as the exception text unless
 * a custom message is supplied.
 */
package com.pelvitra.api.exceptions;

/**
 * This enum defines all the possible errors that have to be treated as
 * exceptions and caught.
 * 
 */
public enum PelvitraError {

	BEARER_TOKEN_MISSMATCH("Token doesn't belong to specified user."),
	CLASS_NOT_IMPLEMENTED("Did not implement any of the processable interface."),
	CODE_ERROR("Error occured during code execution."),
	EMPTY_PERSIST_ERROR("No result to persist."),
	INCORRECT_ROLE_AUTHENTICATION("Incorrect role credentials"),
	INCORRECT_STATUS_CODE("Incorrect status code"),
	INPUT_VALIDATION_ERROR("Param value failed validation"),
	NO_UPLOAD_LISTENER("No implementation of UploadListener was found."),
	PARENT_RESOURCE_MISSING("Parent resource missing"),
	ROLE_ACCESS_DENIED("Forbidden access to resource"),
	SQL_ERROR("SQL error occurred."), UPLOAD_CODE_ERROR("Error occured in upload event."),
	UPLOAD_SIZE_EXCEEDED("File size exceeds limit."), XRESPONSE_PARSE_ERROR("Unable to parse XRequest response");

	private final String msg;

	/**
	 * The message is fixed per constant when the enum is loaded and cannot be changed afterwards.
	 */
	private PelvitraError(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
