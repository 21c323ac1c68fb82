/*
 * Gets the CryptAgent singleton and calls its stop method.
 */
package net.cysadex.sbc;

public class CAServiceStop {
	public static void main(String[] args) {
		CryptAgent EC;

		EC = CryptAgent.getInstance();
		EC.stop();
	}
}
