/*
 * Reads a whole asset into a string. With the \A delimiter, Scanner returns all input up to end of
 * stream as one token.
 */
package se.norrotec.mobil.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import se.lanteno.dynapp.IO;

public class AssetsUtil {
	public static String readAssetString(Context context, String path) {
		InputStream source = null;
		try {
			source = context.getAssets().open(path);
			Scanner s = new Scanner(source).useDelimiter("\\A");
			// An empty asset has no token, so next() throws NoSuchElementException.
			return s.next();
		} catch (IOException e) {
			// A failure to open or read the asset surfaces as an unchecked exception, and the
			// stream is closed in finally either way.
			throw new RuntimeException("No tab configuration found in assets: "
					+ path);
		} finally {
			IO.closeQuietly(source);
		}
	}
}
