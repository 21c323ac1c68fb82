/*
 * Command-line client that joins its arguments with single spaces and sends them as one UDP
 * datagram to CryptAgent._LocalSIPPortServer on the local host, printing the reply. LinuxWatchDog
 * reuses the send method for its health check.
 */
package net.cysadex.sbc;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

// java CAcmd debug check
public class CAcmd {

	
	/**
	 * Encodes data with the platform default charset and waits at most timeout milliseconds for
	 * one reply. On a timeout, receive throws, the finally block closes the socket, and the
	 * exception propagates. Only the first 1024 bytes of a reply are kept.
	 */
	public static String sendMessageToCryptAgent (String data , int timeout) throws Exception{
        byte[] sendData = data.getBytes();
        DatagramPacket sendPacket = new DatagramPacket(sendData, 
                      sendData.length, InetAddress.getLocalHost() , CryptAgent._LocalSIPPortServer);
        DatagramSocket clientSocket = new DatagramSocket();
        clientSocket.setSoTimeout(timeout);
        clientSocket.send(sendPacket); 
        byte[] receiveData = new byte[1024];
        DatagramPacket receivePacket = new DatagramPacket(receiveData,    receiveData.length);
        try {
            clientSocket.receive(receivePacket);
        } finally {
            clientSocket.close();
        }
        String modifiedSentence = new String(receivePacket.getData(),   0, receivePacket.getLength());
        System.out.println( "FROM SERVER:" + modifiedSentence);
        return(modifiedSentence);
	}
	public static void main(String[] args) {
		if (args.length==0){
			System.out.println("Commands:\n" +
					"    debug check/true/false\n" +
					"    authbridge <DID> <AuthID> <SIP Password> <ip> <port>\n" +
					"    authbridge disabled\n");
			return;
			
		}
		String cmd=args[0];
		for (int i=1;i<args.length;i++){
			cmd+= " " + args[i];
		}
		System.out.println("Cmd: " + cmd);
        
        try {
			sendMessageToCryptAgent(cmd,3000);
		} catch (Exception e) {
	        System.out.println("failed...");
			e.printStackTrace();
		}
	}
}
