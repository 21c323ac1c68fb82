package net.cysadex.sbc;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

// what the tests share: the SBC stand-in started as the README says, a SIP phone, bounded polls
final class TestSupport {

	static final File BASEDIR = new File(System.getProperty("basedir", "."));
	static final String USER = "300";
	static final String PASSWORD = "secret";

	interface Check {
		boolean ok() throws Exception;
	}

	// polls every 100 ms, fails after the given seconds
	static void await(String what, int seconds, Check check) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			try {
				if (check.ok())
					return;
			} catch (Exception e) {
				// not yet
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out waiting for " + what);
	}

	// the agent's .conf in the working directory (the fork's own folder, target/test-run)
	static void writeConf(String name, String... lines) throws Exception {
		Files.write(new File(System.getProperty("user.dir"), name).toPath(), Arrays.asList(lines), StandardCharsets.ISO_8859_1);
	}

	static String readFile(String name) throws Exception {
		return new String(Files.readAllBytes(new File(System.getProperty("user.dir"), name).toPath()), StandardCharsets.UTF_8);
	}

	// what main prints, the agents' own threads included
	static String printed(Check run) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			run.ok();
		} finally {
			System.setOut(out);
		}
		return buffer.toString("UTF-8");
	}

	// a line on the agent's TCP console, given a second to be read before the connection closes
	static void writeOverTcp(String line) throws Exception {
		try (Socket console = new Socket("127.0.0.1", 5566)) {
			console.getOutputStream().write(line.getBytes("UTF-8"));
			Thread.sleep(1000);
		}
	}

	static String md5(String data) throws Exception {
		return FormatUtil.toHex(MessageDigest.getInstance("MD5").digest(data.getBytes("UTF-8")));
	}

	static String group(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(matcher.find(), regex + " not in:\n" + text);
		return matcher.group(1);
	}

	// the window of that class that the program's main opened
	static <T extends Frame> T window(Class<T> type) {
		for (Frame frame : Frame.getFrames()) {
			if (type.isInstance(frame) && frame.isDisplayable())
				return type.cast(frame);
		}
		return null;
	}

	static AbstractButton button(Container container, String text) {
		for (Component component : container.getComponents()) {
			if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText()))
				return (AbstractButton) component;
			AbstractButton inside = component instanceof Container ? button((Container) component, text) : null;
			if (inside != null)
				return inside;
		}
		return null;
	}

	// a click on the event thread, returning at once (the click may open a modal dialog)
	static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	// the installers' check buttons listen to the mouse press
	static void press(AbstractButton button) throws Exception {
		SwingUtilities.invokeAndWait(() -> button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
	}

	// stubs/SbcStandIn.java, started as the README says, account USER/PASSWORD
	static final class StandIn implements AutoCloseable {
		final Process process;
		final StringBuffer output = new StringBuffer();

		StandIn(String bind) throws Exception {
			assertTrue(InetAddress.getByName("primary.sbc.example").isLoopbackAddress()
					&& InetAddress.getByName("sbc2.sipvendor.example").isLoopbackAddress(),
					"point the SBC names at this machine first, as the README says");
			process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
					"stubs/SbcStandIn.java", bind, USER, PASSWORD).directory(BASEDIR).redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
			Thread reader = new Thread(() -> {
				try (InputStream in = process.getInputStream()) {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) > 0)
						output.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
				} catch (Exception e) {
					// ended
				}
			});
			reader.setDaemon(true);
			reader.start();
			await("the SBC stand-in on " + bind, 60, () -> output.indexOf("SBC stand-in ready") >= 0);
		}

		// a line on its standard input: call, cancel, exit
		void command(String line) throws Exception {
			OutputStream in = process.getOutputStream();
			in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			in.flush();
		}

		int mark() {
			return output.length();
		}

		String since(int mark) {
			return output.substring(mark);
		}

		@Override
		public void close() throws Exception {
			process.destroy();
			process.waitFor();
		}
	}

	// a test class with the primary and the secondary SBC stand-in, started before its own @BeforeAll, closed after its @AfterAll
	abstract static class WithStandIns {
		static StandIn primary;
		static StandIn secondary;

		@BeforeAll
		static void startStandIns() throws Exception {
			primary = new StandIn("127.0.0.1");
			secondary = new StandIn("127.0.0.2");
		}

		@AfterAll
		static void closeStandIns() throws Exception {
			primary.close();
			secondary.close();
		}
	}

	// a SIP phone on 127.0.0.1 talking to the agent's UDP port 5566, its RTP socket on rtpAddress
	static final class Phone implements AutoCloseable {
		final String user;
		final DatagramSocket sip;
		final DatagramSocket rtp;

		Phone(String user, String rtpAddress) throws Exception {
			this.user = user;
			sip = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
			rtp = new DatagramSocket(new InetSocketAddress(rtpAddress, 0));
			sip.setSoTimeout(5000);
			rtp.setSoTimeout(5000);
		}

		Phone() throws Exception {
			this(USER, "127.0.0.1");
		}

		int port() {
			return sip.getLocalPort();
		}

		void send(String message) throws Exception {
			byte[] data = message.getBytes("UTF-8");
			sip.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 5566));
		}

		String receive() throws Exception {
			DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
			sip.receive(packet);
			return new String(packet.getData(), 0, packet.getLength(), "UTF-8");
		}

		// the next response that is not provisional
		String receiveFinal() throws Exception {
			String message;
			while ((message = receive()).startsWith("SIP/2.0 1"))
				;
			return message;
		}

		String sdp() {
			String ip = rtp.getLocalAddress().getHostAddress();
			// the session id is the RTP port: the agents rewrite the media line's port only
			return "v=0\r\no=phone " + rtp.getLocalPort() + " 1 IN IP4 " + ip + "\r\ns=-\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\nm=audio " + rtp.getLocalPort() + " RTP/AVP 0\r\n";
		}

		String request(String method, String toUser, int cseq, String callId, String headers, String body) {
			return method + " sip:" + toUser + "@127.0.0.1:5566 SIP/2.0\r\n"
					+ "Via: SIP/2.0/UDP 127.0.0.1:" + port() + ";branch=z9hG4bK" + callId + cseq + "\r\n"
					+ "From: <sip:" + user + "@127.0.0.1>;tag=" + user + "\r\n"
					+ "To: <sip:" + toUser + "@127.0.0.1>\r\n"
					+ "Call-ID: " + callId + "\r\n"
					+ "CSeq: " + cseq + " " + method + "\r\n"
					+ "Contact: <sip:" + user + "@127.0.0.1:" + port() + ">\r\n"
					+ headers
					+ (body.isEmpty() ? "" : "Content-Type: application/sdp\r\n")
					+ "Content-Length: " + body.length() + "\r\n\r\n" + body;
		}

		// the request again with its digest for the challenge, in the header the challenge asks for
		String authorize(String request, String challenge) throws Exception {
			String method = request.substring(0, request.indexOf(' '));
			String uri = request.split(" ")[1];
			String realm = group("realm=\"([^\"]*)\"", challenge);
			String nonce = group("nonce=\"([^\"]*)\"", challenge);
			String response = md5(md5(user + ":" + realm + ":" + PASSWORD) + ":" + nonce + ":" + md5(method + ":" + uri));
			String header = (challenge.contains("WWW-Authenticate") ? "Authorization" : "Proxy-Authorization")
					+ ": Digest username=\"" + user + "\",realm=\"" + realm + "\",nonce=\"" + nonce + "\",uri=\"" + uri
					+ "\",response=\"" + response + "\",algorithm=MD5\r\n";
			int firstLine = request.indexOf("\r\n") + 2;
			return request.substring(0, firstLine) + header + request.substring(firstLine);
		}

		// REGISTER, answered 401, again with the digest: the final answer
		String register() throws Exception {
			String register = request("REGISTER", user, 1, "reg" + port(), "Expires: 600\r\n", "");
			send(register);
			String challenge = receiveFinal();
			assertTrue(challenge.startsWith("SIP/2.0 401"), challenge);
			send(authorize(register.replace("1 REGISTER", "2 REGISTER"), challenge));
			return receiveFinal();
		}

		// INVITE with SDP, answered 407, ACK, again with the digest: the final answer
		String invite(String toUser, String callId) throws Exception {
			String invite = request("INVITE", toUser, 1, callId, "", sdp());
			send(invite);
			String challenge = receiveFinal();
			assertTrue(challenge.startsWith("SIP/2.0 407"), challenge);
			send(request("ACK", toUser, 1, callId, "", ""));
			send(authorize(invite.replace("1 INVITE", "2 INVITE"), challenge));
			return receiveFinal();
		}

		// without credentials, behind the authentication bridge: its REGISTER answered by the bridge, then its
		// INVITE answered 100 by the bridge and, once the bridge has answered the SBC's challenge, 200
		void assertBridgedRegisterAndCall(String callId) throws Exception {
			send(request("REGISTER", user, 1, callId + "-reg", "", ""));
			assertTrue(receive().startsWith("SIP/2.0 200"));
			send(request("INVITE", "555", 1, callId, "", sdp()));
			String trying = receive();
			assertTrue(trying.startsWith("SIP/2.0 100") && trying.contains("\r\nCSeq: 1 INVITE\r\n"), trying);
			String ok = receive();
			assertTrue(ok.startsWith("SIP/2.0 200") && ok.contains("m=audio"), ok);
		}

		// a REGISTER on the agent's TCP console: the first line of the answer on the same connection
		String registerOverTcp() throws Exception {
			try (Socket console = new Socket("127.0.0.1", 5566)) {
				console.setSoTimeout(5000);
				OutputStream out = console.getOutputStream();
				out.write(request("REGISTER", user, 1, "tcp" + port(), "", "").replace("UDP", "TCP").getBytes("UTF-8"));
				out.flush();
				return new BufferedReader(new InputStreamReader(console.getInputStream(), "UTF-8")).readLine();
			}
		}

		// RTP to the address and port of an SDP: what comes back to this phone's RTP socket
		String rtpEcho(String sdpMessage, String payload) throws Exception {
			byte[] data = payload.getBytes("UTF-8");
			rtp.send(new DatagramPacket(data, data.length, InetAddress.getByName(group("c=IN IP4 (\\S+)", sdpMessage)),
					Integer.parseInt(group("m=audio (\\d+)", sdpMessage))));
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			rtp.receive(packet);
			return new String(packet.getData(), 0, packet.getLength(), "UTF-8");
		}

		@Override
		public void close() {
			sip.close();
			rtp.close();
		}
	}

	private TestSupport() {
	}
}
