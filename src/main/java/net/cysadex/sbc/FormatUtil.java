package net.cysadex.sbc;

public class FormatUtil {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	// lowercase hex, as the SIP digest (RFC 2617) compares it
	public static String toHex(byte[] data) {
		char[] ret = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			ret[i * 2] = HEX[(data[i] >> 4) & 0x0F];
			ret[i * 2 + 1] = HEX[data[i] & 0x0F];
		}
		return new String(ret);
	}
}
