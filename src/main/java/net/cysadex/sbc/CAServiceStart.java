/*
 * Runs CryptAgent.getInstance().startBlocked(); if it throws, prints the trace and "start
 * failed!", then "Service Exit".
 */
package net.cysadex.sbc;

public class CAServiceStart {
	public static void main(String[] args) {
		System.out.println("start");
		CryptAgent EC;
		try {
			EC = CryptAgent.getInstance();
			EC.startBlocked();
		} catch (Exception e1) {
			e1.printStackTrace();
			System.out.println("start failed!");
		}
		System.out.println("Service Exit");

	}
}
