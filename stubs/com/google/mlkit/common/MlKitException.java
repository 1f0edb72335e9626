// Stand-in for ML Kit's MlKitException (ML Kit's native detector can't load on a desktop JVM).
package com.google.mlkit.common;

public class MlKitException extends Exception {
	public MlKitException(String message, Throwable cause) {
		super(message, cause);
	}
}
