/*
 * Tests AuthBridge as it runs in this JVM: relaying a phone's SIP and RTP to the primary, the UDP
 * command port used through ABcmd, the authentication bridge, the TCP listener, ABcmd's console
 * output and the stop class. Each test opens its own TestSupport.Phone. It reads only what primary
 * logged after a mark, so traffic from other tests is not matched. The stop test is ordered last
 * because nothing answers commands after it.
 */
package net.cysadex.sbc;

import static net.cysadex.sbc.TestSupport.await;
import static net.cysadex.sbc.TestSupport.group;
import static net.cysadex.sbc.TestSupport.printed;
import static net.cysadex.sbc.TestSupport.readFile;
import static net.cysadex.sbc.TestSupport.writeConf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// AuthBridge started as ABServiceStart starts it (start() here, so that the test goes on), against the SBC stand-ins
// reached through primary.sbc.example and secondary.sbc.example
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AuthBridgeTest extends TestSupport.WithStandIns {

	@BeforeAll
	static void start() throws Exception {
		// With debug=false, every `debug check` reply the tests match begins "false v1.4.6".
		writeConf("AuthBridge.conf", "debug=false");
		AuthBridge.getInstance().start();
	}

	/**
	 * Sends one command to AuthBridge with a 3000 ms wait and returns the reply text. The stop
	 * test expects this to throw once the service is gone.
	 */
	static String command(String command) throws Exception {
		return ABcmd.sendMessageToAuthBridge(command, 3000);
	}

	@Test
	void relaysPlainSipToTheResolvedPrimary() throws Exception {
		try (TestSupport.Phone phone = new TestSupport.Phone()) {
			// The mark lets since(mark) return only what primary received from this point on.
			int mark = primary.mark();
			assertTrue(phone.register().startsWith("SIP/2.0 200"));
			assertTrue(primary.since(mark).contains("[plain] from /127.0.0.1:") && primary.since(mark).contains("REGISTER sip:300@sip.sbc.example SIP/2.0"));
		}
	}

	@Test
	void relaysTheCallsRtpFromTheSbcToThePhone() throws Exception {
		try (TestSupport.Phone phone = new TestSupport.Phone(); DatagramSocket sbcMedia = new DatagramSocket()) {
			int mark = primary.mark();
			assertTrue(phone.invite("+555", "ab-call").startsWith("SIP/2.0 200"));
			// the SBC was offered the relay's port, not the phone's, in the media line only, to the SBC's domain
			String sent = primary.since(mark);
			// The relay port is read from the m=audio line that primary got. It must differ from
			// the phone's RTP port, which shows the media port was rewritten.
			int relay = Integer.parseInt(group("m=audio (\\d+)", sent));
			assertTrue(relay != phone.rtp.getLocalPort());
			assertTrue(sent.contains("INVITE sip:+555@sip.sbc.example SIP/2.0") && sent.contains("o=phone " + phone.rtp.getLocalPort() + " 1 "));
			sbcMedia.send(new DatagramPacket("voice".getBytes(), 5, InetAddress.getByName("127.0.0.1"), relay));
			DatagramPacket packet = new DatagramPacket(new byte[100], 100);
			phone.rtp.receive(packet);
			assertEquals("voice", new String(packet.getData(), 0, packet.getLength()));
		}
	}

	@Test
	void udpCommandsAnswerAndSaveDebug() throws Exception {
		// Each reply starts with the new debug value and then the version, and each change is
		// saved to AuthBridge.conf. The second command sets it back to false for the other tests.
		assertTrue(command("debug true").startsWith("true v1.4.6"));
		assertTrue(readFile("AuthBridge.conf").contains("debug=true"));
		assertTrue(command("debug false").startsWith("false v1.4.6"));
		assertTrue(readFile("AuthBridge.conf").contains("debug=false"));
		// Both SIP checks, toward the primary and the secondary, answer exactly "OK".
		assertEquals("OK", command("sipcheck1"));
		assertEquals("OK", command("sipcheck2"));
	}

	@Test
	void authenticationBridgeRegistersAndAuthorizesForThePhone() throws Exception {
		// the DID 301 authenticates as the stand-in's account 300
		try (TestSupport.Phone phone = new TestSupport.Phone("301", "127.0.0.1")) {
			// The arguments are DID, auth ID, password, IP and port. The phone's own port is given
			// so that the bridge works for this phone.
			assertEquals("ok", command("authbridge 301 300 secret 127.0.0.1 " + phone.port()));
			// Registration runs in the background, so the reply is polled. After the version it
			// carries the bridge flag, DID, auth ID and password, and it ends with the
			// registration state.
			await("REG succeed", 10, () -> {
				String check = command("debug check");
				return check.startsWith("false v1.4.6 true 301 300 secret") && check.endsWith("REG succeed");
			});

			phone.assertBridgedRegisterAndCall("ab-bridged-call");

			// Once the bridge is disabled its flag reads false while DID 301 is kept, and
			// authBridge=false is saved.
			assertEquals("ok", command("authbridge disabled"));
			assertTrue(command("debug check").startsWith("false v1.4.6 false 301"));
			assertTrue(readFile("AuthBridge.conf").contains("authBridge=false"));
		}
	}

	@Test
	void tcpConsoleAnswersOverTheSameConnectionAndTakesNoCommand() throws Exception {
		try (TestSupport.Phone phone = new TestSupport.Phone()) {
			// A REGISTER sent over TCP is answered on that same connection with 401.
			assertEquals("SIP/2.0 401 Unauthorized", phone.registerOverTcp());
		}
		// the commands are taken from this machine's UDP senders only
		TestSupport.writeOverTcp("authbridge 302 302 pw 127.0.0.1 5070");
		assertFalse(command("debug check").contains(" 302 "));
	}

	@Test
	void abcmdPrintsTheReplyOrTheHelp() throws Exception {
		// printed captures what the block writes to standard output. With arguments, ABcmd prints
		// the server's reply after "FROM SERVER:". With none, it prints help that lists
		// "authbridge disabled".
		assertTrue(printed(() -> { ABcmd.main(new String[] { "debug", "check" }); return true; }).contains("FROM SERVER:false v1.4.6"));
		assertTrue(printed(() -> { ABcmd.main(new String[0]); return true; }).contains("authbridge disabled"));
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void stopClassStopsTheService() throws Exception {
		// After ABServiceStop, any exception from the command counts as the service being down.
		ABServiceStop.main(new String[0]);
		assertThrows(Exception.class, () -> command("debug check"));
	}
}
