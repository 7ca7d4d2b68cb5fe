/*
 * Exception with a fixed message reporting that a null parameter was detected.
 */
package jp.prirevia.umobile.net;

public class NullParameterException  extends Exception {

	public NullParameterException() {
		super("NULLパラメータを検出しました。");
	}
}
