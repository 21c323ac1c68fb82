package net.cysadex.sbc;

import static net.cysadex.sbc.TestSupport.await;
import static net.cysadex.sbc.TestSupport.group;
import static net.cysadex.sbc.TestSupport.writeConf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// CryptAgent's inbound call options: the SBC stand-in calls the registered phone through the agent.
// An option, once loaded, stays: the tests add them in the order of their precedence.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CryptAgentInboundTest {

	/**
	 * With inboundusertosize=4 the first test expects user 5551234567 to arrive as 4567, while the
	 * 2-digit user 12 arrives unchanged.
	 */
	static final List<String> CONF = new ArrayList<String>(Arrays.asList("PrimarySBC=127.0.0.1",
			"SecondarySBC=127.0.0.2", "fallbackEnabled=false", "inboundusertosize=4"));
	static TestSupport.StandIn sbc;
	static TestSupport.Phone phone;

	@BeforeAll
	static void start() throws Exception {
		sbc = new TestSupport.StandIn("127.0.0.1");
		writeConf("CryptAgent.conf", CONF.toArray(new String[0]));
		CAServiceStart2.main(new String[0]);
		// The phone registers only once the agent holds its key, that is, once encryptorAESIRTP is
		// non-null.
		await("the key", 20, () -> CryptAgent.getInstance().encryptorAESIRTP != null);
		phone = new TestSupport.Phone();
		assertTrue(phone.register().startsWith("SIP/2.0 200"));
	}

	@AfterAll
	static void stop() throws Exception {
		phone.close();
		sbc.close();
	}

	/**
	 * Appends to the shared CONF, so every earlier option is still written out with the new one.
	 */
	static void addOption(String line) throws Exception {
		CONF.add(line);
		writeConf("CryptAgent.conf", CONF.toArray(new String[0]));
		// The reply is ignored. The command is sent only to make the agent read the rewritten
		// conf.
		CAcmd.sendMessageToCryptAgent("debug check", 3000);
	}

	// the stand-in calls; the phone gets the INVITE and answers 200, which reaches the stand-in
	static String[] call(String command) throws Exception {
		int mark = sbc.mark();
		sbc.command(command);
		String invite = phone.receive();
		// The 200 copies the INVITE's Via, From, To, Call-ID and CSeq values, adds ";tag=phone" to
		// To, and carries an empty body.
		String ok = "SIP/2.0 200 OK\r\n";
		for (String name : new String[] { "Via", "From", "To", "Call-ID", "CSeq" })
			ok += name + ": " + group("\r\n" + name + ": ([^\r]*)", invite) + (name.equals("To") ? ";tag=phone" : "") + "\r\n";
		phone.send(ok + "Content-Length: 0\r\n\r\n");
		await("the phone's 200 at the SBC", 5, () -> sbc.since(mark).contains("SIP/2.0 200 OK"));
		String atSbc = sbc.since(mark);
		// Returns the INVITE as the phone saw it, and the StandIn's output from its first "SIP/2.0
		// 200 OK" onward.
		return new String[] { invite, atSbc.substring(atSbc.indexOf("SIP/2.0 200 OK")) };
	}

	@Test
	@Order(1)
	void userToSizeKeepsTheLastDigitsOfLongerUsers() throws Exception {
		// 5551234567 has 10 digits and the size is 4, so the phone sees 4567 in both the request
		// line and To.
		String[] call = call("call 5551234567");
		assertTrue(call[0].startsWith("INVITE sip:4567@") && call[0].contains("To: <sip:4567@"), call[0]);
		// and the phone's answer carries the SBC's user again
		assertTrue(call[1].contains("To: <sip:5551234567@"), call[1]);
		assertTrue(call("call 12")[0].startsWith("INVITE sip:12@"));
	}

	@Test
	@Order(2)
	void forceNumberIsTheCalledUserThePhoneSees() throws Exception {
		// With a forced number the phone sees 777 instead of the 4567 that the size rule would
		// give.
		addOption("inboundtoforcenumber=777");
		String[] call = call("call 5551234567");
		assertTrue(call[0].startsWith("INVITE sip:777@") && call[0].contains("To: <sip:777@"), call[0]);
		assertTrue(call[1].contains("To: <sip:5551234567@"), call[1]);
	}

	@Test
	@Order(3)
	void calledPartyIdGoesBeforeTheOthers() throws Exception {
		addOption("inboundtoforcepcalledpartyid=true");
		// The call command carries a second number, 8889, and that is what the phone sees, ahead
		// of the forced 777.
		String[] call = call("call 5551234567 8889");
		assertTrue(call[0].startsWith("INVITE sip:8889@") && call[0].contains("To: <sip:8889@"), call[0]);
		assertTrue(call[1].contains("To: <sip:5551234567@"), call[1]);
	}

	@Test
	@Order(4)
	void randomDelayAnswersTryingAndACancelStopsTheInvite() throws Exception {
		// With a 1-second delay, the StandIn gets "100 trying" before the INVITE reaches the
		// phone.
		addOption("inboundrandomdelaysec=1");
		int mark = sbc.mark();
		assertTrue(call("call 5551234567 8889")[0].startsWith("INVITE sip:8889@"));
		assertTrue(sbc.since(mark).contains("SIP/2.0 100 trying"));

		// With 60 seconds the INVITE is still held when the cancel arrives. The CANCEL is answered
		// with 200, and the phone gets nothing within 1.5 seconds.
		addOption("inboundrandomdelaysec=60");
		mark = sbc.mark();
		sbc.command("call 5551234567");
		sbc.command("cancel");
		int from = mark;
		await("the CANCEL answered", 5, () -> sbc.since(from).contains("CSeq: 1 CANCEL"));
		assertTrue(sbc.since(mark).contains("SIP/2.0 200 OK"));
		phone.sip.setSoTimeout(1500);
		assertThrows(SocketTimeoutException.class, () -> phone.receive());
	}
}
