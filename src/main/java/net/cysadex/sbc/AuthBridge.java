/*
 * Relays SIP over UDP between local clients on port 5566 and a remote server on port 5065,
 * rewriting this host's address to the server's in one direction and back in the other, and relays
 * RTP through per-call local UDP ports. One selector thread reads the listening channel and one
 * outbound channel per client address, and hands each datagram to processMessage. processMessage
 * either runs a text command (debug, authbridge, sipcheck) or rewrites the SIP message and
 * forwards it; two more selector threads copy RTP packets. When the auth bridge mode is on, the
 * class answers the client's REGISTER and INVITE itself, registers to the server with its own
 * digest credentials, and re-sends challenged INVITEs with an Authorization header. Channels
 * opened off a selector's thread are queued and registered by the thread that owns that selector,
 * and a TCP console on the same port number exchanges SIP text tagged with the _tcpTagSocket
 * address.
 */
package net.cysadex.sbc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class AuthBridge {
	enum UPDATETYPE
	{NORMAL,TESTPRIMARY,TESTSECONDARY};
	
	/**
	 * Constant names are lowercase because findRTPPortSDP builds its regex as "m=" plus the name,
	 * matching SDP lines such as m=audio 4000 RTP/AVP 0.
	 */
	public enum SDPMEDIATYPE
	{audio,video,image};
	
	/**
	 * Created eagerly when the class loads, so the constructor's DNS lookups and config file read
	 * run once, before main or any caller uses the instance.
	 */
	private static AuthBridge instance = new AuthBridge();
	
	/**
	 * Serves the main listener thread for the listening channel and for every per-client outbound
	 * SIP channel; other threads queue channels in _channelSIPToAddDest instead of registering
	 * them here.
	 */
	private Selector _selector;
	private DatagramChannel _UDPChannelIntern;
	private Thread _thSBCMainSocketsListener; 
	/**
	 * Milliseconds each select waits, so every listener loop rechecks stopIT and its thread
	 * ownership at least twice per second even with no traffic.
	 */
	private static final int selectorTimeout = 500;  //Selector.select(timeout)
	/**
	 * Literal kept only when the lookup of _SBCHostAddrDest1 in the constructor fails; the same
	 * holds for the secondary pair below.
	 */
	public String _SBCIPAddrDest1 = "203.0.113.10";
	public static final String _SBCHostAddrDest1 = "primary.sbc.example";
	public String _SBCIPAddrDest2 = "203.0.113.20";
	public static final String _SBCHostAddrDest2 = "secondary.sbc.example";
	/**
	 * Every outgoing SIP datagram is sent to this address, and it is the text swapped with the
	 * local address in both directions; after construction only the activity timer changes it.
	 */
	public String _SBCIPAddrDest = _SBCIPAddrDest1;
	
	private static final int _SBCIPPortDest = 5065;
	/**
	 * Used for both the UDP SIP listener and the TCP console ServerSocket; they can share the
	 * number because UDP and TCP ports are separate spaces.
	 */
	public static final int _LocalSIPPortServer = 5566;
	private static final int _CheckActivityTimeSecs = 30;
	/**
	 * Unanswered SIP sends allowed before the watchdog logs; each time it is exceeded it grows by
	 * 10 (10, 20, 30...), and any reply from the server resets it to 10.
	 */
	private int _CheckActivityThreasholdNbr = 10;
	private static final int _CheckActivityThreasholdNbrDefault = 10;
	
	/**
	 * Incremented by sendExtern, zeroed when the server answers or when the watchdog logs.
	 */
	private long _sentSIPWithoutReceived = 0;
	/**
	 * Set by any SIP or RTP datagram from the server side and cleared on each 30 s tick, so a
	 * pending switch happens only after a full quiet interval.
	 */
	private boolean _SBCActivity = false;
	boolean _debug = false;
	
	/**
	 * Next ports tried for binding: outbound SIP channels from 5567 and server-facing RTP channels
	 * from 6000, each stepping by 2; checkSize wraps them back at 7567 and 8000.
	 */
	int _actualSIPExternPort = 5567;
	int _actualRtpExternPort = 6000;
	int _actualRtpInternPort = 9000;
	
	/**
	 * Set by stop; all three selector loops test it each pass and leave their loop.
	 */
	private boolean stopIT = false;
	
	Timer timerCheckActivity = null;
	boolean someHappened = false;
	/**
	 * Prefix for every log line, month, day and time with no year.
	 */
	private static final SimpleDateFormat loggerDateSdf = new SimpleDateFormat("MMM/d HH:mm:ss");
	/**
	 * Target address the watchdog moves _SBCIPAddrDest to once a tick finds no server activity;
	 * null means no switch is pending.
	 */
	private String _SBCIPAddrDestSWITCH = null;
	
	/**
	 * Auth bridge settings come from the config file or from the authbridge command; the port
	 * stays text and is parsed only in startBases.
	 */
	boolean _authBridge = false;
	String _authBridgeDID = null;
	String _authBridgeAuth = null;
	String _authBridgePW = null;
	String _authBridgeIP = null;
	String _authBridgePORT = null;
	/**
	 * Status text appended to the debug reply: "REG in progress", "REG succeed" or "REG failed".
	 */
	String _authBridgeLastMessage = "";
	/**
	 * Address of the bridged local client: built from authBridgeIP and authBridgePORT at start,
	 * set to _tcpTagSocket by the authbridge command, then replaced by the sender of each
	 * REGISTER, OPTIONS or INVITE the client sends.
	 */
	SocketAddress _authBridgeSocketAddr = null;
	/**
	 * Fires authBridgeREGISTER every 45 s while the auth bridge is enabled; cancelled and
	 * recreated whenever the settings change.
	 */
	Timer _authBridgeTimer = null;

	Properties _config = new Properties();
	
	/**
	 * Resolves both server host names, keeping the literal addresses when lookup fails, then loads
	 * AuthBridge.conf from the working directory; a missing or unreadable file is logged and
	 * leaves every setting at its default, so debug and authBridge stay false.
	 */
	private AuthBridge()
	{
		try
		{
			_SBCIPAddrDest1 = InetAddress.getByName(_SBCHostAddrDest1).getHostAddress();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		_SBCIPAddrDest = _SBCIPAddrDest1;
		try
		{
			_SBCIPAddrDest2 = InetAddress.getByName(_SBCHostAddrDest2).getHostAddress();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		//Restore Param
		try {
			FileInputStream fis = new FileInputStream(System.getProperty("user.dir")+"/"+_configFile);
			_config.load(fis);
			fis.close();
		} catch (Exception e) {
			System.out.println("Restore Param failed [ "+System.getProperty("user.dir")+"/"+_configFile+" ]");
			e.printStackTrace();
		}
		try
		{
			String debugProp = _config.getProperty("debug", "false");
			if (debugProp.equals("true"))
				_debug = true;
			// Credentials are read even when authBridge is false, so a later debug reply still
			// reports them whenever a DID is set.
			String authBridgeProp = _config.getProperty("authBridge", "false");
			_authBridgeDID = _config.getProperty("authBridgeDID");
			_authBridgeAuth = _config.getProperty("authBridgeAuth");
			_authBridgePW = _config.getProperty("authBridgePW");
			_authBridgeIP = _config.getProperty("authBridgeIP");
			_authBridgePORT = _config.getProperty("authBridgePORT");
			if (authBridgeProp.equals("true"))
			{
				_authBridge = true;
				System.out.println("restore authbridge enabled "+_authBridgeDID);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static AuthBridge getInstance()
	{
		return instance;
	}
	
	/**
	 * Flags the loops to stop, cancels both timers, closes the SIP listening channel and the
	 * console server socket, then empties _history, removing each call's RTP channels from their
	 * maps before closing them.
	 */
	public void stop()
	{
		System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" Stop service");
		stopIT = true;
		stopCheckActivity();
		if(_authBridgeTimer != null) {
			_authBridgeTimer.cancel();
			_authBridgeTimer = null;
		}
		// The accept loop runs only while timerConsole is its own thread, so clearing it ends that
		// loop at its next 2 s timeout.
		timerConsole = null;
		try
		{
			_UDPChannelIntern.close();
		} catch (IOException e1)
		{
			e1.printStackTrace();
		}
		try
		{
			serverConsoleServerSocket.close();
		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
		serverConsoleServerSocket = null;
		
		while(_history.size() != 0) {
			String callID = _history.poll();
			// A Call-ID still in the history may already have been removed by checkSize, which is
			// why a missing mapping is skipped.
			RtpMaping rtpMaping = _mapNatRTPClientCallID.get(callID);
			if(rtpMaping != null) {
				try
				{
					_mapNatRTPClientCallID.remove(callID);
					if(rtpMaping._localChannelClient != null) {
						_mapNatRTPClient.remove(rtpMaping._localChannelClient);
						if(rtpMaping._localChannelClient.socket().isBound()) {
							try {
								rtpMaping._localChannelClient.socket().close();
								rtpMaping._localChannelClient.disconnect();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					if(rtpMaping._localChannelDest != null) {
						
						_mapNatRTPDest.remove(rtpMaping._localChannelDest);
						if(rtpMaping._localChannelDest.socket().isBound()) {
							try {
								rtpMaping._localChannelDest.socket().close();
								rtpMaping._localChannelDest.disconnect();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Starts the non-blocking service and shows a small window whose label reports either the
	 * bound address or the bind failure; closing the window exits the JVM and with it the listener
	 * threads.
	 */
	public static void main(String[] args)
	{
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setTitle("AuthBridge");
		try
		{
			AuthBridge.getInstance().start();
			frame.add(new JLabel(" Ready, listening on "+AuthBridge.getLocalHostIPAddr()+":"+_LocalSIPPortServer));
		}
		catch (Exception e)
		{
			try
			{
				frame.add(new JLabel(" Failed tryed to bind on "+AuthBridge.getLocalHostIPAddr()+":"+_LocalSIPPortServer));
			} catch (Exception e2)
			{
				e2.printStackTrace();
			}
			e.printStackTrace();
		}
		frame.setBounds(100, 100, 300, 100);
		frame.setVisible(true);
	}
	
	/**
	 * Returns after launching the SIP loop on its own thread.
	 */
	public void start() throws Exception
    {
        startBases();
        initSIPListeningDontBlock();
    }
	/**
	 * Runs the SIP loop on the calling thread, so this returns only once stop is called or another
	 * thread takes over the listener.
	 */
	public void startBlocked() throws Exception
    {
        startBases();
        initSIPListeningBlocked();
    }

	/**
	 * Opens the main selector only once, binds the UDP listener, then starts the console, the 30 s
	 * watchdog and both RTP threads; binding throws if port 5566 is taken, before any of those
	 * start. With the auth bridge on, REGISTER is first sent 3 s after start and then every 45 s.
	 */
	private void startBases() throws Exception
	{
		System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" Starting SIPAuthBridge "+version);
		if(_selector == null) {
			_selector = Selector.open();
		}
		_UDPChannelIntern = DatagramChannel.open();
		_UDPChannelIntern.configureBlocking(false);
		_UDPChannelIntern.socket().bind(new InetSocketAddress(_LocalSIPPortServer));
		// Read readiness is the only interest registered; the loop logs any other readyOps as
		// unhandled.
		_UDPChannelIntern.register(_selector, SelectionKey.OP_READ);
		System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" Listening on " + AuthBridge.getLocalHostIPAddr() + ":" + _LocalSIPPortServer);
		startServerConsole();
		
		startCheckActivity();
		startRtpMapingDest();
		startRtpMapingClient();
		
		if(_authBridge) {
			// authBridgePORT must be a decimal port; a missing or malformed value throws
			// NumberFormatException here and aborts startBases.
			_authBridgeSocketAddr = new InetSocketAddress(_authBridgeIP, Integer.valueOf(_authBridgePORT));
			if(_authBridgeTimer != null) {
				_authBridgeTimer.cancel();
				_authBridgeTimer = null;
			}
			_authBridgeTimer = new Timer();
			_authBridgeTimer.scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					authBridgeREGISTER();
				}
			}, 3000, 45000);
		}
	}

	public void stopCheckActivity() {
		if(timerCheckActivity != null) {
			timerCheckActivity.cancel();
			timerCheckActivity = null;
		}
	}
		
	/**
	 * Creates the watchdog only if none is running. Each tick logs and raises the threshold when
	 * unanswered sends exceed it, applies a pending server switch only if no server traffic
	 * arrived since the previous tick, then clears the activity flag. Example: threshold 10 and 11
	 * unanswered sends, so the tick logs, zeroes the counter and sets the threshold to 20.
	 */
	public void startCheckActivity() {
		if(timerCheckActivity == null) {
			timerCheckActivity = new Timer();
			timerCheckActivity.scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					try {
						if(_sentSIPWithoutReceived > _CheckActivityThreasholdNbr) {
							System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" "+_CheckActivityThreasholdNbr+" packets sent, no received in "+_CheckActivityTimeSecs+"sec, updateKey");
							_sentSIPWithoutReceived = 0;
							_CheckActivityThreasholdNbr+=_CheckActivityThreasholdNbrDefault;
						}
						if(_SBCIPAddrDestSWITCH!=null) {
							if(!_SBCActivity){
									System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" Ready to switch to "+_SBCIPAddrDestSWITCH);
									_SBCIPAddrDest = _SBCIPAddrDestSWITCH;
									_SBCIPAddrDestSWITCH = null;
							}
						}
						_SBCActivity = false;
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, _CheckActivityTimeSecs*1000, _CheckActivityTimeSecs*1000);
		}
	}
	
	private void initSIPListeningDontBlock()
	{
		_thSBCMainSocketsListener = new Thread(new Runnable()
		{
			
			@Override
			public void run()
			{
				initSIPListening();
			}
		});
		_thSBCMainSocketsListener.setName("SBC Main Sockets listener");
		_thSBCMainSocketsListener.start();
	}
	/**
	 * Records the calling thread as owner so the ownership check inside initSIPListening passes on
	 * it.
	 */
	private void initSIPListeningBlocked() {
		_thSBCMainSocketsListener = Thread.currentThread();
		initSIPListening();
	}
	/**
	 * Each pass registers queued outbound channels, waits up to 500 ms, then reads one datagram
	 * per ready key and hands it to processMessage as UTF-8 text. The loop ends when stopIT is set
	 * or when another thread has been stored in _thSBCMainSocketsListener.
	 */
	private void initSIPListening()
	{
		System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" Thread SBC Main Sockets listener Ready");
		// 32767 bytes; receive drops whatever part of a larger datagram does not fit.
		ByteBuffer buffer = ByteBuffer.allocate(32*1024-1);
		while(!stopIT) {
			if(_thSBCMainSocketsListener != Thread.currentThread()) {
				break;
			}
			try
			{
				// Registration is done here, on the selector's own thread between selects, because
				// registering from another thread would wait for a running select to return.
				while(!_channelSIPToAddDest.isEmpty()) {
					DatagramChannel channel = _channelSIPToAddDest.poll();
					channel.register(_selector, SelectionKey.OP_READ);
				}
				_selector.select(selectorTimeout);
				Iterator<SelectionKey> iter = _selector.selectedKeys().iterator();
				String sipMessage = null;
				while (iter.hasNext()) {
					sipMessage = null;
					try
					{
						SelectionKey key = iter.next();
						iter.remove();
						// Compared as an exact value, which works because OP_READ is the only
						// interest registered.
						switch (key.readyOps()) {
							case SelectionKey.OP_READ:
								SocketAddress clientAddress = null; 
								buffer.clear();
								
								DatagramChannel channel = (DatagramChannel)key.channel();
								clientAddress = channel.receive(buffer);
								
								sipMessage = new String(buffer.array(), 0, buffer.position(), "UTF-8");
								// The buffer is passed on so processMessage can tell received
								// datagrams from messages it builds itself, which carry a null
								// buffer.
								processMessage(channel, clientAddress, sipMessage, buffer);
								break;
							default:
								System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" unhandled " + key.readyOps());
								break;
						}
						
					} catch (Exception e)
					{
						// The catch sits inside the key loop, so a failure on one message leaves
						// the other ready keys and the loop running.
						e.printStackTrace();
						if(sipMessage != null && _debug)
							System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" SIPMessage prob: " + sipMessage.toString());
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" Thread SBC Main Sockets listener exited");
	}
	/**
	 * ibranchNewInvite holds the Via branch of the bridged client's last OPTIONS; when the server
	 * next sends an INVITE it becomes ibranch, and xbranch takes everything after "branch=" on
	 * that INVITE's Via line. Messages to the server then have ibranch replaced by xbranch, and
	 * messages from the server the reverse; both values are used as regular expressions.
	 */
	String ibranchNewInvite = null;
	String ibranch = null;
	String xbranch = null;
	
	/**
	 * Local text commands are handled first and answered on the channel they arrived on; anything
	 * else is SIP. From the listening channel a message is rewritten (RTP port, header case, auth
	 * lines, local address to server address) and sent through that client's outbound channel;
	 * from an outbound channel it is rewritten back and sent to the client that owns the channel.
	 * A null buffer marks a message built here, which skips authBridgeInternalReceived.
	 */
	private void processMessage(DatagramChannel channel, SocketAddress clientAddress, String sipMessage, ByteBuffer buffer) throws Exception
	{
		// the commands are taken only from a UDP sender on this machine (the TCP console's tag address is not one)
		if((sipMessage.startsWith("debug ") || sipMessage.startsWith("authbridge") || sipMessage.startsWith("sipcheck"))
				&& !((InetSocketAddress)clientAddress).getAddress().isLoopbackAddress() && NetworkInterface.getByInetAddress(((InetSocketAddress)clientAddress).getAddress()) == null)
			return;
		// Replies "<debug> <version> <authBridge>", e.g. "true v1.4.6 false", followed by the
		// bridge fields and last status when a DID is set; "debug" with any other word only
		// reports.
		if(sipMessage.startsWith("debug ")) {
			if(sipMessage.startsWith("debug true")) {
				_debug = true;
				System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" debug on");
			}
			else if(sipMessage.startsWith("debug false")) {
				_debug = false;
				System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" debug off");
			}
			// Stored at once so the setting survives a restart, since the constructor reads it
			// back.
			_config.setProperty("debug", Boolean.toString(_debug));
			try
			{
				FileOutputStream fos = new FileOutputStream(System.getProperty("user.dir")+"/"+_configFile);
				_config.store(fos, "AuthBridge config");
				fos.flush();
				fos.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			String ret = Boolean.toString(_debug)+" "+version+" "+Boolean.toString(_authBridge);
			if(_authBridgeDID != null) {
				try {
					// Without a socket address yet, the console tag address is reported; if the
					// address cannot be printed the catch builds the same line from the raw config
					// strings.
					if(_authBridgeSocketAddr == null)
						_authBridgeSocketAddr = _tcpTagSocket;
					ret += " "+_authBridgeDID+" "+_authBridgeAuth+" "+_authBridgePW+" "+((InetSocketAddress)_authBridgeSocketAddr).getAddress().getHostAddress()+" "+((InetSocketAddress)_authBridgeSocketAddr).getPort()+" "+_authBridgeLastMessage;
				}
				catch (Exception e) {
					ret += " "+_authBridgeDID+" "+_authBridgeAuth+" "+_authBridgePW+" "+_authBridgeIP+" "+_authBridgePORT+" "+_authBridgeLastMessage;
				}
			}
			byte[] retOK = ret.getBytes();
			channel.send(ByteBuffer.wrap(retOK, 0, retOK.length), clientAddress);
			
			return;
		}
		else if(sipMessage.startsWith("authbridge")) {
			// _authBridge is cleared before the final REGISTER, so buildRegisterMessage marks it
			// ;expires=0 and the server drops the registration.
			if(sipMessage.startsWith("authbridge disabled")) {
				_authBridge = false;
				if(_authBridgeTimer != null) {
					_authBridgeTimer.cancel();
					_authBridgeTimer = null;
				}
				// Resetting to -1 makes the 20 s guard pass, so the final REGISTER goes out
				// immediately.
				authBridgeLastTimeRegister = -1;
				authBridgeREGISTER();
				System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" authbridge disabled");
				_config.setProperty("authBridge", Boolean.toString(_authBridge));
				try
				{
					FileOutputStream fos = new FileOutputStream(System.getProperty("user.dir")+"/"+_configFile);
					_config.store(fos, "AuthBridge config");
					fos.flush();
					fos.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				// Expects "authbridge <DID> <auth> <password> <ip> <port>" separated by single
				// spaces; indexes 1 to 5 must exist or the split access throws.
				String[] splited = sipMessage.split(" ");
				// The current identity is first unregistered: with _authBridge false the REGISTER
				// still carries the old DID and ;expires=0.
				_authBridge = false;
				authBridgeLastTimeRegister = -1;
				authBridgeREGISTER();
				_authBridge = true;

				_authBridgeDID = splited[1];
				_authBridgeAuth = splited[2];
				_authBridgePW = splited[3];
				_authBridgeIP = splited[4];
				_authBridgePORT = splited[5];
				// The new client is first assumed to be the TCP console client until a REGISTER,
				// OPTIONS or INVITE arrives from it over UDP.
				_authBridgeSocketAddr = _tcpTagSocket;
				if(_authBridgeTimer != null) {
					_authBridgeTimer.cancel();
					_authBridgeTimer = null;
				}
				
				// A new From tag, Call-ID and rinstance make the server see the new registration
				// as a separate one from the old identity.
				_authBridgeFromTag = _authBridgeBranch.nextString();
				_authBridgeCallID = _authBridgeBranch.nextString();
				_authBridgeRInstance = _authBridgeBranch.nextString();
				authBridgeLastTimeRegister = -1;
				_authBridgeTimer = new Timer();
				_authBridgeTimer.scheduleAtFixedRate(new TimerTask()
				{
					@Override
					public void run()
					{
						authBridgeREGISTER();
					}
				}, 1, 45000);
				System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" authbridge enabled "+_authBridgeDID);
				_config.setProperty("authBridge", Boolean.toString(_authBridge));
				_config.setProperty("authBridgeDID", _authBridgeDID);
				_config.setProperty("authBridgeAuth", _authBridgeAuth);
				_config.setProperty("authBridgePW", _authBridgePW);
				_config.setProperty("authBridgeIP", _authBridgeIP);
				_config.setProperty("authBridgePORT", _authBridgePORT);
				try
				{
					FileOutputStream fos = new FileOutputStream(System.getProperty("user.dir")+"/"+_configFile);
					_config.store(fos, "AuthBridge config");
					fos.flush();
					fos.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			String ret = "ok";
			byte[] retOK = ret.getBytes();
			channel.send(ByteBuffer.wrap(retOK, 0, retOK.length), clientAddress);
			
			return;
		}
		else if(sipMessage.startsWith("sipcheck1")) {
			System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" sipcheck primary");
			byte[] retOK;
			try {
				sendCheckSIP(true);
				retOK = "OK".getBytes();
			} catch (Exception e) {
				retOK = "failed".getBytes();
				System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" failed to sipcheck primary");
				e.printStackTrace();
				System.err.println(e.toString());
			}
			channel.send(ByteBuffer.wrap(retOK, 0, retOK.length), clientAddress);
			
			return;
		}
		else if(sipMessage.startsWith("sipcheck2")) {
			System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" sipcheck secondary");
			byte[] retOK;
			try {
				sendCheckSIP(false);
				retOK = "OK".getBytes();
			} catch (Exception e) {
				retOK = "failed".getBytes();
				System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" failed to sipcheck secondary");
				e.printStackTrace();
				System.err.println(e.toString());
			}
			channel.send(ByteBuffer.wrap(retOK, 0, retOK.length), clientAddress);
			
			return;
		}

		someHappened = true;
		if (clientAddress != null)
		{
			RtpMaping sipChannel;
			// The channel a datagram arrived on sets the direction: the listening channel means it
			// came from a local client.
			if (channel == _UDPChannelIntern)
			{
				if(_authBridge) {
					if(buffer != null) { // buffer is null for messages built internally
						// May answer the client locally and return null, in which case nothing is
						// forwarded.
						sipMessage = authBridgeInternalReceived(clientAddress, sipMessage);
						if(sipMessage == null)
							return;
					}
				}
				if(_debug)
					System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" From Intern(" + ((InetSocketAddress)clientAddress).getAddress().getHostAddress()+":"+((InetSocketAddress)clientAddress).getPort() + "): \n" + sipMessage.toString());
				// checking SDP, seeking RTP port
				int port = -1;
				try {
					// Audio is tried first and an m=image line is the fallback; the port stays -1
					// when the message carries neither.
					port = findRTPPortSDP(sipMessage, SDPMEDIATYPE.audio);
				} catch (Exception e) {
					try {
						port = findRTPPortSDP(sipMessage, SDPMEDIATYPE.image);
					} catch (Exception e1) {
					}
				}
				if(port != -1) {
					//Replace port
					RtpMaping rtpMaping = null;
					try {
						if(_tcpTagSocket.getAddress().equals(((InetSocketAddress)clientAddress).getAddress())) { // message from the TCP tag client, so use its remote address
							rtpMaping = addMapingIntern(new InetSocketAddress(((InetSocketAddress)serverConsoleSocket.getRemoteSocketAddress()).getAddress(), port), findLine("Call-ID", sipMessage));
						}
						else {
							rtpMaping = addMapingIntern(new InetSocketAddress(((InetSocketAddress)clientAddress).getAddress(), port), findLine("Call-ID", sipMessage));
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						if(_debug) {
							System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" rtp not found");
						}
					}
					try
					{
						// Replaces the client's port in each m= line with the local port of the
						// call's server-facing channel; e.g. m=audio 4000 RTP/AVP 0 becomes
						// m=audio 6002 RTP/AVP 0. If no mapping was made, rtpMaping is null and
						// the catch leaves the SDP unchanged. The body length is then recounted,
						// because the new port may have a different number of digits.
						sipMessage = sipMessage.replaceAll("(?i)(m=\\w+ )"+port+" ", "$1"+ rtpMaping._localChannelDest.socket().getLocalPort()+" ");
						sipMessage = updateContentLength(sipMessage);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Creates the client's outbound channel on its first message, so each client
				// address always talks to the server from its own local port.
				sipChannel = getMapingFromClientAddr(clientAddress);

				sipMessage = replaceFirstLineDomain(sipMessage);
				if(xbranch != null && ibranch!=null)
					sipMessage = sipMessage.replaceAll(ibranch, xbranch);
				// Matching is case sensitive, so only fully uppercase header names are changed to
				// their mixed-case form.
				sipMessage = sipMessage.replaceAll("FROM\\:", "From\\:");
				sipMessage = sipMessage.replaceAll("TO\\:", "To\\:");
				sipMessage = sipMessage.replaceAll("CSEQ\\:", "CSeq\\:");
				sipMessage = sipMessage.replaceAll("CALL-ID\\:", "Call-ID\\:");
				sipMessage = sipMessage.replaceAll("VIA\\:", "Via\\:");
				sipMessage = sipMessage.replaceAll("CONTACT\\:", "Contact\\:");
				sipMessage = sipMessage.replaceAll("CONTENT-LENGTH\\:", "Content-Length\\:");
				sipMessage = sipMessage.replaceAll("SUPPORTED\\:", "Supported\\:");
				sipMessage = sipMessage.replaceAll("CONTENT-TYPE\\:", "Content-Type\\:");
				sipMessage = sipMessage.replaceAll("ALLOW\\:", "Allow\\:");
				sipMessage = sipMessage.replaceAll("SERVER\\:", "Server\\:");
				sipMessage = sipMessage.replaceAll("USER-AGENT\\:", "User-Agent\\:");
				sipMessage = sipMessage.replaceAll("MAX-FORWARDS\\:", "Max-Forwards\\:");

				//Remove Proxy Authorization
				String proxyAuthLine = null;
				try {
					proxyAuthLine = findLine("Proxy-Authorization", sipMessage);
					if(proxyAuthLine != null) {
						// posi is the CRLF before the header and posiEnd the CR ending it;
						// removing that span keeps the CRLF that follows.
						int posi = sipMessage.indexOf("\r\nProxy-Authorization");
						int posiEnd = sipMessage.indexOf("\r",posi+1);//end of Proxy-Authorization line
						sipMessage = sipMessage.substring(0, posi)+sipMessage.substring(posiEnd);
					}
				} catch (Exception e) {
				}
				//Remove Authorization
				String AuthorizationAuthLine = null;
				try {
					// Runs after the Proxy-Authorization removal, since the Authorization pattern
					// would otherwise match inside the Proxy-Authorization line.
					AuthorizationAuthLine = findLine("Authorization", sipMessage);
					if(AuthorizationAuthLine != null) {
						int posi = sipMessage.indexOf("\r\nAuthorization");
						int posiEnd = sipMessage.indexOf("\r",posi+1);//end of Authorization line
						sipMessage = sipMessage.substring(0, posi)+sipMessage.substring(posiEnd);
					}
				} catch (Exception e) {
				}

				int posiSeparator;
				if((posiSeparator = sipMessage.indexOf("\r\n\r\n")) != -1) {
					String b4Sep = sipMessage.substring(0, posiSeparator);
					b4Sep = b4Sep.replaceAll(getLocalHostIPAddr()+"\\:"+_LocalSIPPortServer, _SBCIPAddrDest+"\\:"+_SBCIPPortDest);
					b4Sep = b4Sep.replaceAll(getLocalHostIPAddr(), _SBCIPAddrDest);
					sipMessage = b4Sep + sipMessage.substring(posiSeparator);
				}
				else {
					sipMessage = sipMessage.replaceAll(getLocalHostIPAddr()+"\\:"+_LocalSIPPortServer, _SBCIPAddrDest+"\\:"+_SBCIPPortDest);
					sipMessage = sipMessage.replaceAll(getLocalHostIPAddr(), _SBCIPAddrDest);
				}

				//Add Proxy Authorization
				if(proxyAuthLine != null) {
					// Removed headers are put back right after the start line, so their position
					// in the message changes but their value does not.
					int posiFirstLine = sipMessage.indexOf("\r");
					sipMessage = sipMessage.substring(0, posiFirstLine)+"\r\nProxy-Authorization: "+proxyAuthLine+sipMessage.substring(posiFirstLine);
				}
				//Add Authorization
				if(AuthorizationAuthLine != null) {
					int posiFirstLine = sipMessage.indexOf("\r");
					sipMessage = sipMessage.substring(0, posiFirstLine)+"\r\nAuthorization: "+AuthorizationAuthLine+sipMessage.substring(posiFirstLine);
				}
				
				if(_debug)
					System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" to Extern(localhost:" + sipChannel._localChannelDest.socket().getLocalPort() + "=>"+_SBCIPAddrDest+":"+_SBCIPPortDest+"): \n" + sipMessage.toString());
				sendExtern(sipMessage, sipChannel._localChannelDest);
			}
			else
			{
				//Maybe it's from SBC
				if ((sipChannel = _mapNatSIPDestChannel.get(channel)) != null)
				{
					// Any server reply shows the path works, so both watchdog counters go back to
					// their starting values.
					_CheckActivityThreasholdNbr = _CheckActivityThreasholdNbrDefault;
					_sentSIPWithoutReceived = 0;
					sipMessage = new String(buffer.array(), 0, buffer.position(), "UTF-8");
					//Stop daemon
					if(sipMessage.startsWith("EXIT") &&  _SBCIPAddrDest.equals(((InetSocketAddress)clientAddress).getAddress().getHostAddress().toString())) {
						System.exit(0);
					}
					_SBCActivity = true;
					if(_debug)
						System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" From Extern(localhost:" + channel.socket().getLocalPort() + "<="+_SBCIPAddrDest+":"+_SBCIPPortDest+"): \n" + sipMessage.toString());

					int posiSeparator;
					if((posiSeparator = sipMessage.indexOf("\r\n\r\n")) != -1) {
						String b4Sep = sipMessage.substring(0, posiSeparator);
						b4Sep = b4Sep.replaceAll(_SBCIPAddrDest+"\\:"+_SBCIPPortDest, getLocalHostIPAddr()+"\\:"+_LocalSIPPortServer);
						b4Sep = b4Sep.replaceAll(_SBCIPAddrDest, getLocalHostIPAddr());
						sipMessage = b4Sep + sipMessage.substring(posiSeparator);
					}
					else {
						sipMessage = sipMessage.replaceAll(_SBCIPAddrDest+"\\:"+_SBCIPPortDest, getLocalHostIPAddr()+"\\:"+_LocalSIPPortServer);
						sipMessage = sipMessage.replaceAll(_SBCIPAddrDest, getLocalHostIPAddr());
					}

					// An INVITE from the server after the client sent an OPTIONS fixes the branch
					// pair used by later rewrites.
					if (sipMessage.startsWith("INVITE")&&ibranchNewInvite!=null){
						//Get ibranch
						ibranch = ibranchNewInvite;
						
						//Get xbranch
						String via = findLine("Via", sipMessage);
						xbranch = via.split("branch=")[1];						
					}
					if (xbranch!=null&&ibranch!=null){
						sipMessage = sipMessage.replaceAll(xbranch,ibranch );
					}
					
					if(_debug)
						System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" to Intern(" + ((InetSocketAddress) sipChannel._clientAddr).getAddress() + ":" + ((InetSocketAddress) sipChannel._clientAddr).getPort() + "): \n" + sipMessage.toString());
					// Messages for the bridged client first go through authBridgeExternalReceived;
					// true means the bridge consumed the message and it is not forwarded.
					if(_authBridge && ((InetSocketAddress)_authBridgeSocketAddr).equals((InetSocketAddress) sipChannel._clientAddr)) {
						if(!authBridgeExternalReceived(sipMessage))
							sendIntern(sipMessage, ((InetSocketAddress) sipChannel._clientAddr).getAddress(), ((InetSocketAddress) sipChannel._clientAddr).getPort());
					}
					else {
						sendIntern(sipMessage, ((InetSocketAddress) sipChannel._clientAddr).getAddress(), ((InetSocketAddress) sipChannel._clientAddr).getPort());
					}
				}
				else
				{
					System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" SBC Manager channel unknown");
				}
			}
		}
		else
			System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" clientAddress = null");
	}
	
	
	/**
	 * Last REGISTER response from the server, the source of realm and nonce for the next REGISTER.
	 */
	String _authBridgeLastxRecvSIPMessageREGISTER = null;
	/**
	 * Last INVITE from the bridged client, kept as received so it can be re-sent with credentials
	 * after a challenge.
	 */
	String _authBridgeLastSIPMessageINVITE = null;
	/**
	 * Time of the last REGISTER; -1 forces the next call to send.
	 */
	long authBridgeLastTimeRegister = -1;
	/**
	 * Sends at most one REGISTER per 20 s, and only when a DID and client address are known. The
	 * message is fed to processMessage as if it came from the client, with a null buffer, so it
	 * skips authBridgeInternalReceived, leaves through the client's outbound channel, and the
	 * server's reply returns to authBridgeExternalReceived.
	 */
	public void authBridgeREGISTER() {
		if(_authBridgeDID!=null&&_authBridgeSocketAddr!=null) {
			if ((System.currentTimeMillis() - authBridgeLastTimeRegister) >= 20000){
				authBridgeLastTimeRegister = System.currentTimeMillis();
				try
				{
					_authBridgeLastMessage = "REG in progress";
					processMessage(_UDPChannelIntern, _authBridgeSocketAddr, buildRegisterMessage(), null);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Incremented on every REGISTER, so a re-send after a challenge carries a higher CSeq than the
	 * challenged one.
	 */
	int _authBridgeCSeq = 0;
	/**
	 * Supplies the bridge's From tag, Call-ID and rinstance once each, and a new Via branch for
	 * every REGISTER.
	 */
	RandomString _authBridgeBranch = new RandomString(10);
	String _authBridgeCallID = _authBridgeBranch.nextString();
	String _authBridgeFromTag = _authBridgeBranch.nextString();
	String _authBridgeRInstance = _authBridgeBranch.nextString();
		
	/**
	 * Owned by the RTP client thread; channels reach it only through _channelToAddClient.
	 */
	private Selector _selectorClient;

	/**
	 * Owned by the RTP dest thread; channels reach it only through _channelToAddDest.
	 */
	private Selector _selectorDest;
	
	private String buildRegisterMessage() {
		String ret = "";
		_authBridgeCSeq ++;
		ret = "REGISTER sip:sip.sbc.example SIP/2.0\r\n";
		ret += "From: <sip:"+_authBridgeDID+"@"+"sip.sbc.example>;tag="+_authBridgeFromTag+"\r\n";
		ret += "To: <sip:"+_authBridgeDID+"@"+"sip.sbc.example>\r\n";
		ret += "Via: SIP/2.0/UDP 127.0.0.1:5066;branch="+_authBridgeBranch.nextString()+";rport\r\n";
		ret += "Contact: <sip:"+_authBridgeDID+"@"+"127.0.0.1"+":"+"5066"+";rinstance="+_authBridgeRInstance+";transport=UDP>"+(!_authBridge?";expires=0":"")+"\r\n";
		ret += "Call-ID: "+_authBridgeCallID+"\r\n";
		ret += "Request-Disposition: digestAgent\r\n";
		ret += "CSeq: "+_authBridgeCSeq+" REGISTER\r\n";
		if(_authBridge)
			ret += "Expires: 600\r\n";
		ret += "User-Agent: AuthBridge AuthBridge "+version+"\r\n";
		ret += "Max-Forwards: 70\r\n";
		if(_authBridgeLastxRecvSIPMessageREGISTER != null && _authBridgeLastxRecvSIPMessageREGISTER.contains("nonce")) {
			try {
				String digestRealm = getFeildWithCotation("realm", _authBridgeLastxRecvSIPMessageREGISTER);
				String digestNonce = getFeildWithCotation("nonce", _authBridgeLastxRecvSIPMessageREGISTER);
				String digestUri = "sip:sip.sbc.example";
				ret += "Authorization: Digest username=\""+_authBridgeAuth+"\","+
						"realm=\""+digestRealm+"\","+
						"nonce=\""+digestNonce+"\","+
						"uri=\""+digestUri+"\","+
						"response=\""+buildMD5(digestRealm, "REGISTER", digestUri, digestNonce)+"\","+
						"algorithm=MD5\r\n";
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		ret += "Allow: INVITE, ACK, CANCEL, BYE, NOTIFY, REFER, OPTIONS, UPDATE, PRACK, SUBSCRIBE, INFO\r\n";
		ret += "Content-Length: 0\r\n\r\n";
		return ret;
	}
	
	/**
	 * Builds the ACK for a rejected INVITE from the response's headers, turning the CSeq method
	 * into ACK (e.g. "8888 INVITE" becomes "8888 ACK") and adding ;rport to Via if absent;
	 * findLine throws if any copied header is missing.
	 */
	public String buildACKRequest(String sipUriACK, String sipMessage) throws Exception {
		String ret = "ACK "+sipUriACK+" SIP/2.0\r\n";
		ret += "To: "+findLine("To", sipMessage)+"\r\n";
		ret += "From: "+findLine("From", sipMessage)+"\r\n";
		String via = findLine("Via", sipMessage);
		ret += "Via: "+via+(via.contains(";rport")?"\r\n":";rport\r\n");
		ret += "Call-ID: "+findLine("Call-ID", sipMessage)+"\r\n";
		ret += "CSeq: "+findLine("CSeq", sipMessage).replace("INVITE", "ACK")+"\r\n";
		ret += "Content-Length: 0\r\n\r\n";
		return ret;
	}
	/**
	 * Builds a response with the given status text, copying the request's To, From, Via, Call-ID,
	 * CSeq and Contact; used for the local 200 OK to REGISTER and 100 trying to INVITE.
	 */
	public String buildReplyRequest(String message, String sipMessage) throws Exception {
		String ret = "SIP/2.0 "+message+"\r\n";
		ret += "To: "+findLine("To", sipMessage)+"\r\n";
		ret += "From: "+findLine("From", sipMessage)+"\r\n";
		String via = findLine("Via", sipMessage);
		ret += "Via: "+via+(via.contains(";rport")?"\r\n":";rport\r\n");
		ret += "Call-ID: "+findLine("Call-ID", sipMessage)+"\r\n";
		ret += "CSeq: "+findLine("CSeq", sipMessage)+"\r\n";
		ret += "Contact: "+findLine("Contact", sipMessage)+"\r\n";
		ret += "Content-Length: 0\r\n\r\n";
		return ret;
	}
	
	/**
	 * Same as buildReplyRequest but without a Contact header.
	 */
	public String buildReplyRequestOPTIONS(String message, String sipMessage) throws Exception {
		String ret = "SIP/2.0 "+message+"\r\n";
		ret += "To: "+findLine("To", sipMessage)+"\r\n";
		ret += "From: "+findLine("From", sipMessage)+"\r\n";
		String via = findLine("Via", sipMessage);
		ret += "Via: "+via+(via.contains(";rport")?"\r\n":";rport\r\n");
		ret += "Call-ID: "+findLine("Call-ID", sipMessage)+"\r\n";
		ret += "CSeq: "+findLine("CSeq", sipMessage)+"\r\n";
		ret += "Content-Length: 0\r\n\r\n";
		return ret;
	}

	
	/**
	 * Computes MD5(MD5(user:realm:password):nonce:MD5(method:uri)), each digest turned into text
	 * by FormatUtil.toHex; any exception yields an empty string.
	 */
	private String buildMD5(String digestRealm, String digestMethod, String digestUri, String nonce)
	{
		try
		{
			return FormatUtil.toHex(MessageDigest.getInstance("MD5").digest((FormatUtil.toHex(MessageDigest.getInstance("MD5").digest((_authBridgeAuth+":"+digestRealm+":"+_authBridgePW).getBytes()))+":"+nonce+":"+FormatUtil.toHex(MessageDigest.getInstance("MD5").digest((digestMethod+":"+digestUri).getBytes()))).getBytes()));
		}
		catch (Exception e)
		{
		}
		return "";
	}
	
	/**
	 * The greedy pattern spans to the last quote on the line, so the value is taken by splitting
	 * on quotes: for realm="a",nonce="b" and field realm the pieces are realm=, a, ,nonce=, b and
	 * index 1 gives a. Throws when the field is absent.
	 */
	public String getFeildWithCotation(String feild, String data) throws Exception {
		Matcher matcher = Pattern.compile(feild+"=\"(.*)\"", Pattern.CASE_INSENSITIVE).matcher(data);
		if(matcher.find()) {
			String[] splited = matcher.group().split("\"");
			return splited[1];
		}
		else
			throw new Exception("Feild Cotation ("+feild+") can not be found");
	}
	
	/**
	 * Returns true when the server message belongs to the bridge's own REGISTER or challenged
	 * INVITE and must not reach the client. A REGISTER reply is stored, and a challenge triggers
	 * an authenticated REGISTER at once. For the pending INVITE's Call-ID, a 4xx challenge is
	 * ACKed and the INVITE re-sent with credentials, and 1xx responses are held back; any other
	 * response is forwarded.
	 */
	public boolean authBridgeExternalReceived(String sipmessage) {
		boolean found = false;
		Matcher matcher;
		if(_debug)
			System.out.println("authBridgeExternalReceived: \n"+sipmessage);
		matcher = Pattern.compile("CSeq:\\s\\d+\\sREGISTER", Pattern.CASE_INSENSITIVE).matcher(sipmessage);
		if (matcher.find()) {
			_authBridgeLastxRecvSIPMessageREGISTER = sipmessage;
			
			//Rebuild REGISTER
			if(_authBridgeLastxRecvSIPMessageREGISTER != null && _authBridgeLastxRecvSIPMessageREGISTER.contains("nonce")) {
				// A challenge is answered only while the bridge is enabled; one received after
				// disabling is stored but gets no new REGISTER.
				if(_authBridge&&_authBridgeDID!=null&&_authBridgeSocketAddr!=null) {
					try
					{
						processMessage(_UDPChannelIntern, _authBridgeSocketAddr, buildRegisterMessage(), null);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			else if(sipmessage.startsWith("SIP/2.0 4") && !sipmessage.contains("nonce"))
				_authBridgeLastMessage = "REG failed";
			else if(sipmessage.startsWith("SIP/2.0 200"))
				_authBridgeLastMessage = "REG succeed";
			found = true;
		}
		else if(_authBridgeLastSIPMessageINVITE != null) {
			try {
				// The stored INVITE's Call-ID is used as a regex to spot responses in the same
				// call.
				matcher = Pattern.compile("Call-ID: "+findLine("Call-ID", _authBridgeLastSIPMessageINVITE), Pattern.CASE_INSENSITIVE).matcher(sipmessage);
				if (matcher.find()) {
					if(_debug)
						System.out.println("Call-ID INVITE!!!");
					if(_authBridgeLastSIPMessageINVITE != null && sipmessage.startsWith("SIP/2.0 4") && sipmessage.contains("nonce")) {
						// With a limit of 3 the split keeps the Request-URI at index 1, e.g.
						// "sip:100@host" from "INVITE sip:100@host SIP/2.0".
						String[] splited = _authBridgeLastSIPMessageINVITE.split(" ",3);
						//Send ack
						processMessage(_UDPChannelIntern, _authBridgeSocketAddr, buildACKRequest(splited[1], sipmessage), null);
						try {
							String digestRealm = getFeildWithCotation("realm", sipmessage);
							String digestNonce = getFeildWithCotation("nonce", sipmessage);
							String digestUri = _authBridgeLastSIPMessageINVITE.split(" ",3)[1];
							String _callAuthorization = "";
							// A WWW-Authenticate challenge is answered with Authorization;
							// anything else with Proxy-Authorization.
							if(sipmessage.contains("WWW-Authenticate"))
								_callAuthorization = "Authorization: ";
							else
								_callAuthorization = "Proxy-Authorization: ";
							_callAuthorization += "Digest username=\""+_authBridgeAuth+"\","+
									"realm=\""+digestRealm+"\","+
									"nonce=\""+digestNonce+"\","+
									"uri=\""+digestUri+"\","+
									"response=\""+buildMD5(digestRealm, "INVITE", digestUri, digestNonce)+"\","+
									"algorithm=MD5\r\n";
							_callAuthorization += "Request-Disposition: digestAgent\r\n";
							// Credentials go right after the start line of the stored INVITE.
							int posi = _authBridgeLastSIPMessageINVITE.indexOf("\n");
							String tmp = _authBridgeLastSIPMessageINVITE.substring(0, posi+1)+_callAuthorization+_authBridgeLastSIPMessageINVITE.substring(posi+1);
							// The stored INVITE is the client's original, and the null buffer
							// skips authBridgeInternalReceived, so the re-sent copy keeps the
							// client's CSeq and branch instead of 8888 and the "1." prefix of the
							// challenged one.
							processMessage(_UDPChannelIntern, _authBridgeSocketAddr, tmp, null);
							// Cleared so each INVITE is retried with credentials only once.
							_authBridgeLastSIPMessageINVITE = null;
							found = true;
						} catch (Exception e) {
							e.printStackTrace();
							found = true;
						}
					}
					else if(sipmessage.startsWith("SIP/2.0 1")) {
						found = true;
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				found = false;
			}
		}
		
		return found;
	}
	
	/**
	 * With the bridge on, answers a REGISTER naming the DID with 200 OK and drops it, records an
	 * OPTIONS branch and drops it, and answers an INVITE with 100 trying before forwarding a
	 * modified copy; each of the three also records the sender as the bridged client. Other
	 * messages, or all of them with the bridge off, pass through unchanged.
	 */
	public String authBridgeInternalReceived(SocketAddress clientAddress, String sipMessage) {
		if(_debug)
			System.out.println("authBridgeInternalReceived: \n"+sipMessage);
		if(_authBridge) {
			// Plain substring test: any REGISTER whose text contains the DID anywhere is taken
			// locally.
			if(sipMessage.startsWith("REGISTER ") && sipMessage.contains(_authBridgeDID)) {
				_authBridgeSocketAddr = clientAddress;
				//Send 200OK
				if(_debug)
					System.out.println("set _authBridgeSocketAddr: "+((InetSocketAddress) _authBridgeSocketAddr).getAddress().getHostAddress()+":"+((InetSocketAddress) _authBridgeSocketAddr).getPort()+"\n");
				try {
					String ok = buildReplyRequest("200 OK", sipMessage);
					if(_debug)
						System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" to Intern(" + ((InetSocketAddress) _authBridgeSocketAddr).getAddress() + ":" + ((InetSocketAddress) _authBridgeSocketAddr).getPort() + "): \n" + ok);
					sendIntern(ok, ((InetSocketAddress) _authBridgeSocketAddr).getAddress(), ((InetSocketAddress) _authBridgeSocketAddr).getPort());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}else if (sipMessage.startsWith("OPTIONS ")) {
				_authBridgeSocketAddr = clientAddress;
				//Get ibranch
				try{
					String via = findLine("VIA", sipMessage);
					ibranchNewInvite = via.split("branch=")[1];
					System.out.println("Set Invite Branch: " +ibranchNewInvite);					
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				if(_debug)
					System.out.println("set _authBridgeSocketAddr: "+((InetSocketAddress) _authBridgeSocketAddr).getAddress().getHostAddress()+":"+((InetSocketAddress) _authBridgeSocketAddr).getPort()+"\n");
				return null;
			}else if (sipMessage.startsWith("INVITE ")) {
				_authBridgeSocketAddr = clientAddress;
				if(_debug)
					System.out.println("set _authBridgeSocketAddr: "+((InetSocketAddress) _authBridgeSocketAddr).getAddress().getHostAddress()+":"+((InetSocketAddress) _authBridgeSocketAddr).getPort()+"\n");
				//Send 100 trying
				try {
					
					try {
						String ok = buildReplyRequest("100 trying", sipMessage);
						if(_debug)
							System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" to Intern(" + ((InetSocketAddress) _authBridgeSocketAddr).getAddress() + ":" + ((InetSocketAddress) _authBridgeSocketAddr).getPort() + "): \n" + ok);
						sendIntern(ok, ((InetSocketAddress) _authBridgeSocketAddr).getAddress(), ((InetSocketAddress) _authBridgeSocketAddr).getPort());
					} catch (Exception e) {
						e.printStackTrace();
					}
					_authBridgeLastSIPMessageINVITE = sipMessage;
					String CseqLine = findLine("CSeq", sipMessage).trim();
					// The CSeq value is replaced and every branch gets a "1." prefix, e.g. "CSeq:
					// 1 INVITE" becomes "CSeq: 8888 INVITE". If this throws, the INVITE is
					// forwarded unchanged.
					return sipMessage.replace(CseqLine, "8888 INVITE").replace("branch=", "branch=1.");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				return sipMessage;
			}
			return sipMessage;
		}
		return sipMessage;
	}
	
	/**
	 * Resolves the local host name on every call; a failed lookup or any address starting with
	 * "169." yields 127.0.0.1.
	 */
	public static String getLocalHostIPAddr() {
		String ret = null;
		try
		{
			ret = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		if((ret == null) || ret.startsWith("169.")) {
			ret = "127.0.0.1";
		}
		return ret;
	}
	private String replaceFirstLineDomain(String sipMessage) {
		try
		{
			String firstLineOrig = sipMessage.substring(0, sipMessage.indexOf("\r"));
			String firstLineNew = firstLineOrig.replaceAll(getLocalHostIPAddr()+"\\:"+_LocalSIPPortServer, "sip.sbc.example");
			firstLineNew = firstLineNew.replaceAll(getLocalHostIPAddr(), "sip.sbc.example");
			return sipMessage.replace(firstLineOrig, firstLineNew);
		} catch (Exception e)
		{
		}
		return sipMessage;
	}
	/**
	 * Copies a classpath resource into the working directory in chunks of up to 4092 bytes,
	 * closing both streams when done.
	 */
	private void copyResource(String file) throws Exception {
		InputStream in = getClass().getClassLoader().getResourceAsStream(file);
	    OutputStream out = new FileOutputStream(System.getProperty("user.dir")+"/"+file);

	    byte[] buffer = new byte[4092];
	    int bytes;
	    try {
	    	while((bytes = in.read(buffer))>0) {
	    		out.write(buffer,0,bytes);
	    	}
	    } finally {
	    	out.close();
	    	in.close();
	    }
	}
	/**
	 * Copies the resource only when no file of that name exists yet in the working directory.
	 */
	public void checkFileRsource(String file) throws Exception {
		String prunsrvFile = System.getProperty("user.dir")+"/"+file;
		if(!new File(prunsrvFile).exists()) {
			copyResource(file);
		}
	}
	
	/**
	 * Sends "CHECK IT" to the chosen server's SIP port from the first free even port from 5080,
	 * waits up to 1 s, and throws on a timeout or on any reply not starting with "OK".
	 */
	public void sendCheckSIP(boolean primary) throws Exception {
      String modifiedSentence;
      
      byte[] sendData = "CHECK IT".getBytes();
      DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(primary?_SBCHostAddrDest1:_SBCHostAddrDest2), _SBCIPPortDest);
      DatagramSocket clientSocket = null;
      // A local variable with the field's name, so probing never moves the RTP port counter.
      int _actualRtpExternPort = 5080;
      while(clientSocket == null) {
    	  try {
			clientSocket = new DatagramSocket(_actualRtpExternPort);
		} catch (Exception e) {
		}
		_actualRtpExternPort+=2;
      }
      clientSocket.setSoTimeout(1000);
      byte[] receiveData = new byte[1024];
      DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
      try {
    	  clientSocket.send(sendPacket);
    	  clientSocket.receive(receivePacket);
      } finally {
    	  clientSocket.close();
      }
      modifiedSentence = new String(receivePacket.getData(), 0, receivePacket.getLength());
      System.out.println("FROM SERVER:" + modifiedSentence);
      if(!modifiedSentence.startsWith("OK")) {
    	  throw new Exception("Wrong response: "+modifiedSentence);
      }
	}
	
	private static final String _configFile = "AuthBridge.conf";
	/**
	 * Recounts the body after the blank line in UTF-8 bytes and writes that into Content-Length; a
	 * length of 0 and the literal "OK" are left alone. Example: "Content-Length: 200" with a body
	 * now 202 bytes becomes 202. Throws when no Content-Length header exists.
	 */
	public String updateContentLength(String sipMessage) throws Exception {
		if(sipMessage.equals("OK"))
			return sipMessage;
		String contentSize = findLine("Content-Length", sipMessage).trim();
		if(!contentSize.equals("0")) {
			
			int posiStartContent = sipMessage.indexOf("\r\n\r\n");
			int size = sipMessage.substring(posiStartContent+"\r\n\r\n".length()).getBytes("UTF-8").length;
			return sipMessage.replaceFirst("(?i)(\r\nContent-Length:\\s*)"+contentSize+"\r\n", "$1"+size+"\r\n");
		}
		return sipMessage;
	}
	/**
	 * Returns the port of the first m= line for that media type only; the exception covers both a
	 * missing line and a missing type.
	 */
	public int findRTPPortSDP(String sipMessage, SDPMEDIATYPE media) throws Exception {
		Matcher matcher = Pattern.compile("m="+media+"\\s\\d+\\s", Pattern.CASE_INSENSITIVE).matcher(sipMessage);
		while (matcher.find()) {
			int rtpPort = Integer.valueOf(matcher.group().split(" ")[1]);
			return rtpPort;
		}
		throw new Exception("Can not find RTP Port SDP audio\nIn SipMessage: "+sipMessage);
	}
	/**
	 * Returns the value of the first header with that name, matched case-insensitively, after
	 * exactly ": " up to the CR; throws when none exists. The field is used as a regular
	 * expression.
	 */
	public static String findLine(String field, String text) throws Exception {
		Matcher matcher = Pattern.compile(field+": .*\r", Pattern.CASE_INSENSITIVE).matcher(text);
		while (matcher.find()) {
			return matcher.group().substring((field+": ").length(), matcher.group().length()-1);
		}
		throw new Exception("Can not find field: "+field+"\nIn SipMessage: "+text);
	}
	/**
	 * Call-IDs in creation order; checkSize trims it to the newest 50 calls and stop drains it.
	 */
	private ConcurrentLinkedQueue<String> _history = new ConcurrentLinkedQueue<>();
	/**
	 * Channels waiting for registration by their selector's thread: SIP outbound for the main
	 * loop, client side for the RTP client thread, server side for the RTP dest thread.
	 */
	private ConcurrentLinkedQueue<DatagramChannel> _channelSIPToAddDest = new ConcurrentLinkedQueue<DatagramChannel>();
	private ConcurrentLinkedQueue<DatagramChannel> _channelToAddClient = new ConcurrentLinkedQueue<DatagramChannel>();
	private ConcurrentLinkedQueue<DatagramChannel> _channelToAddDest = new ConcurrentLinkedQueue<DatagramChannel>();
	/**
	 * One record type serves both SIP and RTP: a local channel plus the addresses it relays
	 * between. The flag in the second constructor only picks that overload.
	 */
	class RtpMaping {
		SocketAddress _clientAddr;
		SocketAddress _destAddr;
		DatagramChannel _localChannelClient;
		DatagramChannel _localChannelDest;
		
		
		public RtpMaping(SocketAddress destAddr, DatagramChannel localChannelClient) {
			_destAddr = destAddr;
			_localChannelClient = localChannelClient;
		}
		
		public RtpMaping(SocketAddress clientAddr, DatagramChannel localChannelDest, boolean fromIntern) {
			_clientAddr = clientAddr;
			_localChannelDest = localChannelDest;
		}
		
	}
	/**
	 * The same RtpMaping can sit under its Call-ID and under its channel, so removal must clear
	 * both keys, as checkSize and stop do.
	 */
	private ConcurrentMap<String, RtpMaping> _mapNatRTPClientCallID = new ConcurrentHashMap<String, RtpMaping>();
	private ConcurrentMap<DatagramChannel, RtpMaping> _mapNatRTPClient = new ConcurrentHashMap<DatagramChannel, RtpMaping>();
	private ConcurrentMap<DatagramChannel, RtpMaping> _mapNatRTPDest = new ConcurrentHashMap<DatagramChannel, RtpMaping>();
	

	/**
	 * Client addresses in creation order, capped at 25 by getMapingFromClientAddr.
	 */
	private ConcurrentLinkedQueue<SocketAddress> _historySIP = new ConcurrentLinkedQueue<>();
	private ConcurrentMap<SocketAddress, RtpMaping> _mapNatSIPClientAddr = new ConcurrentHashMap<SocketAddress, RtpMaping>();
	private ConcurrentMap<DatagramChannel, RtpMaping> _mapNatSIPDestChannel = new ConcurrentHashMap<DatagramChannel, RtpMaping>();
	
	/**
	 * Returns the client's outbound SIP mapping, creating a channel on the next free even port
	 * from _actualSIPExternPort and queuing it for the main selector. After every call, mappings
	 * beyond the newest 25 are closed and removed, so an evicted client gets a new channel and
	 * port on its next message.
	 */
	private RtpMaping getMapingFromClientAddr(SocketAddress clientAddr) throws Exception {
		RtpMaping maping;
		if ((maping = _mapNatSIPClientAddr.get(clientAddr)) == null) {
			DatagramChannel localChannelDest = DatagramChannel.open();
			localChannelDest.configureBlocking(false);
			boolean bond = false;
			while(!bond) {
				try {
					localChannelDest.socket().bind(new InetSocketAddress(_actualSIPExternPort));
					bond = true;
				}
				catch (Exception e) {
				}
				// Also advances after a successful bind, so the next new channel starts two above
				// this one, e.g. 5567 then 5569.
				_actualSIPExternPort+=2;
			}
			maping = new RtpMaping(clientAddr, localChannelDest, true);
			_channelSIPToAddDest.add(localChannelDest);
			_mapNatSIPClientAddr.put(clientAddr, maping);
			_mapNatSIPDestChannel.put(localChannelDest, maping);
			
			_historySIP.add(clientAddr);
		}
		
		try
		{
			while(_historySIP.size() > 25) {
				try
				{
					SocketAddress clientAddrToDel = _historySIP.poll();
					RtpMaping mapingToDel = _mapNatSIPClientAddr.get(clientAddrToDel);
					try {
						mapingToDel._localChannelDest.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					_mapNatSIPClientAddr.remove(clientAddrToDel);
					_mapNatSIPDestChannel.remove(mapingToDel._localChannelDest);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return maping;
	}
	private Thread _thSBCRTPClient; 
	private Thread _thSBCRTPDest;
	/**
	 * Opens a new selector and starts a top-priority thread that copies each datagram arriving on
	 * a _mapNatRTPClient channel to the mapping's _destAddr through its _localChannelDest.
	 */
	public void startRtpMapingClient() {
		try
		{
			_selectorClient = Selector.open();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		_thSBCRTPClient = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" Thread SBC RTP intern Sockets listener Ready");
				// RTP packets longer than 1024 bytes are cut to this size by receive.
				ByteBuffer buffer = ByteBuffer.allocate(1024);
				SocketAddress clientAddress = null;
				DatagramChannel channel = null;
				RtpMaping natRTPMaping = null;
				while(!stopIT) {
					// A newer thread stored in _thSBCRTPClient makes this one leave its loop.
					if(_thSBCRTPClient != Thread.currentThread()) {
						break;
					}
					try
					{
						while(!_channelToAddClient.isEmpty()) {
							DatagramChannel channelAbs = _channelToAddClient.poll();
							channelAbs.register(_selectorClient, SelectionKey.OP_READ);
						}
						
						_selectorClient.select(selectorTimeout);
						Iterator<SelectionKey> iter = _selectorClient.selectedKeys().iterator();
						while (iter.hasNext()) {
							SelectionKey key = iter.next();
							iter.remove();
							switch (key.readyOps()) {
								case SelectionKey.OP_READ:
									someHappened = true;
									buffer.clear();
									
									channel = (DatagramChannel)key.channel();
									if((natRTPMaping = _mapNatRTPClient.get(channel)) != null) {
										clientAddress = channel.receive(buffer);
										if(clientAddress != null) {
											natRTPMaping._localChannelDest.send(ByteBuffer.wrap(buffer.array(), 0, buffer.position()),	natRTPMaping._destAddr);
										}
										else {
											System.err.println(loggerDateSdf.format(System.currentTimeMillis())+" clientAddress = null");
										}
									}
									else {
										System.err.println(loggerDateSdf.format(System.currentTimeMillis())+" _mapNatRTPClient not found");
									}
									break;
								default:
									System.err.println(loggerDateSdf.format(System.currentTimeMillis())+" unhandled " + key.readyOps());
									break;
							}
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" Thread SBC RTP client Sockets listener exited");
			}
		});
		_thSBCRTPClient.setPriority(Thread.MAX_PRIORITY);
		_thSBCRTPClient.setName("SBC RTP client Sockets listener");
		_thSBCRTPClient.start();
	}
	/**
	 * Opens a new selector and starts a top-priority thread that reads RTP on server-facing
	 * channels and sends each packet from the same channel to the mapping's _clientAddr.
	 */
	public void startRtpMapingDest() {
		try
		{
			_selectorDest = Selector.open();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		_thSBCRTPDest = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" Thread SBC RTP extern Sockets listener Ready");
				ByteBuffer buffer = ByteBuffer.allocate(1024);
				SocketAddress clientAddress = null;
				DatagramChannel channel = null;
				RtpMaping natRTPMaping = null;
				while(!stopIT) {
					if(_thSBCRTPDest != Thread.currentThread()) {
						break;
					}
					try
					{
						while(!_channelToAddDest.isEmpty()) {
							DatagramChannel channelAbs = _channelToAddDest.poll();
							channelAbs.register(_selectorDest, SelectionKey.OP_READ);
						}
						
						_selectorDest.select(selectorTimeout);
						Iterator<SelectionKey> iter = _selectorDest.selectedKeys().iterator();
						while (iter.hasNext()) {
							SelectionKey key = iter.next();
							iter.remove();
							switch (key.readyOps()) {
								case SelectionKey.OP_READ:
									someHappened = true;
									// RTP from the server counts as server activity, which holds
									// back a pending server switch.
									_SBCActivity = true;
									buffer.clear();
									
									channel = (DatagramChannel)key.channel();
									if((natRTPMaping = _mapNatRTPDest.get(channel)) != null){
										clientAddress = channel.receive(buffer);
										if(clientAddress != null) {
											natRTPMaping._localChannelDest.send(ByteBuffer.wrap(buffer.array(), 0, buffer.position()),	natRTPMaping._clientAddr);
										}
										else {
											System.err.println(loggerDateSdf.format(System.currentTimeMillis())+" clientAddress = null");
										}
									}
									else {
										System.err.println(loggerDateSdf.format(System.currentTimeMillis())+" _mapNatRTPDest not found");
									}
									break;
								default:
									System.err.println(loggerDateSdf.format(System.currentTimeMillis())+" unhandled " + key.readyOps());
									break;
							}
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" Thread SBC RTP dest Sockets listener exited");
			}
		});
		_thSBCRTPDest.setPriority(Thread.MAX_PRIORITY);
		_thSBCRTPDest.setName("SBC RTP Dest Sockets listener");
		_thSBCRTPDest.start();
	}
	

	/**
	 * Returns the RTP mapping for a Call-ID. A new call gets a non-blocking channel on the next
	 * free even port from _actualRtpExternPort, queued for the RTP dest thread. A known call keeps
	 * its channel and only updates _clientAddr, so a later SDP in the same call with a new client
	 * port reuses the same local port.
	 */
	private RtpMaping addMapingIntern(SocketAddress clientAddr, String callID) throws IOException {
		RtpMaping maping;
		if ((maping = _mapNatRTPClientCallID.get(callID)) == null) {
			DatagramChannel localChannelDest = DatagramChannel.open();
			localChannelDest.configureBlocking(false);
			boolean bond = false;
			while(!bond) {
				try {
					localChannelDest.socket().bind(new InetSocketAddress(_actualRtpExternPort));
					bond = true;
				}
				catch (Exception e) {
				}
				_actualRtpExternPort+=2;
			}
			_channelToAddDest.add(localChannelDest);
			maping = new RtpMaping(clientAddr, localChannelDest, true);
			_history.add(callID);
			// Runs before the map insert and evicts only from the head of the history, so the call
			// just added is never the one removed.
			checkSize();
			_mapNatRTPClientCallID.put(callID, maping);
			_mapNatRTPDest.put(localChannelDest, maping);
		}
		else {
			if (maping._localChannelDest == null)
			{
				DatagramChannel localChannelDest = DatagramChannel.open();
				localChannelDest.configureBlocking(false);
				boolean bond = false;
				while(!bond) {
					try {
						localChannelDest.socket().bind(new InetSocketAddress(_actualRtpExternPort));
						bond = true;
					}
					catch (Exception e) {
					}
					_actualRtpExternPort+=2;
				}
				_channelToAddDest.add(localChannelDest);
				maping._localChannelDest = localChannelDest;
				_mapNatRTPDest.put(localChannelDest, maping);
			}
			maping._clientAddr = clientAddr;
		}
		printChannels();
		return maping;
	}
	/**
	 * Wraps the port counters back to their start and closes and removes the oldest calls beyond
	 * 50. It runs only when a new call is added, so e.g. after binding 7998 the RTP counter reads
	 * 8000 and the next new call starts again at 6000.
	 */
	public void checkSize() {
		if(_actualRtpExternPort >= 8000) {
			_actualRtpExternPort=6000;
		}
		if(_actualRtpInternPort >= 11000) {
			_actualRtpInternPort=9000;
		}
		if(_actualSIPExternPort >= 7567) {
			_actualSIPExternPort =5567;
		}
		
		
		while(_history.size() > 50) {
			String callID = _history.poll();
			RtpMaping rtpMaping = _mapNatRTPClientCallID.get(callID);
			if(rtpMaping != null) {
				_mapNatRTPClientCallID.remove(callID);
				if(rtpMaping._localChannelClient != null) {
					_mapNatRTPClient.remove(rtpMaping._localChannelClient);
					if(rtpMaping._localChannelClient.socket().isBound()) {
						try {
							rtpMaping._localChannelClient.socket().close();
							rtpMaping._localChannelClient.disconnect();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				if(rtpMaping._localChannelDest != null) {
					_mapNatRTPDest.remove(rtpMaping._localChannelDest);
					if(rtpMaping._localChannelDest.socket().isBound()) {
						try {
							rtpMaping._localChannelDest.socket().close();
							rtpMaping._localChannelDest.disconnect();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Builds a dump of the three RTP maps on every call but prints it only in debug mode.
	 */
	public void printChannels()
	{
		String ret = "";
		
		Iterator<Map.Entry<DatagramChannel, RtpMaping>> clientIt = _mapNatRTPClient.entrySet().iterator();
		ret += "[  _mapNatRTPClient("+_mapNatRTPClient.size()+")  ]\n";
		while (clientIt.hasNext()) {
			Map.Entry<DatagramChannel, RtpMaping> entry = clientIt.next();
			ret += entry.getKey().socket().getLocalPort();
			if(entry.getValue()._clientAddr != null) {
				ret += " "+entry.getValue()._clientAddr.toString();
			}
		}
		ret += "\n";
		Iterator<Map.Entry<DatagramChannel, RtpMaping>> destIt = _mapNatRTPDest.entrySet().iterator();
		ret += "[  _mapNatRTPDest("+_mapNatRTPDest.size()+")  ]\n";
		while (destIt.hasNext()) {
			Map.Entry<DatagramChannel, RtpMaping> entry = destIt.next();
			ret += entry.getKey().socket().getLocalPort();
			if(entry.getValue()._destAddr != null) {
				ret += " "+entry.getValue()._destAddr.toString();
			}
		}
		
		ret += "\n";
		Iterator<Map.Entry<String, RtpMaping>> callIdIt = _mapNatRTPClientCallID.entrySet().iterator();
		ret += "[  _mapNatRTPClientCallID("+_mapNatRTPClientCallID.size()+")  ]\n";
		while (callIdIt.hasNext()) {
			Map.Entry<String, RtpMaping> entry = callIdIt.next();
			ret += entry.getKey()+"  ";
			if(entry.getValue()._clientAddr != null) {
				ret += " "+entry.getValue()._clientAddr.toString();
			}
			if(entry.getValue()._destAddr != null) {
				ret += " "+entry.getValue()._destAddr.toString();
			}
			ret+="\n";
		}
		if(_debug)
			System.out.println(ret);
	}
	
	
	/**
	 * Sends through the given channel so the server sees the client's own local port, and counts
	 * the send as unanswered until a reply arrives.
	 */
	private void sendExtern(String sipMessage, DatagramChannel channel) throws IOException
	{
		byte[] tosend = sipMessage.getBytes("UTF-8");
		InetSocketAddress addrToSend = new InetSocketAddress(InetAddress.getByName(_SBCIPAddrDest), _SBCIPPortDest);
		channel.send(ByteBuffer.wrap(tosend, 0, tosend.length), addrToSend);
		_sentSIPWithoutReceived++;
	}
	/**
	 * Messages for the tag address go to the TCP console as text, with Max-Forwards: 10 added
	 * after the start line if missing and every "UDP" changed to "TCP". All others leave from the
	 * listening channel, so the client sees replies coming from port 5566.
	 */
	private void sendIntern(String sipMessage, InetAddress domainIP, int domainPort) throws IOException
	{
		byte[] tosend = sipMessage.getBytes("UTF-8");
		//Check if it's to tag
		if(_tcpTagSocket.getAddress().equals(domainIP)) {
			try {
				if(!sipMessage.toLowerCase().contains("max-forwards")) {
					int posi = sipMessage.indexOf("\r");
					sipMessage = sipMessage.substring(0, posi)+"\r\nMax-Forwards: 10"+sipMessage.substring(posi);
				}
				sipMessage = sipMessage.replaceAll("UDP", "TCP");
				System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" To TCP: "+sipMessage.toString());
				printConsole.write(sipMessage.toString());
				printConsole.flush();
			} catch (Exception e) {
				System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" exception ");
				e.printStackTrace();
			}
		}
		else {
			InetSocketAddress addrToSend = new InetSocketAddress(domainIP, domainPort);
			_UDPChannelIntern.send(ByteBuffer.wrap(tosend, 0, tosend.length), addrToSend);
		}
	}
	PrintWriter printConsole = null;
	ServerSocket serverConsoleServerSocket = null;
	Socket serverConsoleSocket = null;
	private static final String version = "v1.4.6";
	private Thread timerConsole;
	/**
	 * Sender address given to console text: processMessage and sendIntern compare against it to
	 * send replies back over TCP; a literal IP needs no DNS lookup.
	 */
	InetSocketAddress _tcpTagSocket = new InetSocketAddress("1.1.1.1", 5555);
	
	
	/**
	 * Starts the console only once; if the TCP port cannot be bound the failure is logged and the
	 * UDP service keeps running.
	 */
	public void startServerConsole() {
		if (serverConsoleServerSocket == null)
		{
			try
			{
				serverConsoleServerSocket = new ServerSocket(_LocalSIPPortServer);
				System.out.println("Listening on " + _LocalSIPPortServer);
				timerConsole = new Thread(new Runnable()
				{
					
					@Override
					public void run()
					{
						serverConsoleWaitConnect();
					}
				});
				timerConsole.setName("Telephone console");
				timerConsole.start();
			} catch (Exception e)
			{
				System.out.println("Can not listen on the TCP port: " + _LocalSIPPortServer);
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Accepts with a 2 s timeout so the loop rechecks that it still owns timerConsole. Each
	 * connection gets its own reader thread and becomes the current console, and the previous
	 * reader leaves its loop after its next read because it requires its socket to still be
	 * current.
	 */
	private void serverConsoleWaitConnect()
	{
		while(timerConsole == Thread.currentThread()) {
			try
			{
				serverConsoleServerSocket.setSoTimeout(2000);
				serverConsoleSocket = serverConsoleServerSocket.accept();
				System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" New TCP client: "+serverConsoleSocket.getRemoteSocketAddress());
				new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							final Socket lSocket = serverConsoleSocket;
							// Send data
							PrintWriter lprintConsole = new PrintWriter(lSocket.getOutputStream(), true);
							printConsole = lprintConsole;
							// A non-null buffer marks console text as received rather than built
							// here, so the auth bridge handling applies to it.
							ByteBuffer bufferTmp = ByteBuffer.allocate(3);
							while (lSocket == serverConsoleSocket && lprintConsole != null && lprintConsole == printConsole)
							{
								Thread.sleep(10);
								byte tmp[] = new byte[30000];
								// Each read of up to 30000 bytes is handled as one command or SIP
								// message.
								int readSize = lSocket.getInputStream().read(tmp);
								if(readSize == -1)
									break;
								byte go[] = new byte[readSize];
								System.arraycopy(tmp, 0, go, 0, readSize);
								String cmd = new String(go, "UTF-8");
								System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" From TCP: "+cmd);
								try
								{
									processMessage(_UDPChannelIntern, _tcpTagSocket, cmd, bufferTmp);
								} catch (Exception e)
								{
									e.printStackTrace();
								}
								
							}
							System.out.println(loggerDateSdf.format(System.currentTimeMillis())+" TCP client disconnected: " + lSocket.getRemoteSocketAddress());
							lprintConsole = null;
							if (lSocket != null)
								lSocket.close();
							
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}).start();
				
			}catch (SocketTimeoutException e) {
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Cleared once ownership is lost, so startServerConsole's null checks see a stopped
		// console.
		timerConsole = null;
		return;
	}
}
