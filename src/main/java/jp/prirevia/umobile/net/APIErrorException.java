/*
 * Exception for an error reported by the API, keeping its numeric code alongside the message.
 */
package jp.prirevia.umobile.net;

public class APIErrorException extends Exception {

	public APIErrorException(int error_code, String error_msg) {
		super(error_msg);
		this.error_code = error_code;
		this.error_msg = error_msg;
	}

	protected int getCode() {
		return error_code;
	}

	private int error_code = 0;
	private String error_msg = null;

}
