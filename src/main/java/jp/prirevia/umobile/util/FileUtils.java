/*
 * Reads and writes whole UTF-8 text files. I/O errors are printed and not thrown, so callers see
 * no exception; a failed read returns the text read before the error.
 */
package jp.prirevia.umobile.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

// UTF-8のテキストファイル読み書き
public class FileUtils {
	/**
	 * Returns the whole text of the file, or "" when the file does not exist.
	 */
	public static String readString(File file) {
		if (!file.exists()) {
			// A missing file and an empty file both give "".
			return "";
		}
		StringBuilder builder = new StringBuilder();
		Reader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
			char[] buffer = new char[1024];
			int length;
			while ((length = reader.read(buffer)) != -1) {
				builder.append(buffer, 0, length);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return builder.toString();
	}

	/**
	 * Replaces the file's contents with string.
	 */
	public static void writeString(File file, String string) {
		write(file, string, false);
	}

	/**
	 * Adds string to the end of the file as one line.
	 */
	public static void appendString(File file, String string) {
		// Example: appending "a" and then "b" to a new file leaves "a\nb\n".
		write(file, string + "\n", true);
	}

	static void write(File file, String string, boolean append) {
		File dir = file.getParentFile();
		// The mkdirs result is not checked; if the directory still does not exist, opening the
		// stream fails and the error is printed.
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		Writer writer = null;
		try {
			// With append false the file is truncated before writing.
			writer = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
			writer.write(string);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
