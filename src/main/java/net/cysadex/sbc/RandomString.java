package net.cysadex.sbc;

import java.security.SecureRandom;

// random alphanumeric strings of a fixed length: instance names, SIP tags, Call-IDs and branches
public class RandomString {

	private static final char[] SYMBOLS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

	private final SecureRandom _random = new SecureRandom();
	private final int _length;

	public RandomString(int length) {
		_length = length;
	}

	public String nextString() {
		char[] ret = new char[_length];
		for (int i = 0; i < _length; i++)
			ret[i] = SYMBOLS[_random.nextInt(SYMBOLS.length)];
		return new String(ret);
	}
}
