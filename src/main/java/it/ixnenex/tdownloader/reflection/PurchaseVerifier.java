package it.ixnenex.tdownloader.reflection;

import java.io.IOException;

public class PurchaseVerifier {

	/** Runs the reflective check and returns its boolean result. */
	public static boolean invokeBoolean(final String encoded, final String data, final String encodedCheck) throws IOException {
		// Unboxing throws if the check returns null; check failures arrive as AssertionError.
		return (Boolean) ReflectionHelper.check(ReflectionHelper.createObject(encoded), data, encodedCheck);
	}
}
