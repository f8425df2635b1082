// Stand-in for the host platform's cipher error: encryption or decryption failed.
package com.mitebex.foundation.security;

public class SymmetricCipherException extends Exception {
	public SymmetricCipherException(String message, Throwable cause) {
		super(message, cause);
	}
}
