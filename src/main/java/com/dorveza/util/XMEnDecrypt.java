package com.dorveza.util;

/**
 * Pass-through: the product's own cipher for its hidden resources is not written here, so both
 * calls hand back the bytes they are given (null gives null).
 */
public class XMEnDecrypt {

	public static byte[] XMDecryptString(byte[] btIn) {
		return btIn;
	}

	public static byte[] XMEncryptString(byte[] btIn) {
		return btIn;
	}
}
