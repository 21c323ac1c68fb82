/*
 * Gets the AuthBridge singleton and calls its stop method.
 */
package net.cysadex.sbc;

public class ABServiceStop {
	public static void main(String[] args) {
		AuthBridge EC;

		EC = AuthBridge.getInstance();
		EC.stop();
	}
}
