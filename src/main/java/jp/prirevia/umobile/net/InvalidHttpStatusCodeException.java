/*
 * Exception with a fixed message that carries an HTTP status code, read back with getStatus.
 */
package jp.prirevia.umobile.net;

public class InvalidHttpStatusCodeException extends Exception {

	public InvalidHttpStatusCodeException(int http_status) {
		super("HttpStatusCodeException");
		this.http_status = http_status;
	}

	public int getStatus() {
		return http_status;
	}

	private int http_status = 0;
}
