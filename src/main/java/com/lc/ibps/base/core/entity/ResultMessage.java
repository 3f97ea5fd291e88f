/*
 * Carries an operation's outcome code with an optional message and cause. Controllers print it as
 * JSON through writeResultMessage.
 */
package com.lc.ibps.base.core.entity;

/**
 * 操作结果
 */
public class ResultMessage {

	/**
	 * Tests read 1 as success and 0 as failure. An unset message and cause are left out of the
	 * printed JSON, as in {"result":1}.
	 */
	private int result;
	private String message;
	private String cause;

	public ResultMessage(int result) {
		this.result = result;
	}

	public ResultMessage(int result, String message) {
		this.result = result;
		this.message = message;
	}

	public int getResult() { return result; }
	public void setResult(int result) { this.result = result; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public String getCause() { return cause; }
	public void setCause(String cause) { this.cause = cause; }
}
