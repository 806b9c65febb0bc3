/*
 * Contract for a cipher that encrypts and decrypts byte arrays, accepts a modulus, exponent and
 * public key, and exposes its public key as bytes.
 */
package com.pritelio.placechat.release.interfaces;

import java.math.BigInteger;
import java.security.PublicKey;

public interface CryptoManager {

	byte[] encrypt(byte[] data);
	
	byte[] decrypt(byte[] data);
	
	boolean setParams(BigInteger mod, BigInteger exp, PublicKey pubKey);
	
	byte[] getPublicKey();
	
}
