/*
 * Tests CryptAgent run in this JVM against the primary and secondary fields that WithStandIns
 * provides. It covers the conf and dated log, the key fetch, the encrypted SIP relay, the RTP
 * relay and media options, the UDP commands, the authentication bridge, the TCP listener, CAcmd,
 * LinuxWatchDog, and last CAServiceStop. Commands go through CAcmd, and what primary received is
 * read after a mark. Because options() always starts again from CONF, the media test sets each
 * option back to false explicitly.
 */
package net.cysadex.sbc;

import static net.cysadex.sbc.TestSupport.await;
import static net.cysadex.sbc.TestSupport.group;
import static net.cysadex.sbc.TestSupport.printed;
import static net.cysadex.sbc.TestSupport.readFile;
import static net.cysadex.sbc.TestSupport.writeConf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// CryptAgent started by CAServiceStart2 in this JVM, against the primary and secondary SBC stand-ins
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CryptAgentTest extends TestSupport.WithStandIns {

	/**
	 * debug=true makes every `debug check` reply begin "true v2.2" until a test changes it.
	 */
	static final String[] CONF = { "PrimarySBC=127.0.0.1", "SecondarySBC=127.0.0.2", "debug=true" };

	@BeforeAll
	static void start() throws Exception {
		writeConf("CryptAgent.conf", CONF);
		CAServiceStart2.main(new String[0]);
		// A non-null encryptorAESIRTP is taken as the sign that the key has arrived from the
		// primary.
		await("the key from the primary", 20, () -> CryptAgent.getInstance().encryptorAESIRTP != null);
	}

	static String command(String command) throws Exception {
		return CAcmd.sendMessageToCryptAgent(command, 3000);
	}

	// the options are read from CryptAgent.conf, which `debug check` loads again over the ones it has
	static void options(String... lines) throws Exception {
		String[] all = new String[CONF.length + lines.length];
		System.arraycopy(CONF, 0, all, 0, CONF.length);
		System.arraycopy(lines, 0, all, CONF.length, lines.length);
		writeConf("CryptAgent.conf", all);
		command("debug check");
	}

	@Test
	void readsItsConfAndLogsToItsDatedFile() throws Exception {
		// After the debug flag and version, the reply lists the primary, the secondary and then
		// the bridge flag.
		assertTrue(command("debug check").startsWith("true v2.2 127.0.0.1 127.0.0.2 false"));
		// The log file's name carries today's date formatted as yyyyMMdd.
		String log = readFile("logs/CryptAgentProcess." + new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis()) + ".log");
		assertTrue(log.contains("INF : startBases") && log.contains("Starting SIPCryptAgent v2.2"), log);
	}

	@Test
	void fetchesItsKeyFromThePrimaryAtStart() throws Exception {
		// Takes the word after "GET AESKEY" from primary's log of key requests and requires that
		// it end in "v2".
		assertTrue(group("\\[key\\] from [^ ]+ GET AESKEY (\\w+)", primary.output.toString()).endsWith("v2"));
		assertNotNull(CryptAgent.getInstance().encryptorAESXSIP);
	}

	@Test
	void relaysThePhonesSipEncryptedToTheSbcAndBack() throws Exception {
		try (TestSupport.Phone phone = new TestSupport.Phone()) {
			int mark = primary.mark();
			assertTrue(phone.register().startsWith("SIP/2.0 200"));
			// the stand-in decrypted it, and got the request line rewritten to the carrier's domain
			assertTrue(primary.since(mark).contains("[aes] from /127.0.0.1:") && primary.since(mark).contains("REGISTER sip:300@sip.carrier.example SIP/2.0"));
		}
	}

	@Test
	void relaysTheCallsRtpBothWays() throws Exception {
		try (TestSupport.Phone phone = new TestSupport.Phone()) {
			int mark = primary.mark();
			String ok = phone.invite("+555", "rtp-call");
			assertTrue(ok.startsWith("SIP/2.0 200"), ok);
			// the request line to the carrier's domain, the port rewritten in the media line only
			String sent = primary.since(mark);
			assertTrue(sent.contains("INVITE sip:+555@sip.carrier.example SIP/2.0") && sent.contains("o=phone " + phone.rtp.getLocalPort() + " 1 "));
			// The Content-Length must equal the body's size: the reply's length, minus the index
			// of the blank line, minus its 4 characters. For example, a 300-character reply with
			// the blank line at index 200 needs Content-Length: 96.
			assertEquals(ok.length() - ok.indexOf("\r\n\r\n") - 4, Integer.parseInt(group("Content-Length: (\\d+)", ok)));
			// The phone sends "voice" to the media address in the 200's SDP and expects the same
			// text back.
			assertEquals("voice", phone.rtpEcho(ok, "voice"));
		}
	}

	@Test
	void mediaOptionsChangeTheRelay() throws Exception {
		// hideInternalMediaPort: the SBC is shown port 888
		options("hideInternalMediaPort=true");
		try (TestSupport.Phone phone = new TestSupport.Phone()) {
			int mark = primary.mark();
			// The INVITE's answer is not checked. Only the port that primary was offered matters
			// here.
			phone.invite("555", "hidden-port");
			assertTrue(primary.since(mark).contains("m=audio 888 "));
		}
		// followClientSDP: RTP goes to the SDP's address, not to the address the SIP came from
		options("hideInternalMediaPort=false", "followClientSDP=true");
		try (TestSupport.Phone phone = new TestSupport.Phone(TestSupport.USER, "127.0.0.3")) {
			assertEquals("followed", phone.rtpEcho(phone.invite("555", "follow-sdp"), "followed"));
		}
		// separateClientMediaStreams: audio and image of one call get relays of their own
		options("followClientSDP=false", "separateClientMediaStreams=true");
		try (TestSupport.Phone phone = new TestSupport.Phone()) {
			int mark = primary.mark();
			phone.invite("555", "separate");
			// A second INVITE on the call "separate" offers the same SDP with m=image in place of
			// m=audio. The image port sent to primary must then differ from the audio port.
			phone.send(phone.request("INVITE", "555", 3, "separate", "", phone.sdp().replace("m=audio", "m=image")));
			phone.receiveFinal();
			String sent = primary.since(mark);
			assertNotEquals(group("m=audio (\\d+)", sent), group("m=image (\\d+)", sent));
		}
		// The option is turned off so that later calls in this class get their media relayed
		// without it.
		options("separateClientMediaStreams=false");
	}

	@Test
	void udpCommandsAnswerAndSaveDebug() throws Exception {
		assertTrue(command("debug false").startsWith("false v2.2"));
		assertTrue(readFile("CryptAgent.conf").contains("debug=false"));
		assertTrue(command("debug true").startsWith("true v2.2"));
		assertTrue(readFile("CryptAgent.conf").contains("debug=true"));
		// keycheck fetches the key that sipcheck then encrypts with
		assertEquals("OK 127.0.0.1 127.0.0.1", command("keycheck1"));
		assertEquals("OK 127.0.0.1 127.0.0.1", command("sipcheck1"));
		assertEquals("OK 127.0.0.2 127.0.0.2", command("keycheck2"));
		assertEquals("OK 127.0.0.2 127.0.0.2", command("sipcheck2"));
	}

	@Test
	void authenticationBridgeRegistersAndAuthorizesForThePhone() throws Exception {
		// the DID 301 authenticates as the stand-in's account 300
		try (TestSupport.Phone phone = new TestSupport.Phone("301", "127.0.0.1")) {
			assertEquals("ok", command("authbridge 301 300 secret 127.0.0.1 " + phone.port()));
			// The reply ends with the bridge flag, DID, auth ID, password, IP, port and the
			// registration state.
			await("REG succeed", 10, () -> command("debug check").endsWith(" true 301 300 secret 127.0.0.1 " + phone.port() + " REG succeed"));
			assertTrue(readFile("CryptAgent.conf").contains("authBridgeDID=301"));

			phone.assertBridgedRegisterAndCall("bridged-call");

			assertEquals("ok", command("authbridge disabled"));
			// With the bridge off, DID 301 stays in the reply and debug is still true.
			assertTrue(command("debug check").startsWith("true v2.2 127.0.0.1 127.0.0.2 false 301"));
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
		// If the TCP text were run as a command, DID 302 would show in the reply.
		assertFalse(command("debug check").contains(" 302 "));
	}

	@Test
	void cacmdPrintsTheReplyOrTheHelp() throws Exception {
		// With arguments, CAcmd prints the server's reply after "FROM SERVER:". With none, it
		// prints the usage of the authbridge command.
		assertTrue(printed(() -> { CAcmd.main(new String[] { "debug", "check" }); return true; }).contains("FROM SERVER:true v2.2"));
		assertTrue(printed(() -> { CAcmd.main(new String[0]); return true; }).contains("authbridge <DID> <AuthID> <SIP Password> <ip> <port>"));
	}

	@Test
	void watchDogPrintsOkWhileTheAgentAnswers() throws Exception {
		// LinuxWatchDog is given 1.5 seconds before the captured output is checked for " OK". A
		// single argument "x" makes it print its usage.
		String out = printed(() -> {
			LinuxWatchDog.main(new String[] { "3", "600" });
			Thread.sleep(1500);
			return true;
		});
		assertTrue(out.contains(" OK"), out);
		assertTrue(printed(() -> { LinuxWatchDog.main(new String[] { "x" }); return true; }).contains("Usage:"));
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void stopClassStopsTheService() throws Exception {
		// Ordered last, because after CAServiceStop every command fails.
		CAServiceStop.main(new String[0]);
		assertThrows(Exception.class, () -> command("debug check"));
	}
}
