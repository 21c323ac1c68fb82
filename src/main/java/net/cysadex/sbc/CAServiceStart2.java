/*
 * Gets the CryptAgent singleton and calls start rather than startBlocked; prints any exception's
 * trace and "start failed!", then "Service started".
 */
package net.cysadex.sbc;

public class CAServiceStart2 {
	public static void main(String[] args) {
		System.out.println("start");
		CryptAgent EC;
		try {
			EC = CryptAgent.getInstance();
			EC.start();
		} catch (Exception e1) {
			e1.printStackTrace();
			System.out.println("start failed!");
		}
		System.out.println("Service started");

	}
}
