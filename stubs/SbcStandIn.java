/*
 * STAND-IN, not the real server: a small working replacement for the SBC (session border controller) and the
 * log-upload server that CryptAgent and AuthBridge are clients of, so that the agents run on this machine.
 * It does the work from what it receives; it is not the maker's code.
 *
 *   java -cp target/classes stubs/SbcStandIn.java <bind address> <user> <password> [<upload http port, 8088>]
 *
 * from the project's root, after mvn package. On the bind address:
 *   TLS 6443   "GET AESKEY|AES256KEY <instance>" is answered with one random key per run; the AES side's cipher
 *              is new EncryptorAES(key, aes256) as the last GET asked. Its self-signed key store is made with
 *              keytool on first start in target/sbc-standin/sbc.p12 (password changeit): the agents trust it
 *              with -Djavax.net.ssl.trustStore=target/sbc-standin/sbc.p12 -Djavax.net.ssl.trustStorePassword=changeit
 *   UDP 5066   CryptAgent's SIP, AES; UDP 5065 AuthBridge's SIP, plain. "CHECK IT" is answered "OK". SIP is
 *              answered as registrar and called party of the one account <user>/<password> (MD5 digest).
 *   media      one port per side, echoing what it gets to the sender (decrypted and encrypted again on the AES side)
 *   UDP 20000  echoes what it gets (the installers' RTP check)
 *   HTTP       POST ?filename=..&instance=.. : the log upload, decrypted and saved in target/sbc-standin/uploads/
 * Lines on standard input: "call <user> [<called party id>]" sends an INVITE to the last accepted REGISTER,
 * "cancel" cancels that call, "exit" sends EXIT there. Each message received is printed, decrypted.
 */

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import com.sun.net.httpserver.HttpServer;

import net.cysadex.sbc.EncryptorAES;
import net.cysadex.sbc.FormatUtil;
import net.cysadex.sbc.RandomString;

public class SbcStandIn {

	static final File DIR = new File("target/sbc-standin");
	static final String STORE_PASSWORD = "changeit";
	static final String REALM = "sbc.standin";
	// the key CryptAgent's uploadLogTimer encrypts the logs with
	static final String UPLOAD_KEY = "UPLOAD_LOG_KEY_PLACEHOLDER";

	final InetAddress _bind;
	final String _user;
	final String _password;
	final String _key = new RandomString(16).nextString();
	volatile EncryptorAES _cipher = null;
	final Set<String> _nonces = ConcurrentHashMap.newKeySet();
	volatile Side _registeredSide = null;
	volatile SocketAddress _registeredAddr = null;
	volatile String _lastInvite = null;

	class Side {
		final String _name;
		final boolean _aes;
		final DatagramSocket _sip;
		final DatagramSocket _media;

		Side(String name, boolean aes, int port) throws Exception {
			_name = name;
			_aes = aes;
			_sip = new DatagramSocket(port, _bind);
			_media = new DatagramSocket(0, _bind);
			start("sip " + name, () -> { while (true) receiveSIP(); });
			start("media " + name, () -> { while (true) echo(_media, this); });
		}

		byte[] open(byte[] data, int length) throws Exception {
			return _aes ? _cipher.decrypt(data, 0, length) : java.util.Arrays.copyOf(data, length);
		}

		byte[] seal(byte[] data) throws Exception {
			return _aes ? _cipher.encrypt(data, 0, data.length) : data;
		}

		void send(String message, SocketAddress to) throws Exception {
			byte[] data = seal(message.getBytes("UTF-8"));
			_sip.send(new DatagramPacket(data, data.length, to));
		}

		void receiveSIP() throws Exception {
			byte[] buffer = new byte[65535];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			_sip.receive(packet);
			String message;
			try {
				message = new String(open(buffer, packet.getLength()), "UTF-8");
			} catch (Exception e) {
				System.out.println("[" + _name + "] from " + packet.getSocketAddress() + ": can not decrypt, dropped (" + e + ")");
				return;
			}
			System.out.println("[" + _name + "] from " + packet.getSocketAddress() + ":\n" + message);
			try {
				handle(this, packet.getSocketAddress(), message);
			} catch (Exception e) {
				System.out.println("[" + _name + "] not answered: " + e);
			}
		}

		String sdp() {
			String ip = _bind.getHostAddress();
			return "v=0\r\no=sbc 1 1 IN IP4 " + ip + "\r\ns=-\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\n"
					+ "m=audio " + _media.getLocalPort() + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
		}

		String contact() {
			return "<sip:sbc@" + _bind.getHostAddress() + ":" + _sip.getLocalPort() + ">";
		}
	}

	SbcStandIn(InetAddress bind, String user, String password) {
		_bind = bind;
		_user = user;
		_password = password;
	}

	interface Loop {
		void run() throws Exception;
	}

	static void start(String name, Loop loop) {
		new Thread(() -> {
			try {
				loop.run();
			} catch (Exception e) {
				System.out.println(name + " stopped: " + e);
			}
		}, name).start();
	}

	// what arrives is sent back to the sender; side null: as it came
	static void echo(DatagramSocket socket, Side side) throws Exception {
		byte[] buffer = new byte[65535];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		socket.receive(packet);
		try {
			byte[] data = side == null ? java.util.Arrays.copyOf(buffer, packet.getLength()) : side.seal(side.open(buffer, packet.getLength()));
			socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
		} catch (Exception e) {
			System.out.println("media from " + packet.getSocketAddress() + " dropped: " + e);
		}
	}

	static String header(String message, String name) {
		for (String line : message.split("\r\n")) {
			if (line.isEmpty())
				break;
			if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
				return line.substring(name.length() + 1).trim();
		}
		return null;
	}

	static String md5(String data) throws Exception {
		return FormatUtil.toHex(MessageDigest.getInstance("MD5").digest(data.getBytes("UTF-8")));
	}

	static String reply(String request, String status, String headers, String body) {
		StringBuilder ret = new StringBuilder("SIP/2.0 " + status + "\r\n");
		for (String line : request.split("\r\n")) {
			if (line.regionMatches(true, 0, "Via:", 0, 4))
				ret.append(line).append("\r\n");
		}
		String to = header(request, "To");
		ret.append("From: ").append(header(request, "From")).append("\r\n");
		ret.append("To: ").append(to).append(to.contains(";tag=") ? "" : ";tag=" + Integer.toHexString(header(request, "Call-ID").hashCode())).append("\r\n");
		ret.append("Call-ID: ").append(header(request, "Call-ID")).append("\r\n");
		ret.append("CSeq: ").append(header(request, "CSeq")).append("\r\n");
		ret.append(headers);
		ret.append("Content-Length: ").append(body.length()).append("\r\n\r\n").append(body);
		return ret.toString();
	}

	boolean digestAccepted(String method, String credentials) throws Exception {
		Map<String, String> param = new HashMap<String, String>();
		Matcher matcher = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(credentials);
		while (matcher.find())
			param.put(matcher.group(1).toLowerCase(), matcher.group(2));
		if (!_user.equals(param.get("username")) || !REALM.equals(param.get("realm")) || !_nonces.contains(param.get("nonce")))
			return false;
		String expected = md5(md5(_user + ":" + REALM + ":" + _password) + ":" + param.get("nonce") + ":" + md5(method + ":" + param.get("uri")));
		return expected.equals(param.get("response"));
	}

	void handle(Side side, SocketAddress from, String message) throws Exception {
		if (message.startsWith("CHECK IT")) {
			side.send("OK", from);
			return;
		}
		// responses and ACK are taken silently
		if (message.startsWith("SIP/2.0") || message.startsWith("ACK "))
			return;
		String method = message.substring(0, message.indexOf(' '));
		if (!method.equals("REGISTER") && !method.equals("INVITE")) {
			side.send(reply(message, "200 OK", "", ""), from);
			return;
		}
		boolean register = method.equals("REGISTER");
		String credentials = header(message, "Authorization");
		if (credentials == null)
			credentials = header(message, "Proxy-Authorization");
		if (credentials == null) {
			String nonce = new RandomString(16).nextString();
			_nonces.add(nonce);
			String challenge = "Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", algorithm=MD5\r\n";
			side.send(register ? reply(message, "401 Unauthorized", "WWW-Authenticate: " + challenge, "")
					: reply(message, "407 Proxy Authentication Required", "Proxy-Authenticate: " + challenge, ""), from);
		} else if (!digestAccepted(method, credentials)) {
			side.send(reply(message, "403 Forbidden", "", ""), from);
		} else if (register) {
			_registeredSide = side;
			_registeredAddr = from;
			String expires = header(message, "Expires");
			side.send(reply(message, "200 OK", "Contact: " + header(message, "Contact") + "\r\n"
					+ (expires != null ? "Expires: " + expires + "\r\n" : ""), ""), from);
		} else {
			side.send(reply(message, "200 OK", "Contact: " + side.contact() + "\r\nContent-Type: application/sdp\r\n", side.sdp()), from);
		}
	}

	void call(String user, String calledPartyId) throws Exception {
		Side side = _registeredSide;
		InetSocketAddress to = (InetSocketAddress) _registeredAddr;
		if (side == null) {
			System.out.println("no REGISTER accepted yet");
			return;
		}
		String host = _bind.getHostAddress() + ":" + side._sip.getLocalPort();
		String body = side.sdp();
		String invite = "INVITE sip:" + user + "@" + to.getAddress().getHostAddress() + ":" + to.getPort() + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP " + host + ";branch=z9hG4bK" + new RandomString(10).nextString() + "\r\n"
				+ "Max-Forwards: 70\r\n"
				+ "From: <sip:sbc@" + host + ">;tag=" + new RandomString(8).nextString() + "\r\n"
				+ "To: <sip:" + user + "@" + host + ">\r\n"
				+ "Call-ID: " + new RandomString(12).nextString() + "\r\n"
				+ "CSeq: 1 INVITE\r\n"
				+ "Contact: " + side.contact() + "\r\n"
				+ (calledPartyId != null ? "P-Called-Party-ID: <sip:" + calledPartyId + "@" + host + ">\r\n" : "")
				+ "Content-Type: application/sdp\r\n"
				+ "Content-Length: " + body.length() + "\r\n\r\n" + body;
		_lastInvite = invite;
		side.send(invite, to);
		System.out.println("[" + side._name + "] INVITE sent to " + to);
	}

	void cancel() throws Exception {
		String invite = _lastInvite;
		if (invite == null) {
			System.out.println("no call to cancel");
			return;
		}
		String cancel = "CANCEL " + invite.split(" ")[1] + " SIP/2.0\r\n";
		for (String name : new String[] { "Via", "Max-Forwards", "From", "To", "Call-ID" })
			cancel += name + ": " + header(invite, name) + "\r\n";
		cancel += "CSeq: 1 CANCEL\r\nContent-Length: 0\r\n\r\n";
		_registeredSide.send(cancel, _registeredAddr);
		System.out.println("[" + _registeredSide._name + "] CANCEL sent to " + _registeredAddr);
	}

	void exit() throws Exception {
		if (_registeredSide == null) {
			System.out.println("no REGISTER accepted yet");
			return;
		}
		_registeredSide.send("EXIT", _registeredAddr);
		System.out.println("[" + _registeredSide._name + "] EXIT sent to " + _registeredAddr);
	}

	void keyServer() throws Exception {
		File store = new File(DIR, "sbc.p12");
		if (!store.exists()) {
			DIR.mkdirs();
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "sbc",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=SBC stand-in",
					"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", STORE_PASSWORD,
					"-keypass", STORE_PASSWORD).inheritIO().start().waitFor();
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keyStore.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, STORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(6443, 50, _bind);
		start("key", () -> {
			while (true) {
				try (Socket client = server.accept()) {
					client.setSoTimeout(10000);
					String request = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
					System.out.println("[key] from " + client.getRemoteSocketAddress() + ": " + request);
					String[] words = request == null ? new String[0] : request.split(" ");
					if (words.length >= 2 && words[0].equals("GET") && (words[1].equals("AESKEY") || words[1].equals("AES256KEY"))) {
						_cipher = new EncryptorAES(_key.getBytes(), words[1].equals("AES256KEY"));
						Writer out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));
						out.write(_key + "\n");
						out.flush();
					}
				} catch (Exception e) {
					System.out.println("[key] " + e);
				}
			}
		});
	}

	void uploadServer(int port) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(_bind, port), 0);
		http.createContext("/", exchange -> {
			int code = 200;
			String answer = "OK";
			try {
				if (!exchange.getRequestMethod().equals("POST"))
					throw new Exception("POST only");
				Map<String, String> query = new HashMap<String, String>();
				for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
					String[] kv = pair.split("=", 2);
					query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
				}
				byte[] body = exchange.getRequestBody().readAllBytes();
				byte[] plain = new EncryptorAES(UPLOAD_KEY.getBytes(), false).decrypt(body, 0, body.length);
				File uploads = new File(DIR, "uploads");
				uploads.mkdirs();
				File saved = new File(uploads, new File(query.get("filename")).getName());
				Files.write(saved.toPath(), plain);
				System.out.println("[upload] " + query.get("filename") + " from " + query.get("instance") + ": " + plain.length + " bytes, saved in " + saved);
			} catch (Exception e) {
				code = 400;
				answer = e.toString();
				System.out.println("[upload] refused: " + answer);
			}
			byte[] data = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(code, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		http.start();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("Usage: java -cp target/classes stubs/SbcStandIn.java <bind address> <user> <password> [<upload http port>]");
			return;
		}
		int httpPort = args.length > 3 ? Integer.parseInt(args[3]) : 8088;
		SbcStandIn sbc = new SbcStandIn(InetAddress.getByName(args[0]), args[1], args[2]);
		sbc.keyServer();
		sbc.new Side("aes", true, 5066);
		sbc.new Side("plain", false, 5065);
		DatagramSocket rtpCheck = new DatagramSocket(20000, sbc._bind);
		start("rtp check", () -> { while (true) echo(rtpCheck, null); });
		sbc.uploadServer(httpPort);
		System.out.println("SBC stand-in ready on " + args[0] + ": key 6443, SIP 5066 (AES) and 5065 (plain), RTP check 20000, upload http " + httpPort);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] words = line.trim().split("\\s+");
			try {
				if (words[0].equals("call") && words.length >= 2)
					sbc.call(words[1], words.length > 2 ? words[2] : null);
				else if (words[0].equals("cancel"))
					sbc.cancel();
				else if (words[0].equals("exit"))
					sbc.exit();
				else if (!words[0].isEmpty())
					System.out.println("commands: call <user> [<called party id>] | cancel | exit");
			} catch (Exception e) {
				System.out.println(line + ": " + e);
			}
		}
	}
}
