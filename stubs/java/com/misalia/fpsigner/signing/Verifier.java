/*
 * Stand-in for the separate signing library's Verifier, which cannot be had here. It checks an
 * RSA signature (SHA256withRSA) of a stream's bytes, as the launchers' jar verification needs.
 */
package com.misalia.fpsigner.signing;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

public class Verifier {
	private final PublicKey publicKey;
	private final InputStream in;
	private final byte[] signature;

	public Verifier(PublicKey publicKey, InputStream in, byte[] signature) {
		this.publicKey = publicKey;
		this.in = in;
		this.signature = signature;
	}

	/**
	 * Reads the stream to its end and closes it; false when the signature does not match.
	 */
	public boolean verify() throws IOException {
		try (in) {
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(publicKey);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) >= 0) {
				verifier.update(buffer, 0, len);
			}
			return verifier.verify(signature);
		} catch (SignatureException e) {
			return false;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
