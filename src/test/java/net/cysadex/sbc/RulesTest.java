/*
 * Checks the rules that CryptAgent, AuthBridge and their helper classes follow, without starting
 * any agent. The tests cover the current SBC address, the digest response, header lookup,
 * Content-Length repair, the SDP media port, the bridge's rewriting, log folding, the AES and 3DES
 * encryptors and the Linux watchdog's escalation. The conf files are written in @BeforeAll, so
 * they exist before the first getInstance call in this class. Both agents are singletons, so
 * fields that one test sets (credentials, bridge flags) stay set for the tests that run after it.
 */
package net.cysadex.sbc;

import static net.cysadex.sbc.TestSupport.printed;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// the rules the jobs rest on, on agents that are not started
class RulesTest {

	/**
	 * The body is 5 + 20 + 24 = 49 characters, and the contentLength test depends on that count.
	 */
	static final String SDP = "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 4000 RTP/AVP 0\r\n";
	/**
	 * Content-Length is deliberately 3, not 49, for the update test, and call-id is written in
	 * lower case for the case-insensitive lookup.
	 */
	static final String INVITE = "INVITE sip:555@127.0.0.1:5566 SIP/2.0\r\n"
			+ "Via: SIP/2.0/UDP 127.0.0.1:5070;branch=z9hG4bKabc\r\n"
			+ "From: <sip:300@127.0.0.1>;tag=1\r\nTo: <sip:555@127.0.0.1>\r\n"
			+ "call-id: rules-call\r\nCSeq: 7 INVITE\r\nContact: <sip:300@127.0.0.1:5070>\r\n"
			+ "Content-Type: application/sdp\r\nContent-Length: 3\r\n\r\n" + SDP;

	@BeforeAll
	static void conf() throws Exception {
		// Only the primary is in use for these tests, because fallback is not started.
		TestSupport.writeConf("CryptAgent.conf", "PrimarySBC=127.0.0.1", "SecondarySBC=127.0.0.2");
		TestSupport.writeConf("AuthBridge.conf", "debug=false");
	}

	// before any key, the SBC that SIP goes to is the resolved primary, not the address written in the code
	@Test
	void currentSbcIsTheResolvedPrimaryFromTheStart() {
		// The value must equal the PrimarySBC written in @BeforeAll.
		assertEquals("127.0.0.1", CryptAgent.getInstance()._SBCIPAddrDest);
		assertEquals("127.0.0.1", AuthBridge.getInstance()._SBCIPAddrDest);
	}

	/**
	 * buildMD5 is private, so reflection is used to call it. Its arguments are realm, method, uri
	 * and nonce. The username and password come from the agent's _authBridgeAuth and _authBridgePW
	 * fields.
	 */
	static String digest(Object agent, String method, String uri) throws Exception {
		Method buildMD5 = agent.getClass().getDeclaredMethod("buildMD5", String.class, String.class, String.class, String.class);
		buildMD5.setAccessible(true);
		return (String) buildMD5.invoke(agent, "testrealm@host.com", method, uri, "dcd98b7102dd2f0e8b11d0f600bfb0c093");
	}

	// RFC 2617's example credentials, without qop as the agents send it: MD5(HA1:nonce:HA2) in lowercase hex
	@Test
	void digestResponseOfBothAgents() throws Exception {
		CryptAgent cryptAgent = CryptAgent.getInstance();
		// These fields must be set before digest() is called, because buildMD5 reads them.
		cryptAgent._authBridgeAuth = "Mufasa";
		cryptAgent._authBridgePW = "Circle Of Life";
		AuthBridge authBridge = AuthBridge.getInstance();
		authBridge._authBridgeAuth = "Mufasa";
		authBridge._authBridgePW = "Circle Of Life";
		assertEquals("670fd8c2df070c60b045671b8b24ff02", digest(cryptAgent, "GET", "/dir/index.html"));
		assertEquals("670fd8c2df070c60b045671b8b24ff02", digest(authBridge, "GET", "/dir/index.html"));
		// HA2 hashes the method with the URI, so INVITE and GET with the same URI must give
		// different responses.
		assertFalse(digest(cryptAgent, "INVITE", "/dir/index.html").equals(digest(cryptAgent, "GET", "/dir/index.html")));
	}

	@Test
	void findLineIgnoresCaseAndFailsOnAMissingField() throws Exception {
		// CryptAgent's findLine is an instance method and AuthBridge's is static. "Call-ID"
		// matches the message's "call-id:" line, and the value after the colon comes back trimmed.
		assertEquals("rules-call", CryptAgent.getInstance().findLine("Call-ID", INVITE));
		assertEquals("7 INVITE", AuthBridge.findLine("cseq", INVITE));
		// A missing header throws rather than returning null, for both agents.
		assertThrows(Exception.class, () -> CryptAgent.getInstance().findLine("Expires", INVITE));
		assertThrows(Exception.class, () -> AuthBridge.findLine("Expires", INVITE));
	}

	@Test
	void contentLengthIsTheBodysSize() throws Exception {
		// The expected header is "Content-Length: 49", replacing the declared 3.
		String fixed = "Content-Length: " + SDP.length() + "\r\n";
		assertTrue(CryptAgent.getInstance().updateContentLenght(INVITE).contains(fixed));
		assertTrue(AuthBridge.getInstance().updateContentLength(INVITE).contains(fixed));
		// no body, or the agents' own "OK": left as they are
		String empty = "BYE sip:555@127.0.0.1 SIP/2.0\r\nContent-Length: 0\r\n\r\n";
		assertEquals(empty, CryptAgent.getInstance().updateContentLenght(empty));
		assertEquals(empty, AuthBridge.getInstance().updateContentLength(empty));
		// A message that has no blank line separating headers from body ("OK") comes back
		// unchanged.
		assertEquals("OK", CryptAgent.getInstance().updateContentLenght("OK"));
		// only the Content-Length header changes, to the body's size in UTF-8 bytes
		String other = INVITE.replace("CSeq: 7", "Max-Forwards: 3\r\nCSeq: 3") + "s=Caf\u00e9\r\n";
		// The old length and the new Max-Forwards and CSeq values are all 3, so the check proves
		// that only the Content-Length header is rewritten. The added body line "s=Café\r\n" is 8
		// characters but 9 UTF-8 bytes, because é takes two, so the expected length is 49 + 9 =
		// 58.
		String otherFixed = "\r\nMax-Forwards: 3\r\nCSeq: 3 INVITE\r\n";
		String otherSize = "Content-Length: " + (SDP.length() + 9) + "\r\n";
		for (String sent : new String[] { CryptAgent.getInstance().updateContentLenght(other), AuthBridge.getInstance().updateContentLength(other) }) {
			assertTrue(sent.contains(otherFixed) && sent.contains(otherSize), sent);
		}
	}

	@Test
	void rtpPortOfTheSdpsMedia() throws Exception {
		// The port is read from the "m=<type> <port>" line of the requested media type, here
		// m=audio 4000.
		assertEquals(4000, CryptAgent.getInstance().findRTPPortSDP(INVITE, CryptAgent.SDPMEDIATYPE.audio));
		assertEquals(4002, AuthBridge.getInstance().findRTPPortSDP(INVITE.replace("m=audio 4000", "m=image 4002"), AuthBridge.SDPMEDIATYPE.image));
		// The SDP has no m=image line, and "OPTIONS" has no SDP at all; both cases throw.
		assertThrows(Exception.class, () -> CryptAgent.getInstance().findRTPPortSDP(INVITE, CryptAgent.SDPMEDIATYPE.image));
		assertThrows(Exception.class, () -> AuthBridge.getInstance().findRTPPortSDP("OPTIONS", AuthBridge.SDPMEDIATYPE.audio));
	}

	// the bridge keeps the phone's INVITE for the digest and sends it on as CSeq 8888 with its own branch;
	// the phone's REGISTER for the bridged number it answers itself
	@Test
	void bridgeRewritesThePhonesInviteAndAnswersItsRegister() throws Exception {
		CryptAgent cryptAgent = CryptAgent.getInstance();
		// _authBridgeDID "300" matches the From user of INVITE. These bridge flags stay on the
		// singletons after this test.
		cryptAgent._authBridge = true;
		cryptAgent._authBridgeDID = "300";
		AuthBridge authBridge = AuthBridge.getInstance();
		authBridge._authBridge = true;
		authBridge._authBridgeDID = "300";
		InetSocketAddress phone = new InetSocketAddress("127.0.0.1", 5070);
		String register = INVITE.replace("INVITE", "REGISTER");

		for (String sent : new String[] { cryptAgent.authBridgeInternalReceived(phone, INVITE), authBridge.authBridgeInternalReceived(phone, INVITE) }) {
			// The branch is the phone's z9hG4bKabc with "1." put in front of it.
			assertTrue(sent.contains("\r\nCSeq: 8888 INVITE\r\n") && sent.contains(";branch=1.z9hG4bKabc\r\n"), sent);
		}
		assertEquals(INVITE, cryptAgent._authBridgeLastSIPMessageINVITE);
		assertEquals(INVITE, authBridge._authBridgeLastSIPMessageINVITE);
		// A null result means nothing is forwarded, because the agent answers the REGISTER itself.
		assertNull(cryptAgent.authBridgeInternalReceived(phone, register));
		assertNull(authBridge.authBridgeInternalReceived(phone, register));
		// Every 300 becomes 301, so the REGISTER is for a number other than the bridged one and is
		// passed through unchanged. This case is checked on CryptAgent only.
		String otherNumber = register.replace("300", "301");
		assertEquals(otherNumber, cryptAgent.authBridgeInternalReceived(phone, otherNumber));
	}

	static LogRecord record(String message) {
		LogRecord record = new LogRecord(Level.INFO, message);
		// The formatted line carries the source method name, which is why the expected text reads
		// "INF : run A".
		record.setSourceMethodName("run");
		return record;
	}

	@Test
	void formatterFoldsRepeatsUntilTheNextNewMessage() {
		// With a buffer of 6, "A" is written as [1], and the next two "A" give empty strings. "B"
		// then writes a summary ("nbr:2") before "[2] ... B".
		FormatterLogBasic formatter = new FormatterLogBasic(6);
		assertTrue(formatter.format(record("A")).endsWith("[1] INF : run A\n"));
		assertEquals("", formatter.format(record("A")));
		assertEquals("", formatter.format(record("A")));
		String next = formatter.format(record("B"));
		assertTrue(next.startsWith("messages repeated latest [1]nbr:2 \n") && next.endsWith("[2] INF : run B\n"), next);
		// one repeat is written out as it was
		formatter.format(record("C"));
		formatter.format(record("C"));
		String[] lines = formatter.format(record("D")).split("\n");
		// With exactly one repeat, "D" writes the held C again as a normal line with its first
		// number [3], not a summary, followed by "[4] ... D".
		assertTrue(lines.length == 2 && lines[0].endsWith("[3] INF : run C") && lines[1].endsWith("[4] INF : run D"), Arrays.toString(lines));
		// a formatter without buffer writes every message
		assertTrue(new FormatterLogBasic(0).format(record("A")).endsWith("INF : run A\n"));
	}

	@Test
	void encryptorsRoundTripAndRefuseWhenDisabled() throws Exception {
		byte[] clear = "INVITE sip:555@sip.carrier.example SIP/2.0".getBytes("UTF-8");
		// The boolean selects AES-256 when true and AES-128 when false. The same key bytes are
		// used for both.
		EncryptorAES aes128 = new EncryptorAES("key-one".getBytes(), false);
		EncryptorAES aes256 = new EncryptorAES("key-one".getBytes(), true);
		assertArrayEquals("key-one".getBytes(), aes128.getSecretKey());
		byte[] crypted = aes128.encrypt(clear, 0, clear.length);
		// Only the first clear.length bytes are compared, because the ciphertext can be longer
		// than the clear text.
		assertFalse(Arrays.equals(clear, Arrays.copyOf(crypted, clear.length)));
		assertArrayEquals(clear, aes128.decrypt(crypted, 0, crypted.length));
		byte[] crypted256 = aes256.encrypt(clear, 0, clear.length);
		assertArrayEquals(clear, aes256.decrypt(crypted256, 0, crypted256.length));
		// The same key gives different ciphertext in 128 and 256 mode.
		assertFalse(Arrays.equals(crypted, crypted256));
		// A different key cannot decrypt this ciphertext, and the call throws.
		assertThrows(Exception.class, () -> new EncryptorAES("key-two".getBytes(), false).decrypt(crypted, 0, crypted.length));

		// The key is 24 bytes, the three 8-byte keys of triple DES.
		Encryptor3Des des = new Encryptor3Des("0123456789abcdefghijklmn".getBytes());
		byte[] desCrypted = des.encrypt(clear, 0, clear.length);
		assertArrayEquals(clear, des.decrypt(desCrypted, 0, desCrypted.length));

		aes128.disableEncryptor();
		des.disableEncryptor();
		// Once disabled, the encryptor throws instead of passing data through.
		assertThrows(Exception.class, () -> aes128.encrypt(clear, 0, clear.length));
		assertThrows(Exception.class, () -> des.decrypt(crypted, 0, crypted.length));
	}

	@Test
	void watchDogEscalatesWarningsThenRestartsTwice() throws Exception {
		LinuxWatchDog watchDog = new LinuxWatchDog();
		// With "echo" as the command, the restart command is printed instead of being run, which
		// is why the output contains "cmd:echo CAService restart".
		watchDog.serviceExec = "echo";
		List<String> steps = new ArrayList<String>();
		String out = printed(() -> {
			// Each report moves the status one step. The fifth and tenth steps restart, and the
			// last step, RESTARTED2_4, repeats after that.
			for (int i = 0; i < 15; i++) {
				watchDog.report("test");
				steps.add(watchDog._testStatus.name());
			}
			return true;
		});
		assertEquals(Arrays.asList("WARNING_1", "WARNING_2", "WARNING_3", "SEVERE", "RESTART", "RESTARTED_1", "RESTARTED_2",
				"RESTARTED_3", "RESTARTED_4", "RESTART2", "RESTARTED2_1", "RESTARTED2_2", "RESTARTED2_3", "RESTARTED2_4",
				"RESTARTED2_4"), steps);
		// Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one is
		// the number of restarts, here 2.
		assertEquals(2, out.split("cmd:echo CAService restart", -1).length - 1);
		// testOK resets the status to OK from any step.
		watchDog.testOK();
		assertEquals(LinuxWatchDog.TEST_STATUS.OK, watchDog._testStatus);
	}

	// no agent answers: the test's timeout (2 s) reports first, and the failed answer (3 s) of the same test
	// does not report again before the retest 3 s later
	@Test
	void watchDogReportsATimedOutTestOnce() throws Exception {
		LinuxWatchDog watchDog = new LinuxWatchDog();
		watchDog.serviceExec = "echo";
		String out = printed(() -> {
			watchDog.startService(2, 600);
			// Five seconds cover the timeout at 2 s and the failed answer at 3 s, but end before
			// the retest at about 6 s, which would move the status on to WARNING_2.
			Thread.sleep(5000);
			return true;
		});
		// The timers are cancelled so that they do not keep reporting during the tests that
		// follow.
		watchDog._timerService.cancel();
		watchDog._timerReTestGotProblem.cancel();
		assertEquals(LinuxWatchDog.TEST_STATUS.WARNING_1, watchDog._testStatus, out);
	}
}
