/*
 * Declares an empty class with no fields or methods.
 */
package jp.prirevia.umobile.util;

public class SelectServerUtils {

}
