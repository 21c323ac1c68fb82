/*
 * Relays SIP signalling and RTP media between local SIP clients and a remote SBC. Everything sent
 * outward is encrypted, and everything received is decrypted, with AES keys fetched from the SBC
 * over TLS. A single, eagerly built instance reads CryptAgent.conf and opens its log; start or
 * startBlocked then binds the internal UDP SIP channel and the TCP console, starts the key timers
 * and runs four selector loops: internal SIP, per-client external SIP, client-side RTP and
 * SBC-side RTP. SIP handling rewrites addresses, SDP media ports, Content-Length and optionally
 * the called number, and creates the per-client and per-call channel mappings the RTP loops use.
 * Those maps and the pending-channel queues are shared across threads. Key refresh falls back from
 * primary to secondary SBC, and a key from a non-active SBC is swapped in only after a quiet
 * activity check.
 */
package net.cysadex.sbc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Singleton agent; all state lives in instance fields touched by the listener threads, the timers
 * and the console threads without extra locking beyond the concurrent collections.
 */
public class CryptAgent {
    /**
     * Watches only the internal UDP channel bound in startBases; no other channel is registered on
     * it in this class.
     */
    private Selector _selectorISIP;
    /**
     * Watches the per-client external SIP channels that getMapingFromClientAddr creates; they
     * reach it through _channelXSIPToAdd.
     */
    private Selector _selectorXSIP;
    /**
     * Bound to _LocalSIPPortServer; receives SIP from local clients and is also the socket
     * sendIntern uses for UDP replies to them.
     */
    private DatagramChannel _UDPChannelIntern;
    /**
     * Listener loops compare this reference with Thread.currentThread(), so pointing it at another
     * thread makes the running loop exit after its current pass.
     */
    private Thread _thSBCIMainSocketsListener;
    /**
     * Same exit rule as the internal listener reference, for the external SIP loop.
     */
    private Thread _thSBCXMainSocketsListener;
    /**
     * Select wait in milliseconds; at most this long passes before a loop rechecks stopIT and
     * drains its pending-channel queue.
     */
    private static final int selectorTimeout = 10;

    /**
     * Appended to the random instance name, reported by the debug command and sent in the
     * auth-bridge User-Agent header.
     */
    public static final String VERSION = "v2.2";

    // if null, the local ip is used
    public String _bindLocalIP = null;
    // SBC en Dure
    public String _SBCIPAddrDest1 = "203.0.113.35";
    public String _SBCHostAddrDest1 = "primary.gateway.example";
    // SBC secondaire
    public String _SBCIPAddrDest2 = "203.0.113.34";
    public String _SBCHostAddrDest2 = "secondary.gateway.example";
    // actual operational SBC
    public String _SBCIPAddrDest = _SBCIPAddrDest1;
    // sip port
    private final static int _SBCIPPortDest = 5066;
    // getkey port
    public final static int _SBCIPPortGetKey = 6443;
    // local sip port (UDP and TCP console)
    public final static int _LocalSIPPortServer = 5566;

    // retry failed key update every 30 secs
    private final static int _updateKeyFailedRetrySecs = 30;
    // update AES Key all 6hours
    private final static int _KeyExpirationTimeMins = 360;
    // Check activity
    private final static int _CheckActivityTimeSecs = 60;
    /**
     * Number of SIP sends without any decrypted reply that the activity check tolerates before
     * forcing a key refresh. The check raises it by the default after each forced refresh;
     * processXMessage resets it to the default on every successfully decrypted message.
     */
    private int _CheckActivityThreasholdNbr = 10;
    /**
     * Base threshold and step size; with 10, triggers need 11 unanswered sends, then 21 more after
     * the first forced refresh, and so on until a reply arrives.
     */
    private final static int _CheckActivityThreasholdNbrDefault = 10;
    /**
     * Incremented by sendExtern for each encrypted SIP datagram and zeroed by processXMessage and
     * by the activity check when it triggers.
     */
    private long _sentSIPWithoutReceived = 0;
    /**
     * Set by inbound external SIP and SBC-side RTP, cleared at the end of every activity-check
     * tick; a prepared SBC switch is applied only on a tick that finds it still false.
     */
    private boolean _SBCActivity = false;

    /**
     * Enables verbose message logging; set from config, toggled by the debug console command.
     */
    boolean _debug = false;
    /**
     * When false, every refresh path that would try the secondary SBC throws instead, and the
     * secondary check commands reply "disabled".
     */
    boolean _fallbackEnabled = true;
    /**
     * Selects the AES256KEY request and is passed to every EncryptorAES built from a fetched key.
     */
    boolean _aes256Enabled = false;

    /**
     * Next local port tried for a per-client external SIP channel; binding steps it by 2 and
     * checkSizeTimer wraps it back to 5567 once it reaches 7567.
     */
    int _actualSIPExternPort = 5567;
    /**
     * Next local port for an SBC-facing RTP channel, stepping by 2 and wrapped to 6000 when it
     * reaches 8000.
     */
    int _actualRtpExternPort = 6000;
    /**
     * Next local port for a client-facing RTP channel, stepping by 2 and wrapped to 9000 when it
     * reaches 11000.
     */
    int _actualRtpInternPort = 9000;
    /**
     * NORMAL installs or prepares the working keys; the two test types only store a key for
     * sendCheckSIP and leave the working encryptors untouched.
     */
    enum UPDATETYPE{
    	NORMAL,TESTPRIMARY,TESTSECONDARY;
    }
    /**
     * Once set by stop, every listener loop ends; nothing in this class resets it, so a second
     * start would leave its loops exiting immediately.
     */
    private boolean stopIT = false;
    /**
     * Regular rotation timer; null means it is not running, which the start/stop helpers and the
     * idle-restart check in processIMessage rely on.
     */
    Timer timerUpdateKey = null;
    /**
     * Activity-check timer; null means stopped.
     */
    Timer timerCheckActivity = null;
    /**
     * Retry timer that runs only after a failed refresh; null means no retry is pending.
     */
    Timer timerUpdateKeyFailed = null;

    /**
     * Set by any SIP or RTP traffic; the rotation timer clears it and, if it finds it already
     * false, stops all key timers until the next internal message restarts them.
     */
    boolean someHappened = false;

    /**
     * Generates the 8-character prefix of the instance name.
     */
    RandomString _randomSTR = new RandomString(8);
    /**
     * Random prefix plus VERSION; identifies this agent in key requests and in log-upload URLs.
     */
    private String _instanceName;

    /**
     * Timestamp prefix for log lines.
     */
    private final static SimpleDateFormat loggerDateSdf = new SimpleDateFormat(
            "MMM/d HH:mm:ss");

    /**
     * Key fetched by the keycheck1 command, used only by sendCheckSIP(true).
     */
    EncryptorAES encryptorAES_TESTPRIMARY = null;
    /**
     * Key fetched by the keycheck2 command, used only by sendCheckSIP(false).
     */
    EncryptorAES encryptorAES_TESTSECONDARY = null;
    // for the main used SBC
    EncryptorAES encryptorAESXSIP = null;
    /**
     * All four working encryptors are rebuilt together from the same key line by updateKey or
     * copied together from the switch set.
     */
    EncryptorAES encryptorAESISIP = null;
    EncryptorAES encryptorAESXRTP = null;
    EncryptorAES encryptorAESIRTP = null;
    /**
     * Previous external SIP encryptor, kept after each rotation or switch so SIP and SBC-side RTP
     * still decrypt if the peer uses the older key.
     */
    EncryptorAES encryptorAESOld = null;
    // for prepared to be used SBC
    EncryptorAES encryptorAESXSIP_SWITCH = null;
    /**
     * Switch set: keys fetched from an SBC that is not the active one, waiting for a quiet
     * activity tick to become the working set.
     */
    EncryptorAES encryptorAESISIP_SWITCH = null;
    EncryptorAES encryptorAESXRTP_SWITCH = null;
    EncryptorAES encryptorAESIRTP_SWITCH = null;
    /**
     * Address the switch set belongs to; non-null means a switch is pending.
     */
    private String _SBCIPAddrDestSWITCH = null;

    /**
     * Auth-bridge mode: the agent registers a DID upstream itself and answers the local client's
     * REGISTER locally.
     */
    boolean _authBridge = false;
    String _authBridgeDID = null;
    String _authBridgeAuth = null;
    String _authBridgePW = null;
    String _authBridgeIP = null;
    String _authBridgePORT = null;
    /**
     * Status text reported by the debug command: set to "REG in progress" on each send, then "REG
     * failed" or "REG succeed" from the SBC's answer.
     */
    String _authBridgeLastMessage = "";
    /**
     * Local client address the bridge acts for; used as the fake source of bridge-built messages
     * and as the target of local replies, and updated whenever that client sends REGISTER or
     * INVITE.
     */
    SocketAddress _authBridgeSocketAddr = null;
    /**
     * Periodic REGISTER timer; replaced whenever the bridge is reconfigured.
     */
    Timer _authBridgeTimer = null;
    /**
     * Loaded in the constructor; the debug command reloads it from disk and the console commands
     * write it back.
     */
    Properties _config = new Properties();

    /**
     * Day stamp used in log file names and to detect a new day for rotation.
     */
    private final static SimpleDateFormat loggerFilename = new SimpleDateFormat(
            "yyyyMMdd");


    // logging
    private String _logRotateDateOfFile = "";
    /**
     * Created by logRotate in the constructor; every logging call in this class goes through it.
     */
    private LoggerBundle lbCryptAgent;

    private Level lbLevelSMSLog = Level.INFO;
    /**
     * Formatter attached to every log handler this class creates.
     */
    private final static Formatter _formatterSMSLog = new FormatterLogBasic(6);

    /**
     * Built during class initialization, so the config file is read and the log opened the first
     * time the class is used.
     */
    private static CryptAgent instance = new CryptAgent();

    /**
     * Nibble-to-character table for bytesToHex.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Call-IDs already forwarded inward, or originated inward, so later messages of those calls
     * skip the random-delay handling; trimmed from the front once 50 entries are reached.
     */
    CopyOnWriteArrayList<String> _delayInviteSent = new CopyOnWriteArrayList<String>();
    /**
     * Call-IDs whose delayed INVITE was cancelled before release; the pending release task checks
     * it and drops the INVITE.
     */
    CopyOnWriteArrayList<String> _delayInviteCancel = new CopyOnWriteArrayList<String>();
    /**
     * Call-IDs of inbound INVITEs currently held for a random delay; repeated INVITEs for a listed
     * Call-ID are dropped.
     */
    CopyOnWriteArrayList<String> _delayInvite = new CopyOnWriteArrayList<String>();

    /**
     * Last SBC response to a bridge REGISTER; its realm and nonce feed the Authorization header of
     * the next REGISTER.
     */
    String _authBridgeLastxRecvSIPMessageREGISTER = null;
    /**
     * Last INVITE from the bridged client, kept so it can be resent with credentials after a 4xx
     * challenge.
     */
    String _authBridgeLastSIPMessageINVITE = null;
    /**
     * Time of the last bridge REGISTER; -1 lets the next authBridgeREGISTER pass its 20-second
     * gate at once.
     */
    long authBridgeLastTimeRegister = -1;

    /**
     * Incremented before each REGISTER is built, so every REGISTER in the dialog carries a fresh
     * CSeq.
     */
    int _authBridgeCSeq = 0;
    /**
     * Produces 10-character values for the branch, tag, Call-ID and rinstance.
     */
    RandomString _authBridgeBranch = new RandomString(10);
    /**
     * Call-ID, From tag and rinstance stay fixed for one bridge identity and are regenerated when
     * the bridge command installs a new one.
     */
    String _authBridgeCallID = _authBridgeBranch.nextString();
    String _authBridgeFromTag = _authBridgeBranch.nextString();
    String _authBridgeRInstance = _authBridgeBranch.nextString();

    /**
     * Builds all configuration from CryptAgent.conf in the working directory, resolves both SBC
     * names and optionally schedules log uploads; sockets and threads are opened later by start.
     */
    private CryptAgent() {
        // Random per-process name, so restarts of the same install appear as different instances
        // to the SBC.
        _instanceName = _randomSTR.nextString() + VERSION;
        // Must run before any logging below, because lbCryptAgent stays null until logRotate
        // creates it.
        logRotate();
        // Config Fichier
        try {
            // A missing or unreadable file is only logged; every setting then keeps its default.
            FileInputStream fis = new FileInputStream(System
                    .getProperty("user.dir")
                    + "/"
                    + "CryptAgent.conf");
            _config.load(fis);
            fis.close();
        }catch(Exception e){
            lbCryptAgent.logger.log(Level.INFO, "Restore Param failed [ "+ System
                    .getProperty("user.dir")
                    + "/"
                    + "CryptAgent.conf" +" ]");
            lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
        }

        // Known keys, used only to list them in the log and flag unknown ones; they do not
        // restrict what is read.
        ArrayList<String> possibleConfigs = new ArrayList<String>();
        possibleConfigs.add("PrimarySBC");
        possibleConfigs.add("SecondarySBC");
        possibleConfigs.add("debug");
        possibleConfigs.add("fallbackEnabled");
        possibleConfigs.add("separateClientMediaStreams");
        possibleConfigs.add("inboundtoforcenumber");
        possibleConfigs.add("inboundusertosize");
        possibleConfigs.add("inboundtoforcepcalledpartyid");
        possibleConfigs.add("inboundrandomdelaysec");
        possibleConfigs.add("followClientSDP");
        possibleConfigs.add("hideInternalMediaPort");
        possibleConfigs.add("aes256Enabled");
        possibleConfigs.add("bindLocalIP");
        possibleConfigs.add("uploadLogPeriodHours");
        possibleConfigs.add("uploadLogPeriodURL");
        lbCryptAgent.logger.log(Level.INFO, "here are the possible values in CryptAgent.conf :");
        for (String item : possibleConfigs) {
            lbCryptAgent.logger.log(Level.INFO, "  " + item);
        }

        Enumeration<?> enumObj = _config.propertyNames();
        while( enumObj.hasMoreElements() ) {
            String propName = (String) enumObj.nextElement();
            String propValue = (String) _config.get(propName);
            // Keys starting with authBridge are accepted without being listed, so all bridge
            // settings pass the check.
            if (!propName.startsWith("authBridge") && !possibleConfigs.contains(propName)){
                lbCryptAgent.logger.log(Level.INFO,"--- Wrong Config Param:" + propName + " = "+ propValue);
            }
        }

        // Absent means null: sockets bind on all interfaces and getLocalHostIPAddr derives the
        // local address from the host name.
        _bindLocalIP = _config.getProperty("bindLocalIP");

        // A configured name replaces the built-in one before it is resolved.
        if (_config.getProperty("PrimarySBC")!=null){
            _SBCHostAddrDest1 = _config.getProperty("PrimarySBC");
        }
        try {
            // Resolved once here; on failure the address becomes "???", which makes the first key
            // fetch fail to connect and sends startBases down its fallback path, where the names
            // are resolved again.
            _SBCIPAddrDest1 = InetAddress.getByName(_SBCHostAddrDest1)
                    .getHostAddress();
        } catch (Exception e1) {
            _SBCIPAddrDest1 = "???";
            lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e1));
        }
        // Traffic starts pointed at the primary; updateKey may later move it.
        _SBCIPAddrDest = _SBCIPAddrDest1;
        // Same replacement and resolution for the secondary SBC.
        if (_config.getProperty("SecondarySBC")!=null){
            _SBCHostAddrDest2 = _config.getProperty("SecondarySBC");
        }
        try {
            _SBCIPAddrDest2 = InetAddress.getByName(_SBCHostAddrDest2)
                    .getHostAddress();
        } catch (Exception e1) {
            _SBCIPAddrDest2 = "???";
            lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e1));
        }

        try {
            // Only the exact lower-case "true" enables debug, unlike the Boolean.valueOf parsing
            // used for the other flags.
            String debugProp = _config.getProperty("debug", "false");
            if (debugProp.equals("true")) {
                _debug = true;
            }

            String authBridgeProp = _config.getProperty("authBridge", "false");

            // Bridge values are read even when the bridge is off, so the debug reply can still
            // show them.
            _authBridgeDID = _config.getProperty("authBridgeDID");
            _authBridgeAuth = _config.getProperty("authBridgeAuth");
            _authBridgePW = _config.getProperty("authBridgePW");
            _authBridgeIP = _config.getProperty("authBridgeIP");
            _authBridgePORT = _config.getProperty("authBridgePORT");

            if (authBridgeProp.equals("true")) {
                _authBridge = true;
                lbCryptAgent.logger.log(Level.INFO,"restore authbridge enabled "
                        + _authBridgeDID);
            }

        } catch (Exception e1) {
            lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e1));
        }
        try {
            // Boolean.valueOf ignores case and yields false for anything but "true", so a misspelt
            // value disables fallback.
            _fallbackEnabled = Boolean.valueOf(_config.getProperty(
                    "fallbackEnabled", "true"));
            lbCryptAgent.logger.log(Level.INFO, "Config fallbackEnabled = " + _fallbackEnabled);
        } catch (Exception e) {
            lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
        }
        // Compares host names, not resolved addresses: two different names for the same machine
        // keep fallback on.
        if (_SBCHostAddrDest1.equals(_SBCHostAddrDest2) && _fallbackEnabled) {
            lbCryptAgent.logger.log(Level.INFO,"Primary = Secondary SBC("
                    + _SBCHostAddrDest2 + ") => fallback disabled");
            _fallbackEnabled = false;
        }
        try {
            // Same parsing rule as fallbackEnabled; default is AES-128 style key requests.
            _aes256Enabled = Boolean.valueOf(_config.getProperty(
                    "aes256Enabled", "false"));
            lbCryptAgent.logger.log(Level.INFO, "AES256 enabled = " + _aes256Enabled);
        } catch (Exception e) {
            lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
        }

        // Uploading is scheduled only when a target URL is configured.
        String uploadLogPeriodURL = _config.getProperty("uploadLogPeriodURL");
        if (uploadLogPeriodURL != null) {
            // Default period of 6 hours; a non-numeric value is logged and the default stays.
            int periodHours = 6;
            try {
                periodHours = Integer.valueOf(_config.getProperty(
                        "uploadLogPeriodHours", "6"));
            } catch (Exception e) {
                lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
            }
            // Dedicated timer thread that repeats uploads for the life of the process.
            Timer uploadLogTimer = new Timer("uploadLogTimer");
            // First run after 2 × 60 × 1000 = 120000 ms, then every periodHours × 3600000 ms, e.g.
            // 21600000 ms for 6 hours.
            uploadLogTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Four candidates per run, all under logs/: today's rotated process log,
                    // stderr.txt, stdout.txt and a service log dated yyyy-MM-dd.
                    ArrayList<String> logToUploadList = new ArrayList<String>();
                    logToUploadList.add("CryptAgentProcess."
                            + _logRotateDateOfFile + ".log");
                    logToUploadList.add("stderr.txt");
                    logToUploadList.add("stdout.txt");
                    SimpleDateFormat serviceLogDateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd");
                    // The service log uses a different date pattern from the process log, so both
                    // names are computed separately.
                    logToUploadList.add("SIPCryptAgent."
                            + serviceLogDateFormat
                                    .format(System.currentTimeMillis())
                            + ".log");
                    for (String logFilename : logToUploadList) {
                        try {
                            File fileToUpload = new File("logs/"
                                    + logFilename);
                            // Absent files are skipped; only the missing service log is skipped
                            // without a log line.
                            if (!fileToUpload.exists()) {
                                if (!logFilename.startsWith("SIPCryptAgent")) {
                                    lbCryptAgent.logger.log(Level.INFO,"logToUpload file not found: log/"
                                            + logFilename);
                                }
                                continue;
                            }
                            // Each file is a separate POST, identified by file name and instance
                            // name in the query string.
                            String urlSTR = _config
                                    .getProperty("uploadLogPeriodURL")
                                    + "?filename=" + logFilename
                                    + "&instance=" + _instanceName;
                            lbCryptAgent.logger.log(Level.INFO,"logToUpload url: " + urlSTR);
                            URL url = new URL(urlSTR);
                            HttpURLConnection con = (HttpURLConnection) url
                                    .openConnection();
                            // Connection attempts give up after 10 seconds.
                            con.setConnectTimeout(10000);
                            con.setRequestMethod("POST");
                            con.setRequestProperty("Content-Type",
                                    "application/octet-stream");
                            con.setDoOutput(true);
                            // The whole file is read into memory and encrypted in one call, with
                            // an encryptor built from a constant string rather than from an SBC
                            // key.
                            byte[] fileContent = Files
                                    .readAllBytes(fileToUpload.toPath());
                            EncryptorAES toUploadEncryptor = new EncryptorAES(
                                    "UPLOAD_LOG_KEY_PLACEHOLDER".getBytes(),
                                    false);
                            byte[] fileContentCrypted = toUploadEncryptor
                                    .encrypt(fileContent, 0,
                                            fileContent.length);
                            try (OutputStream os = con.getOutputStream()) {
                                os.write(fileContentCrypted, 0,
                                        fileContentCrypted.length);
                            }
                            // The server reply is read as UTF-8, each line trimmed, and the joined
                            // text logged.
                            try (BufferedReader br = new BufferedReader(
                                    new InputStreamReader(
                                            con.getInputStream(), "utf-8"))) {
                                StringBuilder response = new StringBuilder();
                                String responseLine = null;
                                while ((responseLine = br.readLine()) != null) {
                                    response.append(responseLine.trim());
                                }
                                lbCryptAgent.logger.log(Level.INFO, response.toString());
                            }
                        } catch (ConnectException e) {
                            // A refused connection ends this run, because the remaining files
                            // would fail the same way; other errors skip only the current file.
                            lbCryptAgent.logger
                                    .log(Level.INFO,"ConnectException don t try every files\n" +
                                        getPrintStackTrace(e));
                            break;
                        } catch (Exception e) {
                            lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                        }
                    }
                }
            }, 2 * 60 * 1000, periodHours * 60 * 60 * 1000);
            lbCryptAgent.logger.log(Level.INFO, "uploadLogTimer started, first at 2mins and every "
                    + periodHours + "hours");
        }
    }

    /**
     * Renders a throwable's full stack trace as text so it can be written through the logger.
     */
    public String getPrintStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String data = sw.toString();
        return data;
    }

    /**
     * Returns the instance created during class initialization.
     */
    public static CryptAgent getInstance() {
        return instance;
    }

    /**
     * Shuts the agent down: stops the loops and timers, closes the internal channel and console,
     * and releases every RTP mapping still listed in _history. It expects start to have opened
     * _UDPChannelIntern.
     */
    public void stop() {
        lbCryptAgent.logger.log(Level.INFO, loggerDateSdf.format(System.currentTimeMillis())
                + " Stop service");
        // Read by all four listener loops, which exit within one select timeout.
        stopIT = true;
        stopUpdateKeyTimer();
        stopUpdateKeyFailedTimer();
        stopCheckActivity();
        if (_authBridgeTimer != null) {
            _authBridgeTimer.cancel();
            _authBridgeTimer = null;
        }
        // The console accept loop exits on its next check, within its 2-second accept timeout.
        timerConsole = null;
        try {
            _UDPChannelIntern.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            serverConsoleServerSocket.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        serverConsoleServerSocket = null;
        // Drains the whole history; each call's channels are removed from the lookup maps before
        // their sockets close, so the RTP threads stop finding them.
        while (_history.size() != 0) {
            String callID = _history.poll();
            RtpMaping rtpMaping = _mapNatRTP_CallID.get(callID);
            if (rtpMaping != null) {
                try {
                    _mapNatRTP_CallID.remove(callID);
                    if (rtpMaping._localChannelClient != null) {
                        _mapNatIRTP.remove(rtpMaping._localChannelClient);
                        if (rtpMaping._localChannelClient.socket().isBound()) {
                            try {
                                rtpMaping._localChannelClient.socket().close();
                                rtpMaping._localChannelClient.disconnect();
                            } catch (Exception e) {
                                lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                            }
                        }
                    }
                    if (rtpMaping._localChannelDest != null) {
                        _mapNatXRTP.remove(rtpMaping._localChannelDest);
                        if (rtpMaping._localChannelDest.socket().isBound()) {
                            try {
                                rtpMaping._localChannelDest.socket().close();
                                rtpMaping._localChannelDest.disconnect();
                            } catch (Exception e) {
                                lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                            }
                        }
                    }
                } catch (Exception e) {
                    lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                }
            }
        }

    }

    /**
     * Formats each byte as two upper-case hex digits plus a space, e.g. {0x0A, 0xFF} gives "0A FF
     * " with the trailing space kept.
     */
    public static String bytesToHex(byte[] bytes) {
        String ret = "";
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            char ch1 = hexArray[v >>> 4];
            char ch2 = hexArray[v & 0x0F];
            ret += ch1;
            ret += ch2;
            ret += " ";
        }
        return ret;
    }

    /**
     * Returns once both SIP listener threads are running.
     */
    public void start() throws Exception {
        startBases();
        initISIPListeningDontBlock();
    }

    /**
     * Runs the internal SIP loop on the calling thread and returns only when that loop ends.
     */
    public void startBlocked() throws Exception {
        startBases();
        initISIPListeningBlocked();
    }

    /**
     * Shared startup: fetches the first key in the background, binds the internal UDP socket, then
     * starts the console, timers, RTP threads and the optional auth-bridge timer. Binding failures
     * throw out of start.
     */
    private void startBases() throws Exception {
        lbCryptAgent.logger.log(Level.INFO, loggerDateSdf.format(System.currentTimeMillis())
                + " Starting SIPCryptAgent " + VERSION);

        // The key fetch runs in its own thread so binding is not delayed; until it succeeds,
        // sendExtern drops outbound SIP because no encryptor exists.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Primary first; on failure both names are resolved again and the secondary is
                    // tried only when fallback is enabled. A second failure is only printed, and
                    // the timers take over.
                    updateKey(_SBCIPAddrDest1);
                } catch (Exception e) {
                    try {
                        _SBCIPAddrDest1 = InetAddress.getByName(
                                _SBCHostAddrDest1).getHostAddress();
                    } catch (Exception e1) {
                        _SBCIPAddrDest1 = "???";
                        e1.printStackTrace();
                    }
                    try {
                        _SBCIPAddrDest2 = InetAddress.getByName(
                                _SBCHostAddrDest2).getHostAddress();
                    } catch (Exception e1) {
                        _SBCIPAddrDest2 = "???";
                        e1.printStackTrace();
                    }
                    if (_fallbackEnabled) {
                        try {
                            updateKey(_SBCIPAddrDest2);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                }
            }
        }).start();

        // Selectors survive across starts; only missing ones are opened.
        if (_selectorXSIP == null) {
            _selectorXSIP = Selector.open();
        }
        if (_selectorISIP == null) {
            _selectorISIP = Selector.open();
        }
        // Non-blocking mode is required before a channel can be registered with a selector.
        _UDPChannelIntern = DatagramChannel.open();
        _UDPChannelIntern.configureBlocking(false);
        // The configured address restricts the bind; otherwise all interfaces are used. A port
        // already in use throws here, and main then shows the failure label.
        if (_bindLocalIP != null) {
            _UDPChannelIntern.socket().bind(
                    new InetSocketAddress(_bindLocalIP, _LocalSIPPortServer));
        } else {
            _UDPChannelIntern.socket()
                    .bind(new InetSocketAddress(_LocalSIPPortServer));
        }
        // Registered from the starting thread before the internal listener exists, so no
        // registration queue is needed for this selector.
        _UDPChannelIntern.register(_selectorISIP, SelectionKey.OP_READ);

        // Uses the same port number over TCP.
        startServerConsole();

        lbCryptAgent.logger.log(Level.INFO, loggerDateSdf.format(System.currentTimeMillis())
                + " Listening on " + getLocalHostIPAddr() + ":"
                + _LocalSIPPortServer);

        // every 6h update key
        startUpdateKeyTimer();
        // First tick after 60 seconds; it also performs daily log rotation.
        startCheckActivity();
        // Both RTP threads must run before any SDP is handled, since mappings queue their channels
        // for these threads.
        startXRtpMaping();
        startIRtpMaping();

        // authBridgePORT must be numeric here, otherwise Integer.valueOf throws and start fails.
        if (_authBridge) {
            _authBridgeSocketAddr = new InetSocketAddress(_authBridgeIP,
                    Integer.valueOf(_authBridgePORT));
            // A previous timer is cancelled so only one REGISTER schedule exists.
            if (_authBridgeTimer != null) {
                _authBridgeTimer.cancel();
                _authBridgeTimer = null;
            }
            _authBridgeTimer = new Timer();
            // First REGISTER after 3 seconds, then every 45 seconds; authBridgeREGISTER itself
            // skips calls closer than 20 seconds to the last one.
            _authBridgeTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    CryptAgent.this.authBridgeREGISTER();
                }
            }, 3 * 1000, 45 * 1000);
        }
    }

    /**
     * Cancels the activity timer; a later startCheckActivity creates a new one, since a cancelled
     * Timer cannot be reused.
     */
    public void stopCheckActivity() {
        if (timerCheckActivity != null) {
            timerCheckActivity.cancel();
            timerCheckActivity = null;
        }
    }

    /**
     * Starts the 60-second check, first after 60 seconds, if none is running. Each tick rotates
     * the log, forces a key refresh when too many sends went unanswered, and applies a pending SBC
     * switch if the last interval was quiet.
     */
    public void startCheckActivity() {
        if (timerCheckActivity == null) {
            timerCheckActivity = new Timer();
            timerCheckActivity.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Rotation piggybacks on this timer, so while it is stopped, for example
                        // when idle, the log file does not change day.
                        logRotate();
                        // Example with threshold 10: the 11th unanswered send makes this true on
                        // the next tick; the threshold becomes 20, so the next trigger needs 21
                        // more unanswered sends unless a reply resets it.
                        if (_sentSIPWithoutReceived > _CheckActivityThreasholdNbr) {
                            lbCryptAgent.logger.log(Level.INFO,loggerDateSdf
                                    .format(System
                                            .currentTimeMillis())
                                    + " "
                                    + _CheckActivityThreasholdNbr
                                    + " packets sent, no received in "
                                    + _CheckActivityTimeSecs + "sec, updateKey");
                            // Cleared before the refresh, so a failed refresh does not retrigger
                            // on the next tick without further sends.
                            _sentSIPWithoutReceived = 0;
                            _CheckActivityThreasholdNbr = _CheckActivityThreasholdNbr + _CheckActivityThreasholdNbrDefault;
                            try {
                                try {
                                    try {
                                        // Fresh resolution before each attempt; on lookup failure
                                        // the previous address is kept.
                                        _SBCIPAddrDest1 = InetAddress
                                                .getByName(_SBCHostAddrDest1)
                                                .getHostAddress();
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                    // Only a failed primary attempt leads to the secondary below.
                                    updateKey(_SBCIPAddrDest1);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    try {
                                        _SBCIPAddrDest1 = InetAddress
                                                .getByName(_SBCHostAddrDest1)
                                                .getHostAddress();
                                    } catch (Exception e) {
                                        lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                                    }
                                    try {
                                        _SBCIPAddrDest2 = InetAddress
                                                .getByName(_SBCHostAddrDest2)
                                                .getHostAddress();
                                    } catch (Exception e) {
                                        lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                                    }
                                    if (_fallbackEnabled) {
                                        updateKey(_SBCIPAddrDest2);
                                    } else {
                                        // Turns a primary failure into an overall failure, so the
                                        // retry timer starts.
                                        throw new Exception(
                                                "Fallback is disabled");
                                    }
                                }
                                // Restarting puts the next scheduled rotation a full 6 hours after
                                // this successful refresh.
                                stopUpdateKeyTimer();
                                startUpdateKeyTimer();
                            } catch (Exception e) {
                                // The retry timer cancels this check timer too; the current run
                                // still finishes, including the switch step below.
                                startUpdateKeyFailedTimer();
                                lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System
                                        .currentTimeMillis())
                                        + " failed to updateKey");
                                lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                            }
                        }
                        // A switch is applied only after a whole tick without inbound SBC traffic,
                        // so messages already flowing under the current key are not cut over
                        // mid-exchange.
                        if (_SBCIPAddrDestSWITCH != null && !_SBCActivity) {
                            lbCryptAgent.logger.log(Level.INFO,loggerDateSdf
                                    .format(System
                                            .currentTimeMillis())
                                    + " Ready to switch to "
                                    + _SBCIPAddrDestSWITCH);
                            // The outgoing SIP encryptor becomes the "old" one, so peers still
                            // using it can be decrypted after the switch.
                            EncryptorAES encryptorAES_TMP = encryptorAESXSIP;
                            encryptorAESXSIP = encryptorAESXSIP_SWITCH;
                            encryptorAESISIP = encryptorAESISIP_SWITCH;
                            encryptorAESXRTP = encryptorAESXRTP_SWITCH;
                            encryptorAESIRTP = encryptorAESIRTP_SWITCH;
                            encryptorAESOld = encryptorAES_TMP;
                            // All outbound SIP now goes to the new SBC, and the switch set is
                            // cleared so it is applied once.
                            _SBCIPAddrDest = _SBCIPAddrDestSWITCH;
                            _SBCIPAddrDestSWITCH = null;
                            encryptorAESXSIP_SWITCH = null;
                            encryptorAESISIP_SWITCH = null;
                            encryptorAESXRTP_SWITCH = null;
                            encryptorAESIRTP_SWITCH = null;
                        }
                        // Cleared every tick, so the next tick judges only the traffic of the
                        // coming interval.
                        _SBCActivity = false;
                    } catch (Exception e) {
                        lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                    }
                }
            }, 60 * 1000, _CheckActivityTimeSecs * 1000);
        }
    }

    /**
     * Cancels the rotation timer and clears the reference so it can be started again.
     */
    public void stopUpdateKeyTimer() {
        if (timerUpdateKey != null) {
            timerUpdateKey.cancel();
            timerUpdateKey = null;
        }
    }

    /**
     * Starts the rotation timer if absent; first run and period are both 360 × 60 × 1000 =
     * 21600000 ms, i.e. 6 hours.
     */
    public void startUpdateKeyTimer() {
        if (timerUpdateKey == null) {
            timerUpdateKey = new Timer();
            timerUpdateKey.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Idle period: all three key timers stop, and the next internal SIP
                        // message restarts them through the refresh branch in processIMessage.
                        if (!someHappened) {
                            lbCryptAgent.logger.log(Level.INFO, loggerDateSdf
                                    .format(System.currentTimeMillis())
                                    + " nothing happened since last AES key update, stop timer update, waiting");
                            stopUpdateKeyTimer();
                            stopUpdateKeyFailedTimer();
                            stopCheckActivity();
                        } else {
                            try {
                                // Cleared before fetching, so traffic during the fetch counts
                                // toward the next period.
                                someHappened = false;
                                try {
                                    try {
                                        _SBCIPAddrDest1 = InetAddress
                                                .getByName(_SBCHostAddrDest1)
                                                .getHostAddress();
                                    } catch (Exception e1) {
                                        lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e1));
                                    }
                                    // Only the primary is tried here; its failure hands over to
                                    // the retry timer, which also tries the secondary.
                                    updateKey(_SBCIPAddrDest1);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    throw e1;
                                }
                            } catch (Exception e) {
                                lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                                // Starting the retry timer also stops this rotation timer and the
                                // activity check.
                                startUpdateKeyFailedTimer();
                                lbCryptAgent.logger.log(Level.INFO,loggerDateSdf
                                        .format(System
                                                .currentTimeMillis())
                                        + " failed to updateKey");
                            }
                        }
                    } catch (Exception e) {
                        lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                    }
                }
            }, _KeyExpirationTimeMins * 60 * 1000, _KeyExpirationTimeMins * 60
                    * 1000);
        }
    }

    /**
     * Cancels the retry timer; called by the retry task itself once a refresh succeeds.
     */
    public void stopUpdateKeyFailedTimer() {
        if (timerUpdateKeyFailed != null) {
            timerUpdateKeyFailed.cancel();
            timerUpdateKeyFailed = null;
        }
    }

    /**
     * Starts a 30-second retry loop (30000 ms delay and period) at most once, pausing regular
     * rotation and activity checks until a refresh succeeds.
     */
    public void startUpdateKeyFailedTimer() {
        if (timerUpdateKeyFailed == null) {
            // While retrying, the regular timers are off, so exactly one key-refresh schedule runs
            // at a time.
            stopUpdateKeyTimer();
            stopCheckActivity();
            timerUpdateKeyFailed = new Timer();
            timerUpdateKeyFailed.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        try {
                            try {
                                // Same order as the activity check: resolve, primary, then
                                // re-resolve and secondary if fallback is enabled; any failure
                                // leaves this timer running for another try in 30 seconds.
                                _SBCIPAddrDest1 = InetAddress.getByName(
                                        _SBCHostAddrDest1).getHostAddress();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            updateKey(_SBCIPAddrDest1);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            try {
                                _SBCIPAddrDest1 = InetAddress.getByName(
                                        _SBCHostAddrDest1).getHostAddress();
                            } catch (Exception e) {
                                lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                            }
                            try {
                                _SBCIPAddrDest2 = InetAddress.getByName(
                                        _SBCHostAddrDest2).getHostAddress();
                            } catch (Exception e) {
                                lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                            }
                            if (_fallbackEnabled) {
                                updateKey(_SBCIPAddrDest2);
                            } else {
                                throw new Exception("Fallback is disabled");
                            }
                        }
                        // Normal schedules are restored before this timer cancels itself; the
                        // current run completes after the cancel.
                        startUpdateKeyTimer();
                        startCheckActivity();
                        stopUpdateKeyFailedTimer();
                    } catch (Exception e) {
                        lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                    }
                }
            }, _updateKeyFailedRetrySecs * 1000, _updateKeyFailedRetrySecs
                    * 1000);
        }
    }

    /**
     * Runs both SIP loops on new maximum-priority threads and returns at once.
     */
    private void initISIPListeningDontBlock() {
        _thSBCIMainSocketsListener = new Thread(new Runnable() {
            public void run() {
                CryptAgent.this.initISIPListening();
            }
        });
        _thSBCIMainSocketsListener.setPriority(Thread.MAX_PRIORITY);
        _thSBCIMainSocketsListener.setName("SBC IMain Sockets listener");
        _thSBCIMainSocketsListener.start();

        _thSBCXMainSocketsListener = new Thread(new Runnable() {
            public void run() {
                CryptAgent.this.initXSIPListening();
            }
        });
        _thSBCXMainSocketsListener.setPriority(Thread.MAX_PRIORITY);
        _thSBCXMainSocketsListener.setName("SBC XMain Sockets listener");
        _thSBCXMainSocketsListener.start();
    }

    /**
     * Starts the external SIP loop on a new thread, then makes the caller the internal listener
     * thread so that loop's identity check holds.
     */
    private void initISIPListeningBlocked() {
        _thSBCXMainSocketsListener = new Thread(new Runnable() {
            public void run() {
                CryptAgent.this.initXSIPListening();
            }
        });
        _thSBCXMainSocketsListener.setPriority(Thread.MAX_PRIORITY);
        _thSBCXMainSocketsListener.setName("SBC XMain Sockets listener");
        _thSBCXMainSocketsListener.start();

        _thSBCIMainSocketsListener = Thread.currentThread();
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        initISIPListening();
    }

    /**
     * Internal SIP loop: receives datagrams from local clients and the console tag, one per ready
     * key, and hands each to processIMessage.
     */
    private void initISIPListening() {
        lbCryptAgent.logger.log(Level.INFO, loggerDateSdf.format(System.currentTimeMillis())
                + " Thread ISBC Main Sockets listener Ready");
        // One 32767-byte buffer is reused for every datagram; bytes beyond it are discarded by
        // DatagramChannel.receive.
        ByteBuffer buffer = ByteBuffer.allocate(32767);

        // Ends on stop or when the listener reference points to another thread.
        while (!stopIT
                && _thSBCIMainSocketsListener == Thread.currentThread()) {
            try {
                // wait for events
                _selectorISIP.select(selectorTimeout);

                // get keys
                Iterator<SelectionKey> iter = _selectorISIP.selectedKeys()
                        .iterator();
                String sipMessage = null;
                while (iter.hasNext()) {
                    sipMessage = null;
                    try {
                        SelectionKey key = iter.next();
                        // The selector never clears its selected set, so each key is removed here
                        // or it would be handled again after the next select.
                        iter.remove();

                        // Only read interest is registered, so any other ready set is merely
                        // logged.
                        switch (key.readyOps()) {
                            case SelectionKey.OP_READ:
                                SocketAddress clientAddress = null;
                                buffer.clear();

                                DatagramChannel channel = (DatagramChannel) key
                                        .channel();
                                // In non-blocking mode receive can return null with nothing read;
                                // processIMessage then sees an empty message and a null address.
                                clientAddress = channel.receive(buffer);
                                // Only the bytes actually received, up to the buffer position,
                                // become the message text.
                                sipMessage = new String(buffer.array(), 0,
                                        buffer.position(),
                                        "UTF-8");

                                // From intern to extern
                                processIMessage(channel, clientAddress,
                                        sipMessage, buffer);
                            break;
                            default:
                                lbCryptAgent.logger.log(Level.INFO, loggerDateSdf
                                        .format(System.currentTimeMillis())
                                        + " unhandled " + key.readyOps());
                        }
                    } catch (Exception ie) {
                        // A failure affects only this datagram; the loop goes on with the
                        // remaining keys.
                        lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(ie));
                        if (sipMessage != null && _debug) {
                            lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System.currentTimeMillis())
                                    + " SIPMessage prob: "
                                    + sipMessage.toString());
                        }
                    }
                }
            } catch (Exception e) {
                lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
            }
        }
        lbCryptAgent.logger.log(Level.INFO, loggerDateSdf.format(System.currentTimeMillis())
                + " Thread ISBC Main Sockets listener exited");
    }

    /**
     * External SIP loop: before each select it registers channels queued by the internal thread,
     * then hands each received datagram to processXMessage.
     */
    private void initXSIPListening() {
        lbCryptAgent.logger.log(Level.INFO, loggerDateSdf.format(System.currentTimeMillis())
                + " Thread XSBC Main Sockets listener Ready");
        ByteBuffer buffer = ByteBuffer.allocate(32767);

        while (!stopIT
                && _thSBCXMainSocketsListener == Thread.currentThread()) {
            try {

                // register channels if needed
                while (!_channelXSIPToAdd.isEmpty()) {
                    // Registration happens on this selector's own thread rather than from the
                    // thread that created the channel while this one is inside select.
                    DatagramChannel newXChan = _channelXSIPToAdd.poll();
                    newXChan.register(_selectorXSIP, SelectionKey.OP_READ);
                }

                // wait for events
                _selectorXSIP.select(selectorTimeout);

                // get keys
                Iterator<SelectionKey> iter = _selectorXSIP.selectedKeys()
                        .iterator();
                String sipMessage = null;
                while (iter.hasNext()) {
                    sipMessage = null;
                    try {
                        SelectionKey key = iter.next();

                        iter.remove();

                        switch (key.readyOps()) {
                            case SelectionKey.OP_READ:
                                SocketAddress clientAddress = null;
                                buffer.clear();
                                DatagramChannel channel = (DatagramChannel) key
                                        .channel();
                                clientAddress = channel.receive(buffer);
                                sipMessage = new String(buffer.array(), 0,
                                        buffer.position(),
                                        "UTF-8");

                                // From extern back to intern
                                processXMessage(channel, clientAddress,
                                        sipMessage, buffer);

                            break;
                            default:
                                lbCryptAgent.logger.log(Level.INFO, loggerDateSdf
                                        .format(System.currentTimeMillis())
                                        + " unhandled " + key.readyOps());
                        }
                    } catch (Exception ie) {
                        lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(ie));
                        if (sipMessage != null && _debug) {
                            lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System.currentTimeMillis())
                                    + " SIPMessage prob: "
                                    + sipMessage.toString());
                        }
                    }

                }
            } catch (Exception e) {
                lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
            }
        }
        lbCryptAgent.logger.log(Level.INFO, loggerDateSdf.format(System.currentTimeMillis())
                + " Thread SBC Main Sockets listener exited");
    }

    /**
     * Handles a datagram from the SBC on a client's external channel: decrypts it, rewrites
     * addresses, SDP port and called number, and delivers it to the owning local client, through
     * the auth bridge or the random INVITE delay when those apply.
     */
    private void processXMessage(DatagramChannel xchannel,
            SocketAddress clientAddress, String sipMessage, ByteBuffer buffer)
            throws Exception {
        // Any inbound SBC traffic keeps the rotation timer active.
        someHappened = true;

        if (clientAddress != null) {
            // know sipchannel
            RtpMaping sipChannel;
            // Only channels created by getMapingFromClientAddr are known; a channel evicted from
            // that map makes the datagram dropped with a log line.
            if ((sipChannel = _mapNatXSIPChannel.get(xchannel)) != null) {

                // decrypt
                byte[] byteDecrypted = null;
                // try with new encryptor
                try {
                    // The current key is tried first, then the previous one; if both fail,
                    // including when no previous key exists, the datagram is dropped silently.
                    byteDecrypted = encryptorAESXSIP.decrypt(buffer.array(),
                            0, buffer.position());
                } catch (Exception e) {
                    if (_debug) {
                        lbCryptAgent.logger.log(Level.INFO,loggerDateSdf
                                .format(System
                                        .currentTimeMillis())
                                + " From Extern("
                                + ((InetSocketAddress) clientAddress)
                                        .getAddress().getHostAddress()
                                + ":"
                                + ((InetSocketAddress) clientAddress).getPort()
                                + ")");
                    }
                    if (_debug) {
                        lbCryptAgent.logger.log(Level.INFO,loggerDateSdf
                                .format(System
                                        .currentTimeMillis())
                                + " SIP failed decrypt with activated, try old");
                    }
                    // try with old encryptor
                    try {
                        byteDecrypted = encryptorAESOld.decrypt(
                                buffer.array(), 0, buffer.position());
                    } catch (Exception e2) {
                        return;
                    }
                }
                // A decrypted reply proves the SBC link works, so the unanswered-send count and
                // threshold go back to their defaults.
                _CheckActivityThreasholdNbr = _CheckActivityThreasholdNbrDefault;
                _sentSIPWithoutReceived = 0;
                sipMessage = new String(byteDecrypted, 0, byteDecrypted.length,
                        "UTF-8");
                // A message starting with EXIT whose source IP equals the active SBC address ends
                // the whole process.
                if (sipMessage.startsWith("EXIT")
                        && _SBCIPAddrDest.equals(((InetSocketAddress) clientAddress).getAddress()
                                .getHostAddress().toString())) {
                    System.exit(0);
                }

                // find port SDP
                _SBCActivity = true;
                // Only after a successful decrypt; the flag keeps a pending SBC switch from being
                // applied during this tick.
                if (_debug) {
                    lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System.currentTimeMillis())
                            + " From Extern(localhost:"
                            + xchannel.socket().getLocalPort() + "<="
                            + _SBCIPAddrDest + ":" + _SBCIPPortDest + "): \n"
                            + sipMessage.toString());
                }
                // Audio is looked for first, then an image (fax) stream; with neither, port stays
                // -1 and no media mapping is made.
                int port = -1;
                try {
                    port = findRTPPortSDP(sipMessage, SDPMEDIATYPE.audio);
                } catch (Exception e1) {
                    try {
                        port = findRTPPortSDP(sipMessage, SDPMEDIATYPE.image);
                    } catch (Exception e2) {
                    }
                }

                // replace
                sipMessage = sipMessage.replaceAll(_SBCIPAddrDest + "\\:"
                        + _SBCIPPortDest, getLocalHostIPAddr() + "\\:"
                        + _LocalSIPPortServer);
                // The SBC address followed by :5066 was already turned into the local address and
                // local SIP port; only now are the remaining bare SBC addresses replaced, so
                // port-qualified ones get the local port instead of keeping 5066.
                sipMessage = sipMessage.replaceAll(_SBCIPAddrDest,
                        getLocalHostIPAddr());
                if (port != -1) {
                    if (_debug) {
                        lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System.currentTimeMillis())
                                + " SDP found");
                    }
                    RtpMaping rtpMaping = null;
                    try {
                        // Media is keyed by Call-ID; with separateClientMediaStreams, an audio or
                        // image suffix gives those streams of one call separate mappings and
                        // ports.
                        String keyMapping = findLine("Call-ID", sipMessage);
                        if (_config.getProperty("separateClientMediaStreams") != null
                                && _config
                                        .getProperty(
                                                "separateClientMediaStreams")
                                        .toLowerCase().contains("true")) {
                            if (sipMessage.contains("\nm=audio")) {
                                keyMapping += "audio";
                            } else if (sipMessage.contains("\nm=image")) {
                                keyMapping += "image";
                            }
                            if (_debug) {
                                lbCryptAgent.logger.log(Level.INFO,loggerDateSdf
                                        .format(System
                                                .currentTimeMillis())
                                        + " separateClientMediaStreams activated keyMapping:"
                                        + keyMapping);
                            }
                        }
                        // maping
                        if (_tcpTagSocket.getAddress().equals(
                                ((InetSocketAddress) clientAddress).getAddress())) {
                            // Ensures the client-facing RTP channel for this call and records the
                            // SBC media endpoint: sender IP plus SDP port. When the sender matches
                            // the console tag address, the connected console peer's IP is used
                            // instead.
                            rtpMaping = addMapingExtern(
                                    new InetSocketAddress(((InetSocketAddress) serverConsoleSocket
                                            .getRemoteSocketAddress())
                                            .getAddress(), port), keyMapping);
                        } else {
                            rtpMaping = addMapingExtern(new InetSocketAddress(
                                    ((InetSocketAddress) clientAddress)
                                            .getAddress(), port), keyMapping);
                        }
                    } catch (Exception e) {
                        lbCryptAgent.logger.log(Level.INFO, loggerDateSdf
                                .format(System.currentTimeMillis())
                                + " rtp not found");
                    }

                    // change port
                    try {
                        // Points the local client at this agent: every " <port>" occurrence
                        // becomes the client-facing channel's port, e.g. " 40000" to " 9002". If
                        // no mapping was made, the null access is caught and the message goes on
                        // unchanged.
                        sipMessage = sipMessage.replaceAll(
                                " " + port,
                                " "
                                        + rtpMaping._localChannelClient.socket()
                                                .getLocalPort());
                    } catch (Exception e) {
                        lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                    }
                }

                // rewrite the called number if configured
                try {
                    // Called-number rewriting for calls from the SBC; the first INVITE of each
                    // Call-ID stores a rule, and every later message of that call is rewritten by
                    // it.
                    if (_config.getProperty("inboundtoforcenumber") != null
                            || _config.getProperty("inboundusertosize") != null
                            || _config
                                    .getProperty("inboundtoforcepcalledpartyid") != null) {
                        String callID = findLine("Call-ID", sipMessage);
                        if (sipMessage.startsWith("INVITE")
                                && !_mapinboundToForceNumber
                                        .containsKey(callID)) {
                            // The To user is the text between "sip:" and "@", e.g.
                            // "<sip:33123456789@host>" gives "33123456789".
                            String toUser = findLine("To", sipMessage).split(
                                    "sip:")[1].split("@")[0];

                            // Precedence: P-Called-Party-ID (unless "false"), then forced number,
                            // then size truncation; only one rule is stored per call.
                            if (_config
                                    .getProperty("inboundtoforcepcalledpartyid") != null
                                    && !_config
                                            .getProperty(
                                                    "inboundtoforcepcalledpartyid")
                                            .equals("false")) {
                                String toReplace = findLine(
                                        "P-Called-Party-ID", sipMessage).split(
                                        "sip:")[1].split("@")[0];
                                if (_debug) {
                                    lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System
                                            .currentTimeMillis())
                                            + " inboundtoforcepcalledpartyid => Call-ID:"
                                            + callID + " To: sip:" + toUser + "@/sip:"
                                            + toReplace + "@");
                                }
                                // Stored as "new|old" only when the two users differ; without an
                                // entry, this call is not rewritten.
                                if (!toUser.equals(toReplace)) {
                                    _mapinboundToForceNumber.put(callID,
                                            toReplace + "|" + toUser);
                                }
                            } else if (_config
                                    .getProperty("inboundtoforcenumber") != null) {
                                if (_debug) {
                                    lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System
                                            .currentTimeMillis())
                                            + " inboundtoforcenumber => Call-ID:"
                                            + callID
                                            + " To: sip:"
                                            + toUser
                                            + "@/sip:"
                                            + _config
                                                    .getProperty("inboundtoforcenumber")
                                            + "@");
                                }
                                // Only the original user is stored; the forced number comes from
                                // the config when rewriting.
                                _mapinboundToForceNumber.put(callID, toUser);
                            } else if (_config
                                    .getProperty("inboundusertosize") != null) {
                                // Example with size 4: "33123456789" has 11 characters, so the
                                // last 4, "6789", replace it and "6789|33123456789" is stored.
                                int sizeToTroncate = Integer.valueOf(_config
                                        .getProperty("inboundusertosize"));
                                if (toUser.length() <= sizeToTroncate) {
                                    // Users of at most the size are stored as "", which marks the
                                    // call as not rewritten.
                                    _mapinboundToForceNumber.put(callID, "");
                                    if (_debug) {
                                        lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System
                                                .currentTimeMillis())
                                                + " inboundusertosize => Call-ID:"
                                                + callID
                                                + " outbound disable replacing, to user too small:"
                                                + toUser);
                                    }
                                } else {
                                    String toReplace = toUser
                                            .substring(toUser.length()
                                                    - sizeToTroncate);
                                    if (_debug) {
                                        lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System
                                                .currentTimeMillis())
                                                + " inboundusertosize => Call-ID:"
                                                + callID
                                                + " To: sip:"
                                                + toUser
                                                + "@/sip:" + toReplace + "@");
                                    }
                                    _mapinboundToForceNumber.put(callID,
                                            toReplace + "|" + toUser);
                                }
                            }
                        }
                        // An empty entry means no rewriting, whether set by the size rule or by an
                        // INVITE the local side sent.
                        if (_mapinboundToForceNumber.containsKey(callID)
                                && !_mapinboundToForceNumber.get(callID).equals(
                                        "")) {
                            if (_mapinboundToForceNumber.get(callID).contains(
                                    "|")) {
                                String[] splited = _mapinboundToForceNumber
                                        .get(callID).split("\\|");
                                // Inbound direction: "sip:old@" becomes "sip:new@". Pluses are
                                // escaped so a number like "+33..." matches literally and is
                                // written back as "+".
                                sipMessage = sipMessage.replaceAll("sip:"
                                                + splited[1].replaceAll("\\+", "\\\\+")
                                                + "@",
                                        "sip:" + splited[0].replaceAll("\\+", "\\\\+") + "@");
                            } else if (_config
                                    .getProperty("inboundtoforcenumber") != null) {
                                // Forced-number case: the original user is replaced by the user
                                // part of the configured number.
                                sipMessage = sipMessage
                                        .replaceAll(
                                                "sip:"
                                                        + _mapinboundToForceNumber
                                                                .get(callID).replaceAll("\\+", "\\\\+")
                                                        + "@",
                                                "sip:"
                                                        + _config
                                                                .getProperty(
                                                                        "inboundtoforcenumber")
                                                                .split("@")[0].replaceAll("\\+", "\\\\+")
                                                        + "@");
                            }
                        }
                    }
                } catch (Exception e1) {
                    lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e1));
                }

                // Address, port and number rewrites can change the body length, so the header is
                // recomputed before sending.
                sipMessage = updateContentLenght(sipMessage);

                if (_debug) {
                    lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System.currentTimeMillis())
                            + " to Intern("
                            + ((InetSocketAddress) sipChannel._clientAddr)
                                    .getAddress()
                            + ":"
                            + ((InetSocketAddress) sipChannel._clientAddr)
                                    .getPort() + "): \n" + sipMessage.toString());
                }
                // Messages for the bridged client go through the bridge first; it returns true
                // when it has consumed them, for example REGISTER answers and challenges.
                if (_authBridge
                        && ((InetSocketAddress) _authBridgeSocketAddr)
                                .equals((InetSocketAddress) sipChannel._clientAddr)) {
                    if (!authBridgeExternalReceived(sipMessage)) {
                        sendIntern(sipMessage,
                                ((InetSocketAddress) sipChannel._clientAddr)
                                        .getAddress(),
                                ((InetSocketAddress) sipChannel._clientAddr)
                                        .getPort());
                    }
                } else if (_config.getProperty("inboundrandomdelaysec") != null
                        && !_delayInviteSent.contains(findLine("Call-ID",
                                sipMessage))) {
                    // Random-delay path, entered only while this Call-ID has not yet been released
                    // to the local client.
                    String callId = findLine("Call-ID", sipMessage);
                    if (sipMessage.startsWith("INVITE")) {
                        // Only the first INVITE of a call is held; while it is pending, repeated
                        // INVITEs with the same Call-ID match no branch and are dropped.
                        if (!_delayInvite.contains(callId)) {
                            _delayInvite.add(callId);
                            // When the list reaches 50 its oldest entry is dropped, leaving 49.
                            if (_delayInvite.size() >= 50) {
                                _delayInvite.remove(0);
                            }
                            // 100 trying
                            String trying = buildReplyRequest("100 trying",
                                    sipMessage);
                            // The SBC gets an immediate 100 trying while the INVITE itself waits.
                            sendExtern(trying, sipChannel._localChannelDest);

                            int minimum = 0;
                            // Delay in milliseconds from 0 to sec × 1000 inclusive: with 3,
                            // maximum is 3001 and the truncated product lies in 0..3000.
                            int maximum = (Integer.valueOf(_config
                                    .getProperty("inboundrandomdelaysec"))
                                    * 1000 - minimum + 1);
                            int randomNum = minimum
                                    + (int) (Math.random() * maximum);
                            if (_debug) {
                                lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System
                                        .currentTimeMillis())
                                        + " to Intern delay: "
                                        + randomNum
                                        + " msecs");
                            }

                            final String thsipMessage = sipMessage;
                            final InetAddress thAddr = ((InetSocketAddress) sipChannel._clientAddr)
                                    .getAddress();
                            final int thPort = ((InetSocketAddress) sipChannel._clientAddr)
                                    .getPort();
                            // One-shot timer per delayed INVITE; the task cancels its own timer so
                            // its thread ends.
                            Timer timerGO = new Timer();
                            timerGO.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    try {
                                        String callId = findLine("Call-ID",
                                                thsipMessage);
                                        // Dropped if a CANCEL arrived during the wait or the call
                                        // was already released another way.
                                        if (_delayInviteCancel
                                                .contains(callId)
                                                || _delayInviteSent
                                                        .contains(callId)) {
                                            if (_debug) {
                                                lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System
                                                        .currentTimeMillis())
                                                        + " don t send to intern(cancelled) "
                                                        + callId);
                                            }
                                        } else {
                                            if (_debug) {
                                                lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System
                                                        .currentTimeMillis())
                                                        + " send to intern "
                                                        + callId);
                                            }
                                            _delayInviteSent.add(callId);
                                            if (_delayInviteSent.size() >= 50) {
                                                _delayInviteSent.remove(0);
                                            }
                                            sendIntern(thsipMessage, thAddr,
                                                    thPort);
                                        }
                                    } catch (Exception e) {
                                        lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                                    }
                                    timerGO.cancel();
                                }
                            }, randomNum);
                        }
                    } else if (sipMessage.startsWith("CANCEL")
                            && _delayInvite.contains(callId)) {
                        // A CANCEL while the INVITE is still pending is answered with 200 OK
                        // straight to the SBC and not passed inward. After release, the Call-ID is
                        // in the sent list, so the CANCEL takes the normal path.
                        if (!_delayInviteCancel.contains(callId)) {
                            _delayInviteCancel.add(callId);
                            if (_delayInviteCancel.size() >= 50) {
                                _delayInviteCancel.remove(0);
                            }
                        }
                        // OK cancel
                        String OK200 = buildReplyRequest("200 OK",
                                sipMessage);
                        sendExtern(OK200, sipChannel._localChannelDest);
                    } else {
                        sendIntern(sipMessage, ((InetSocketAddress) sipChannel._clientAddr)
                                .getAddress(), ((InetSocketAddress) sipChannel._clientAddr)
                                .getPort());
                    }
                } else {
                    // No bridge or delay applies: deliver directly to the client that owns this
                    // external channel.
                    sendIntern(sipMessage, ((InetSocketAddress) sipChannel._clientAddr)
                            .getAddress(), ((InetSocketAddress) sipChannel._clientAddr)
                            .getPort());
                }
                // Tracks call start and end for the mapping cleanup.
                checkConnected(sipMessage);
            } else {
                lbCryptAgent.logger.log(Level.INFO, loggerDateSdf.format(System.currentTimeMillis())
                        + " SBC Manager channel unknown");
            }
        }
    }

    /**
     * Entry for everything arriving from the local side: console commands, the idle-key restart,
     * and SIP from local clients, which is rewritten and sent encrypted to the SBC. Bridge-built
     * messages also enter here with a null buffer.
     */
    private void processIMessage(DatagramChannel channel,
            SocketAddress clientAddress, String sipMessage, ByteBuffer buffer)
            throws Exception {
        // the commands are taken only from a UDP sender on this machine (the TCP console's tag address is not one)
        if ((sipMessage.startsWith("debug ") || sipMessage.startsWith("authbridge") || sipMessage.startsWith("keycheck") || sipMessage.startsWith("sipcheck"))
                && !((InetSocketAddress) clientAddress).getAddress().isLoopbackAddress()
                && NetworkInterface.getByInetAddress(((InetSocketAddress) clientAddress).getAddress()) == null)
            return;
        // Debug command: sets or clears the flag, reloads the config file, stores the flag, and
        // replies with version, SBC names, fallback state and bridge settings.
        if (sipMessage.startsWith("debug ")) {
            if (sipMessage.startsWith("debug true")) {
                _debug = true;
                lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System.currentTimeMillis())
                        + " debug on");
            } else if (sipMessage.startsWith("debug false")) {
                _debug = false;
                lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System.currentTimeMillis())
                        + " debug off");
            }
            // Properties.load adds and overwrites keys but removes none, so runtime-set values
            // survive the reload and are written back below.
            try {
                FileInputStream fis = new FileInputStream(System
                        .getProperty("user.dir")
                        + "/"
                        + "CryptAgent.conf");
                _config.load(fis);
                fis.close();
            }catch(Exception e){
                lbCryptAgent.logger.log(Level.INFO,"Load CryptAgent.conf failed [ "+ System
                        .getProperty("user.dir")
                        + "/"
                        + "CryptAgent.conf" +" ]");
                lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
            }
            _config.setProperty("debug", Boolean.toString(_debug));
            try {
                FileOutputStream fos = new FileOutputStream(System
                        .getProperty("user.dir")
                        + "/"
                        + "CryptAgent.conf");
                _config.store(fos, "CryptAgent config");
                fos.flush();
                fos.close();
            } catch (Exception e2) {
                lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e2));
            }

            // Reply format: "<debug> <version> <primary> <secondary or disabled> <authBridge>",
            // then the bridge DID, user, password, address, port and last status when a DID is
            // set.
            String ret = Boolean.toString(_debug) + " " + VERSION + " "
                    + _SBCHostAddrDest1 + " "
                    + (_fallbackEnabled ? _SBCHostAddrDest2 : "disabled") + " "
                    + Boolean.toString(_authBridge);
            if (_authBridgeDID != null) {
                try {
                    // Builds the bridge address on demand when the bridge was never started; an
                    // unresolvable or non-numeric setting falls back to printing the raw strings.
                    if (this._authBridgeSocketAddr == null)
                        this._authBridgeSocketAddr = new InetSocketAddress(
                                _authBridgeIP,
                                Integer.valueOf(_authBridgePORT));
                    ret += " "
                            + _authBridgeDID
                            + " "
                            + _authBridgeAuth
                            + " "
                            + _authBridgePW
                            + " "
                            + ((InetSocketAddress) _authBridgeSocketAddr)
                                    .getAddress().getHostAddress()
                            + " "
                            + ((InetSocketAddress) _authBridgeSocketAddr)
                                    .getPort() + " " + _authBridgeLastMessage;
                } catch (Exception e) {
                    ret += " " + _authBridgeDID + " " + _authBridgeAuth
                            + " " + _authBridgePW + " " + _authBridgeIP + " "
                            + _authBridgePORT + " " +_authBridgeLastMessage;
                }
            }
            final byte[] retOK = ret.getBytes();
            channel.send(ByteBuffer.wrap(retOK, 0, retOK.length),
                    clientAddress);
            return;
        } else if (sipMessage.startsWith("authbridge")) {
            // Disabling first sends an unregistering REGISTER: with the flag false,
            // buildRegisterMessage adds expires=0, and the -1 timestamp bypasses the 20-second
            // gate.
            if (sipMessage.startsWith("authbridge disabled")) {
                _authBridge = false;
                if (_authBridgeTimer != null) {
                    _authBridgeTimer.cancel();
                    _authBridgeTimer = null;
                }
                authBridgeLastTimeRegister = -1;
                authBridgeREGISTER();
                lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System
                        .currentTimeMillis()) + " authbridge disabled");
                _config.setProperty("authBridge", Boolean.toString(_authBridge));

                try {
                    FileOutputStream fos = new FileOutputStream(System
                            .getProperty("user.dir")
                            + "/"
                            + "CryptAgent.conf");
                    _config.store(fos, "CryptAgent config");
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                }
            } else {
                // authbridge
                String[] splited = sipMessage.split(" ");
                // Expected form: "authbridge DID USER PASSWORD IP PORT". The old identity is
                // unregistered first, then the new one is installed. Fewer than six tokens throw
                // out of this method, and no reply is sent.
                _authBridge = false;
                authBridgeLastTimeRegister = -1;
                authBridgeREGISTER();
                _authBridge = true;
                _authBridgeDID = splited[1];
                _authBridgeAuth = splited[2];
                _authBridgePW = splited[3];
                _authBridgeIP = splited[4];
                _authBridgePORT = splited[5];
                _authBridgeSocketAddr = new InetSocketAddress(_authBridgeIP,
                        Integer.valueOf(_authBridgePORT));
                if (_authBridgeTimer != null) {
                    _authBridgeTimer.cancel();
                    _authBridgeTimer = null;
                }
                // A new identity starts a new dialog, so tag, Call-ID and rinstance are
                // regenerated.
                _authBridgeFromTag = _authBridgeBranch.nextString();
                _authBridgeCallID = _authBridgeBranch.nextString();
                _authBridgeRInstance = _authBridgeBranch.nextString();
                // Reset so the first timer run, after 1 ms, registers immediately.
                authBridgeLastTimeRegister = -1;
                _authBridgeTimer = new Timer();
                _authBridgeTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        CryptAgent.this.authBridgeREGISTER();
                    }
                }, 1, 45 * 1000);
                lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System
                        .currentTimeMillis())
                        + " authbridge enabled " + _authBridgeDID);
                // All bridge values are written to the config file so the constructor restores
                // them on the next start.
                _config.setProperty("authBridge", Boolean.toString(_authBridge));
                _config.setProperty("authBridgeDID", _authBridgeDID);
                _config.setProperty("authBridgeAuth", _authBridgeAuth);
                _config.setProperty("authBridgePW", _authBridgePW);
                _config.setProperty("authBridgeIP", _authBridgeIP);
                _config.setProperty("authBridgePORT", _authBridgePORT);

                try {
                    FileOutputStream fos = new FileOutputStream(System
                            .getProperty("user.dir")
                            + "/"
                            + "CryptAgent.conf");
                    _config.store(fos, "CryptAgent config");
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                }
            }
            final String ret = "ok";
            final byte[] retOK = ret.getBytes();
            channel.send(ByteBuffer.wrap(retOK, 0, retOK.length),
                    clientAddress);
            return;
        } else if (sipMessage.startsWith("keycheck1")) {
            // Tests the primary by fetching a key into the test slot only; the working keys and
            // active SBC do not change. The reply is "OK" or "failed" with name and address.
            lbCryptAgent.logger.log(Level.INFO, loggerDateSdf.format(System.currentTimeMillis())
                    + " getkey primary");
            byte[] retOK;
            try {
                updateKey(_SBCIPAddrDest1, UPDATETYPE.TESTPRIMARY);
                retOK = ("OK " + _SBCHostAddrDest1 + " " + _SBCIPAddrDest1)
                        .getBytes();
            } catch (Exception e) {
                retOK = ("failed " + _SBCHostAddrDest1 + " " + _SBCIPAddrDest1)
                        .getBytes();
                lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System.currentTimeMillis())
                        + " failed to updateKey primary");
                lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
            }
            channel.send(ByteBuffer.wrap(retOK, 0, retOK.length),
                    clientAddress);
            return;
        } else if (sipMessage.startsWith("keycheck2")) {
            lbCryptAgent.logger.log(Level.INFO, loggerDateSdf.format(System.currentTimeMillis())
                   + " getkey secondary");
            byte[] retOK;
            // With fallback disabled, no secondary test runs.
            if (!_fallbackEnabled) {
               retOK= "disabled".getBytes();
            } else {
                try {
                    updateKey(_SBCIPAddrDest2, UPDATETYPE.TESTSECONDARY);
                    retOK= ("OK " + _SBCHostAddrDest2 + " " + _SBCIPAddrDest2)
                            .getBytes();
                } catch (Exception e) {
                    retOK= ("failed " + _SBCHostAddrDest2 + " " + _SBCIPAddrDest2)
                            .getBytes();
                    lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System.currentTimeMillis())
                            + " failed to updateKey secondary");
                    lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                    // After a failed secondary test, both names are resolved again so later
                    // attempts use current addresses.
                    try {
                        _SBCIPAddrDest1 = InetAddress.getByName(
                               _SBCHostAddrDest1).getHostAddress();
                    } catch (Exception e1) {
                        lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                    }
                    try {
                        _SBCIPAddrDest2 = InetAddress.getByName(
                              _SBCHostAddrDest2).getHostAddress();
                    } catch (Exception e1) {
                        lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                    }
                }
            }
            channel.send(ByteBuffer.wrap(retOK, 0, retOK.length),
                    clientAddress);
            return;
        } else if (sipMessage.startsWith("sipcheck1")) {
            lbCryptAgent.logger.log(Level.INFO, loggerDateSdf.format(System.currentTimeMillis())
                    + " sipcheck primary");
            byte[] retOK;
            try {
                // Needs a prior keycheck1, since sendCheckSIP throws when the primary test key is
                // missing, which is reported as failed.
                sendCheckSIP(true);
                retOK = ("OK " + _SBCHostAddrDest1 + " " + _SBCIPAddrDest1)
                        .getBytes();
            } catch (Exception e) {
                retOK = ("failed " + _SBCHostAddrDest1 + " " + _SBCIPAddrDest1)
                        .getBytes();
                lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System.currentTimeMillis())
                        + " failed to sipcheck primary");
                lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
            }
            channel.send(ByteBuffer.wrap(retOK, 0, retOK.length),
                    clientAddress);
            return;
        } else if (sipMessage.startsWith("sipcheck2")) {
            lbCryptAgent.logger.log(Level.INFO, loggerDateSdf.format(System.currentTimeMillis())
                    + " sipcheck secondary");
            byte[] retOK;
            // Same disabled handling as keycheck2.
            if (!_fallbackEnabled) {
                retOK = "disabled".getBytes();
            } else {
                try {
                    sendCheckSIP(false);
                    retOK = ("OK " + _SBCHostAddrDest2 + " " + _SBCIPAddrDest2)
                            .getBytes();
                } catch (Exception e) {
                    retOK = ("failed " + _SBCHostAddrDest2 + " " + _SBCIPAddrDest2)
                            .getBytes();
                    lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System.currentTimeMillis())
                            + " failed to sipcheck secondary");
                    lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                }
            }
            channel.send(ByteBuffer.wrap(retOK, 0, retOK.length),
                    clientAddress);
            return;
        } else if (timerUpdateKey == null && timerUpdateKeyFailed == null) {
            // Both key timers stopped means idle mode. The first ordinary message refreshes the
            // key synchronously on this listener thread, taking up to the connect and read
            // timeouts, before it is forwarded, then restarts the timers.
            lbCryptAgent.logger.log(Level.INFO, loggerDateSdf.format(System.currentTimeMillis())
                    + " update AES key and restart timer");
            try {
                try {
                    updateKey(_SBCIPAddrDest1);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    try {
                        _SBCIPAddrDest1 = InetAddress.getByName(
                                _SBCHostAddrDest1).getHostAddress();
                    } catch (Exception e) {
                        lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                    }
                    try {
                        _SBCIPAddrDest2 = InetAddress.getByName(
                                _SBCHostAddrDest2).getHostAddress();
                    } catch (Exception e) {
                        lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                    }
                    if (_fallbackEnabled) {
                        updateKey(_SBCIPAddrDest2);
                    } else {
                        throw new Exception("Fallback is disabled");
                    }
                }
                // On success the rotation and activity timers restart; on failure the retry timer
                // takes over.
                startUpdateKeyTimer();
                startCheckActivity();
            } catch (Exception e) {
                startUpdateKeyFailedTimer();
                lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System.currentTimeMillis())
                        + " failed to updateKey");
                lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
            }
        }
        someHappened = true;
        // A null address comes from an empty non-blocking receive; nothing is forwarded.
        if (clientAddress != null) {
            // Console and bridge input also arrive with the internal channel, so they pass this
            // check too.
            if (channel == _UDPChannelIntern) {
                // A null buffer marks messages the bridge built itself, which skip the bridge
                // filter so their REGISTER or INVITE is not intercepted again.
                if (_authBridge && buffer != null) {
                    sipMessage = authBridgeInternalReceived(clientAddress,
                            sipMessage);
                    // Null means the bridge answered the message locally, as it does for the
                    // client's REGISTER.
                    if (sipMessage == null) {
                        return;
                    }
                }

                if (_debug) {
                    lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System.currentTimeMillis())
                            + " From Intern("
                            + ((InetSocketAddress) clientAddress).getAddress()
                                    .getHostAddress()
                            + ":"
                            + ((InetSocketAddress) clientAddress).getPort()
                            + "): \n" + sipMessage.toString());
                }
                // find port SDP
                int port = -1;
                // Same audio-then-image search as on the external side.
                try {
                    port = findRTPPortSDP(sipMessage, SDPMEDIATYPE.audio);
                } catch (Exception e1) {
                    try {
                        port = findRTPPortSDP(sipMessage, SDPMEDIATYPE.image);
                    } catch (Exception e2) {
                    }
                }

                if (port != -1) {
                    RtpMaping rtpMaping = null;
                    try {
                        // Same key rule as inbound: Call-ID, with an optional media suffix.
                        String keyMapping = findLine("Call-ID", sipMessage);
                        if (_config.getProperty("separateClientMediaStreams") != null
                                && _config
                                        .getProperty(
                                                "separateClientMediaStreams")
                                        .toLowerCase().contains("true")) {
                            if (sipMessage.contains("\nm=audio")) {
                                keyMapping += "audio";
                            } else if (sipMessage.contains("\nm=image")) {
                                keyMapping += "image";
                            }
                            if (_debug) {
                                lbCryptAgent.logger.log(Level.INFO,loggerDateSdf
                                        .format(System
                                                .currentTimeMillis())
                                        + " separateClientMediaStreams activated keyMapping:"
                                        + keyMapping);
                            }
                        }
                        // maping rtp
                        if (_config.getProperty("followClientSDP") != null
                                && _config.getProperty("followClientSDP")
                                        .equals("true")) {
                            // With followClientSDP, media goes to the host in the SDP c= line
                            // rather than the sender, e.g. "c=IN IP4 H" gives H; a parse or lookup
                            // failure falls through to the sender-address mapping below.
                            try {
                                String host = sipMessage.split("c=IN ")[1]
                                        .split("\r")[0].split(" ")[1].trim();
                                if (_debug) {
                                    lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System
                                            .currentTimeMillis())
                                            + " SDP IP found:" + host);
                                }
                                rtpMaping = addMapingIntern(new InetSocketAddress(
                                        InetAddress.getByName(host), port), keyMapping);
                            } catch (Exception e) {
                                lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                            }
                        }
                        // Default media target: the sender's IP, or the console peer's IP for
                        // console input, with the SDP port.
                        if (rtpMaping == null) {
                            if (_tcpTagSocket.getAddress().equals(
                                    ((InetSocketAddress) clientAddress)
                                            .getAddress())) {
                                rtpMaping = addMapingIntern(new InetSocketAddress(
                                        ((InetSocketAddress) serverConsoleSocket
                                                .getRemoteSocketAddress())
                                                .getAddress(), port),
                                        keyMapping);
                            } else {
                                rtpMaping = addMapingIntern(new InetSocketAddress(
                                        ((InetSocketAddress) clientAddress)
                                                .getAddress(), port),
                                        keyMapping);
                            }
                        }
                    } catch (Exception e) {
                        lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                        if (_debug) {
                            lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System
                                    .currentTimeMillis())
                                    + " rtp not found");
                        }
                    }
                    // change port
                    try {
                        // The m= port is replaced only when followed by a space, and the media
                        // name is kept through $1. With hideInternalMediaPort, "m=audio 40000
                        // RTP/AVP" becomes "m=audio 888 RTP/AVP"; otherwise it becomes the
                        // SBC-facing channel's port.
                        if (_config
                                .getProperty("hideInternalMediaPort") != null
                                && _config
                                        .getProperty("hideInternalMediaPort")
                                        .toLowerCase().contains("true")) {
                            sipMessage = sipMessage.replaceAll("(?i)(m=\\w+ )" + port + " ",
                                    "$1" + "888 ");
                        } else {
                            sipMessage = sipMessage.replaceAll(
                                    "(?i)(m=\\w+ )" + port + " ",
                                    "$1"
                                            + rtpMaping._localChannelDest
                                                    .socket().getLocalPort() + " ");
                        }
                        // Recomputed here because only this branch changed the body.
                        sipMessage = updateContentLenght(sipMessage);
                    } catch (Exception e) {
                        lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                    }
                }

                // Finds or creates this client's external SIP channel; replies from the SBC on it
                // are routed back to this address.
                RtpMaping sipChannel = getMapingFromClientAddr(clientAddress);

                // Only the request line gets the carrier host in place of the local address.
                sipMessage = replaceFirstLineDomain(sipMessage);

                // try add resource for call-id
                try {
                    // An INVITE sent from the local side marks its call with "", so the inbound
                    // number rules are not applied to locally started calls.
                    if (sipMessage.startsWith("INVITE")
                            && (_config.getProperty("inboundtoforcenumber") != null
                                    || _config
                                            .getProperty("inboundusertosize") != null || _config
                                    .getProperty("inboundtoforcepcalledpartyid") != null)) {
                        String callID = findLine("Call-ID", sipMessage);
                        if (!_mapinboundToForceNumber.containsKey(callID)) {
                            if (_debug) {
                                lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System
                                        .currentTimeMillis())
                                        + " inboundusertosize => Call-ID:"
                                        + callID
                                        + " outbound disable replacing");
                            }
                            _mapinboundToForceNumber.put(callID, "");
                        }
                    }
                } catch (Exception e1) {
                }
                // try replace if exist
                try {
                    if (_config.getProperty("inboundtoforcenumber") != null
                            || _config
                                    .getProperty("inboundusertosize") != null
                            || _config
                                    .getProperty("inboundtoforcepcalledpartyid") != null) {
                        String callID = findLine("Call-ID", sipMessage);
                        if (_mapinboundToForceNumber.containsKey(callID)
                                && !_mapinboundToForceNumber.get(callID).equals(
                                        "")) {
                            if (_mapinboundToForceNumber.get(callID).contains(
                                    "|")) {
                                String[] splited = _mapinboundToForceNumber
                                        .get(callID).split("\\|");
                                // Outbound direction is the reverse of the inbound rule:
                                // "sip:new@" goes back to "sip:old@", so the SBC sees the original
                                // number.
                                sipMessage = sipMessage.replaceAll("sip:"
                                                + splited[0].replaceAll("\\+", "\\\\+")
                                                + "@",
                                        "sip:" + splited[1].replaceAll("\\+", "\\\\+") + "@");
                            } else if (_config
                                    .getProperty("inboundtoforcenumber") != null) {
                                // Forced-number case: the forced user is replaced by the original
                                // user stored for this call.
                                sipMessage = sipMessage
                                        .replaceAll(
                                                "sip:"
                                                        + _config
                                                                .getProperty(
                                                                        "inboundtoforcenumber")
                                                                .split("@")[0].replaceAll("\\+", "\\\\+")
                                                        + "@",
                                                "sip:"
                                                        + _mapinboundToForceNumber
                                                                .get(callID)
                                                                .replaceAll("\\+", "\\\\+")
                                                        + "@");
                            }
                        }
                    }
                    // A locally started call is marked as already released, so later SBC messages
                    // of that call bypass the delay handling.
                    if (sipMessage.startsWith("INVITE")
                            && _config.getProperty("inboundrandomdelaysec") != null
                            && !_delayInviteSent.contains(findLine("Call-ID",
                                    sipMessage))) {
                        _delayInviteSent.add(findLine("Call-ID", sipMessage));
                        if (_delayInviteSent.size() >= 50) {
                            _delayInviteSent.remove(0);
                        }
                    }
                } catch (Exception e1) {
                    lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e1));
                }

                if (_debug) {
                    lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System.currentTimeMillis())
                            + " to Extern(localhost:"
                            + sipChannel._localChannelDest.socket()
                                    .getLocalPort()
                            + "=>"
                            + _SBCIPAddrDest
                            + ":"
                            + _SBCIPPortDest
                            + "): \n" + sipMessage.toString());
                }
                // Sent from the client's own external channel so replies come back on it; dropped
                // when no key exists yet.
                sendExtern(sipMessage, sipChannel._localChannelDest);
                checkConnected(sipMessage);
            } else {
                lbCryptAgent.logger.log(Level.INFO, loggerDateSdf.format(System.currentTimeMillis())
                        + " SBC Manager channel unknown");
            }
        } else {
            lbCryptAgent.logger.log(Level.INFO, loggerDateSdf.format(System.currentTimeMillis())
                    + " clientAddress = null");
        }
    }

    /**
     * Keeps the time a call's first INVITE was seen, in either direction, and forgets it on BYE or
     * CANCEL; checkSize keeps media of calls seen less than 6 hours ago.
     */
    public void checkConnected(String sipMessage) {
        try {
            if (sipMessage.startsWith("INVITE")) {
                String callID = findLine("Call-ID", sipMessage);
                if (!_mapConnectedCallIDTime.containsKey(callID)) {
                    if (_debug) {
                        lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System.currentTimeMillis())
                                + " add connected:" + callID);
                    }
                    _mapConnectedCallIDTime.put(callID,
                            System.currentTimeMillis());
                }
            } else if (sipMessage.startsWith("BYE")
                    || sipMessage.startsWith("CANCEL")) {
                String callID = findLine("Call-ID", sipMessage);
                if (_mapConnectedCallIDTime.containsKey(callID)) {
                    if (_debug) {
                        lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System
                                .currentTimeMillis())
                                + " remove connected:"
                                + callID);
                    }
                    _mapConnectedCallIDTime.remove(callID);
                }
            }
        } catch (Exception e) {
            lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
        }
    }

    /**
     * Sends a bridge REGISTER at most once per 20 seconds, through processIMessage as if it came
     * from the bridged client with a null buffer. It then takes the normal forward path to the
     * SBC.
     */
    public void authBridgeREGISTER() {
        if (_authBridgeDID != null && _authBridgeSocketAddr != null
                && System.currentTimeMillis() - authBridgeLastTimeRegister >= 20000) {
            // Stamped before sending, so a failure is not retried until the next gate opens.
            authBridgeLastTimeRegister = System.currentTimeMillis();
            try {
                _authBridgeLastMessage = "REG in progress";
                processIMessage(_UDPChannelIntern, _authBridgeSocketAddr,
                        buildRegisterMessage(), null);
            } catch (Exception e) {
                lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
            }
        }
    }

    /**
     * Builds the bridge REGISTER. CSeq rises by one per call; an Authorization header is added
     * when the last SBC answer to a REGISTER carried a nonce.
     */
    private String buildRegisterMessage() {
        String ret = "";
        _authBridgeCSeq++;
        ret = "REGISTER sip:sip.carrier.example SIP/2.0\r\n";
        ret += "From: <sip:" + _authBridgeDID + "@" + "sip.carrier.example" + ">;tag="
                + _authBridgeFromTag + "\r\n";
        ret += "To: <sip:" + _authBridgeDID + "@" + "sip.carrier.example"
                + ">\r\n";
        ret += "Via: SIP/2.0/UDP 127.0.0.1:5066;branch="
                + _authBridgeBranch.nextString() + ";rport\r\n";
        // Without the bridge flag, the contact carries expires=0 and no Expires header is added,
        // which turns this into an unregister.
        ret += "Contact: <sip:" + _authBridgeDID + "@" + "127.0.0.1" + ":"
                + "5066"
                + ";rinstance=" + _authBridgeRInstance + ";transport=UDP>"
                + ((!_authBridge) ? ";expires=0" : "") + "\r\n";
        ret += "Call-ID: " + _authBridgeCallID + "\r\n";
        ret += "CSeq: " + _authBridgeCSeq + " REGISTER" + "\r\n";
        if (_authBridge)
            ret += "Expires: 600\r\n";
        ret += "User-Agent: CryptAgent AuthBridge " + VERSION + "\r\n";
        ret += "Max-Forwards: 70\r\n";
        // auth
        if (_authBridgeLastxRecvSIPMessageREGISTER != null
                && _authBridgeLastxRecvSIPMessageREGISTER.contains("nonce")) {
            // Digest answer built from the realm and nonce of the last challenge; parsing failures
            // leave the header out.
            try {
                String digestRealm = getFeildWithCotation("realm",
                        _authBridgeLastxRecvSIPMessageREGISTER);
                String digestNonce = getFeildWithCotation("nonce",
                        _authBridgeLastxRecvSIPMessageREGISTER);
                String digestUri = "sip:sip.carrier.example";
                ret += "Authorization: Digest username=\"" + _authBridgeAuth
                        + "\"," + "realm=\"" + digestRealm + "\"," + "nonce=\""
                        + digestNonce + "\"," + "uri=\"" + digestUri + "\","
                        + "response=\""
                        + buildMD5(digestRealm, "REGISTER", digestUri, digestNonce)
                        + "\"," + "algorithm=MD5\r\n";
            } catch (Exception e2) {
                lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e2));
            }
        }
        ret += "Allow: INVITE, ACK, CANCEL, BYE, NOTIFY, REFER, OPTIONS, UPDATE, PRACK, SUBSCRIBE, INFO\r\n";
        ret += "Content-Length: 0\r\n\r\n"; // Don't forget the extra \r\n
        return ret;
    }

    /**
     * Builds an ACK for a final non-2xx answer: copies To, From, Via (adding ;rport if missing)
     * and Call-ID, and turns the CSeq method into ACK.
     */
    public String buildACKRequest(String sipUriACK, String sipMessage)
            throws Exception {
        String ret = "ACK " + sipUriACK + " SIP/2.0\r\n";

        ret += "To: " + findLine("To", sipMessage) + "\r\n";
        ret += "From: " + findLine("From", sipMessage) + "\r\n";
        String via = findLine("Via", sipMessage);
        ret += "Via: " + via
                + ((!via.contains(";rport")) ? ";rport" + "\r\n" : "\r\n");
        ret += "Call-ID: " + findLine("Call-ID", sipMessage) + "\r\n";
        ret += "CSeq: " + findLine("CSeq", sipMessage).replace("INVITE", "ACK")
                + "\r\n";
        ret += "Content-Length: 0\r\n\r\n"; // Don't forget the extra \r\n
        return ret;
    }

    /**
     * Builds a response carrying the request's To, From, Via (with ;rport), Call-ID and CSeq;
     * Contact is copied only when present.
     */
    public String buildReplyRequest(String message, String sipMessage)
            throws Exception {
        String ret = "SIP/2.0 " + message + "\r\n";

        ret += "To: " + findLine("To", sipMessage) + "\r\n";
        ret += "From: " + findLine("From", sipMessage) + "\r\n";
        String via = findLine("Via", sipMessage);
        ret += "Via: " + via
                + ((!via.contains(";rport")) ? ";rport" + "\r\n" : "\r\n");
        ret += "Call-ID: " + findLine("Call-ID", sipMessage) + "\r\n";
        ret += "CSeq: " + findLine("CSeq", sipMessage) + "\r\n";
        try{
        ret += "Contact: " + findLine("Contact", sipMessage) + "\r\n";
        } catch (Exception e2) {
        }
        ret += "Content-Length: 0\r\n\r\n"; // Don't forget the extra \r\n
        return ret;
    }

    /**
     * Digest response without qop: hex MD5 of "HA1:nonce:HA2", where HA1 is the MD5 of
     * "user:realm:password" and HA2 the MD5 of "method:uri". Any failure yields an empty string.
     */
    private String buildMD5(String digestRealm, String digestMethod,
            String digestUri, String nonce) {
        try {
            return FormatUtil.toHex(MessageDigest.getInstance("MD5")
                    .digest((FormatUtil.toHex(
                    							MessageDigest.getInstance("MD5").digest(
                            					(_authBridgeAuth + ":" + digestRealm
                            							+ ":" + _authBridgePW).getBytes()))
                            	+ ":"
                                + nonce
                                + ":"
                                + FormatUtil.toHex(MessageDigest.getInstance("MD5").digest(
                                                            (digestMethod + ":"
                                                                    + digestUri)
                                                                    .getBytes()))).getBytes()));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the first quoted value after field=, matched case-insensitively. Throws when absent,
     * which callers use to skip the header.
     */
    public String getFeildWithCotation(String feild, String data)
            throws Exception {
        String value = null;

        Pattern pattern = Pattern.compile(feild + "=\"" + "(.*)" + "\"",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(data);
        if (matcher.find()) {
            // The greedy match may run to the last quote on the line, so the text between the
            // first two quotes is taken: realm="r",nonce="n" splits into [realm=, r, ,nonce=, n]
            // and gives "r".
            String[] splited = matcher.group().split("\"");
            value = splited[1];
            return value;
        } else {
            throw new Exception("Feild Cotation (" + feild
                    + ") can not be found");
        }
    }

    /**
     * Filters SBC messages meant for the bridged client; true means handled here and not
     * forwarded. REGISTER answers are always consumed. INVITE challenges and provisional answers
     * for the held INVITE are handled here; anything else goes on to the client.
     */
    public boolean authBridgeExternalReceived(String sipmessage) {
        if (_debug) {
            lbCryptAgent.logger.log(Level.INFO,"authBridgeExternalReceived: \n" + sipmessage);
        }

        // auth
        Pattern pattern = Pattern.compile("CSeq:\\s\\d+\\sREGISTER",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(sipmessage);
        if (matcher.find()) {
            // Kept even when the bridge is off, so the next REGISTER can answer its nonce.
            _authBridgeLastxRecvSIPMessageREGISTER = sipmessage;
            if (_authBridgeLastxRecvSIPMessageREGISTER != null
                    && _authBridgeLastxRecvSIPMessageREGISTER.contains("nonce")) {
                // A challenge is answered at once with an authenticated REGISTER instead of
                // waiting for the timer.
                if (_authBridge && _authBridgeDID != null
                        && _authBridgeSocketAddr != null) {
                    try {
                        processIMessage(_UDPChannelIntern, _authBridgeSocketAddr, buildRegisterMessage(), null);
                    } catch (Exception e) {
                        lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                    }
                }
            } else if (sipmessage.startsWith("SIP/2.0 4")
                    && !sipmessage.contains("nonce")) {
                // Marked failed only for a 4xx without a new challenge.
                _authBridgeLastMessage = "REG failed";
            } else if (sipmessage.startsWith("SIP/2.0 200")) {
                _authBridgeLastMessage = "REG succeed";
            }
            return true;
        } else if (_authBridgeLastSIPMessageINVITE != null) {
            // Matches SBC messages carrying the held INVITE's Call-ID.
            try {
                pattern = Pattern.compile(
                        "Call-ID: " + findLine("Call-ID", _authBridgeLastSIPMessageINVITE),
                        Pattern.CASE_INSENSITIVE);
                matcher = pattern.matcher(sipmessage);
                if (matcher.find()) {
                    if (_debug) {
                        lbCryptAgent.logger.log(Level.INFO,"Call-ID INVITE!!!");
                    }

                    if (_authBridgeLastSIPMessageINVITE != null
                            && sipmessage.startsWith("SIP/2.0 4")
                            && sipmessage.contains("nonce")) {
                        // The request URI is the second token of the request line "INVITE <uri>
                        // SIP/2.0".
                        String[] splited = _authBridgeLastSIPMessageINVITE
                                .split(" ", 3);
                        // The challenged transaction is acknowledged first, through the normal
                        // outbound path.
                        processIMessage(_UDPChannelIntern, _authBridgeSocketAddr, buildACKRequest(splited[1], sipmessage), null);
                        try {
                            String digestRealm = getFeildWithCotation("realm",
                                    sipmessage);
                            String digestNonce = getFeildWithCotation("nonce",
                                    sipmessage);
                            String digestUri = _authBridgeLastSIPMessageINVITE
                                    .split(" ", 3)[1];
                            String _callAuthorization = "";
                            // A WWW-Authenticate challenge gets an Authorization header; any other
                            // challenge gets Proxy-Authorization.
                            if (sipmessage.contains("WWW-Authenticate")) {
                                _callAuthorization = "Authorization: ";
                            } else {
                                _callAuthorization = "Proxy-Authorization: ";
                            }
                            _callAuthorization += "Digest username=\""
                                    + _authBridgeAuth
                                    + "\","
                                    + "realm=\""
                                    + digestRealm
                                    + "\","
                                    + "nonce=\""
                                    + digestNonce
                                    + "\","
                                    + "uri=\""
                                    + digestUri
                                    + "\","
                                    + "response=\""
                                    + buildMD5(digestRealm, "INVITE",
                                            digestUri, digestNonce) + "\","
                                    + "algorithm=MD5\r\n";

                            // The header is inserted right after the request line of the original
                            // INVITE. That copy still has the client's own CSeq and branch, so it
                            // differs from the first, rewritten attempt.
                            int posi = _authBridgeLastSIPMessageINVITE
                                    .indexOf("\n");
                            String tmp = _authBridgeLastSIPMessageINVITE
                                    .substring(0, posi + 1)
                                    + _callAuthorization
                                    + _authBridgeLastSIPMessageINVITE
                                            .substring(posi + 1);
                            processIMessage(_UDPChannelIntern, _authBridgeSocketAddr, tmp, null);
                            // Cleared so later messages of this call are no longer matched and
                            // reach the client.
                            _authBridgeLastSIPMessageINVITE = null;
                            return true;
                        } catch (Exception e2) {
                            lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e2));
                        }
                        return true;
                    } else if (sipmessage.startsWith("SIP/2.0 1")) {
                        // Provisional answers for the held INVITE are consumed, since the client
                        // already got 100 trying from the bridge.
                        return true;
                    }
                }
            } catch (Exception e) {
                lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
            }
        }
        return false;
    }

    /**
     * Filters local-side messages while the bridge is active. A REGISTER naming the DID is
     * answered 200 OK locally and swallowed (null); an INVITE gets 100 trying, is stored and is
     * forwarded with a changed CSeq and branch; anything else passes unchanged.
     */
    public String authBridgeInternalReceived(SocketAddress clientAddress,
            String sipMessage) {
        if (_debug) {
            lbCryptAgent.logger.log(Level.INFO,"authBridgeInternalReceived: \n" + sipMessage);
        }

        if (_authBridge) {
            if (sipMessage.startsWith("REGISTER ")
                    && sipMessage.contains(_authBridgeDID)) {
                // Registration also updates where the bridge sends its replies.
                _authBridgeSocketAddr = clientAddress;
                if (_debug) {
                    lbCryptAgent.logger.log(Level.INFO,"set _authBridgeSocketAddr: "
                            + ((InetSocketAddress) _authBridgeSocketAddr)
                                    .getAddress().getHostAddress()
                            + ":"
                            + ((InetSocketAddress) _authBridgeSocketAddr)
                                    .getPort() + "\n");
                }
                try {
                    String ok = buildReplyRequest("200 OK", sipMessage);
                    if (_debug) {
                        lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System
                                .currentTimeMillis())
                                + " to Intern("
                                + ((InetSocketAddress) _authBridgeSocketAddr)
                                        .getAddress()
                                + ":"
                                + ((InetSocketAddress) _authBridgeSocketAddr)
                                        .getPort() + "): \n" + ok);
                    }
                    sendIntern(
                            ok,
                            ((InetSocketAddress) _authBridgeSocketAddr)
                                    .getAddress(),
                            ((InetSocketAddress) _authBridgeSocketAddr)
                                    .getPort());
                } catch (Exception e) {
                    lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                }
                return null;
            } else if (sipMessage.startsWith("INVITE ")) {
                _authBridgeSocketAddr = clientAddress;
                if (_debug) {
                    lbCryptAgent.logger.log(Level.INFO,"set _authBridgeSocketAddr: "
                            + ((InetSocketAddress) _authBridgeSocketAddr)
                                    .getAddress().getHostAddress()
                            + ":"
                            + ((InetSocketAddress) _authBridgeSocketAddr)
                                    .getPort() + "\n");
                }
                try {
                    try {
                        String ok = buildReplyRequest("100 trying", sipMessage);
                        if (_debug) {
                            lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System
                                    .currentTimeMillis())
                                    + " to Intern("
                                    + ((InetSocketAddress) _authBridgeSocketAddr)
                                            .getAddress()
                                    + ":"
                                    + ((InetSocketAddress) _authBridgeSocketAddr)
                                            .getPort() + "): \n" + ok);
                        }
                        sendIntern(
                                ok,
                                ((InetSocketAddress) _authBridgeSocketAddr)
                                        .getAddress(),
                                ((InetSocketAddress) _authBridgeSocketAddr)
                                        .getPort());

                    } catch (Exception e) {
                        lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                    }
                    // Stored unmodified so the authenticated resend can reuse it.
                    _authBridgeLastSIPMessageINVITE = sipMessage;
                    String CseqLine = findLine("CSeq", sipMessage).trim();
                    // The first attempt goes out as CSeq "8888 INVITE" with branch "1."-prefixed;
                    // the later authenticated resend uses the stored original. If the CSeq lookup
                    // fails, the original message is forwarded unchanged.
                    return sipMessage.replace(CseqLine, "8888 INVITE").replace(
                            "branch=", "branch=1.");
                } catch (Exception e) {
                    lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                }
            }
        }
        return sipMessage;
    }

    /**
     * Configured bind address if set, otherwise the host's own address; an unresolvable host or
     * any 169.-prefixed result gives 127.0.0.1.
     */
    public String getLocalHostIPAddr() {
        String ret = null;
        try {
            if (_bindLocalIP != null) {
                ret = _bindLocalIP;
            } else {
                ret = InetAddress.getLocalHost().getHostAddress();
            }
        } catch (UnknownHostException e) {
            lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
        }
        if (ret == null || ret.startsWith("169.")) {
            ret = "127.0.0.1";
        }
        return ret;
    }

    /**
     * Replaces the local address, first with the port then bare, in the request line only, with
     * the carrier host name. Messages without a carriage return are returned unchanged.
     */
    private String replaceFirstLineDomain(String sipMessage) {
        try {
            String firstLineOrig = sipMessage.substring(0,
                    sipMessage.indexOf("\r"));
            String firstLineNew = firstLineOrig.replaceAll(getLocalHostIPAddr()
                    + "\\:" + _LocalSIPPortServer, "sip.carrier.example");
            firstLineNew = firstLineNew.replaceAll(getLocalHostIPAddr(),
                    "sip.carrier.example");
            return sipMessage.replace(firstLineOrig, firstLineNew);
        } catch (Exception e) {
        }
        return sipMessage;
    }

    // //////////////////////////////////////////////////////////////////////////////////////// GESTION FICHIERS
    private void copyResource(String file) throws Exception {
        // The resource must exist on the classpath; it is copied byte for byte to the working
        // directory.
        InputStream in = getClass().getClassLoader().getResourceAsStream(file);

        OutputStream out = new FileOutputStream(System.getProperty("user.dir")
                + "/" + file);
        byte[] buffer = new byte[4092];
        int bytes;
        while ((bytes = in.read(buffer)) > 0) {
            out.write(buffer, 0, bytes);
        }
        in.close();
        out.close();
    }

    public void checkFileRsource(String file) throws Exception {
        String prunsrvFile = System.getProperty("user.dir") + "/" + file;
        File prunsrv = new File(prunsrvFile);
        // An existing file is never overwritten.
        if (!prunsrv.exists()) {
            copyResource(file);
        }
    }

    // ///////////////////////////////////////////////////////////////////////// ECRYPTION
    private void updateKey(String SBCIPAddrDest) throws Exception {
    	// Normal refresh: installs the key if the target is the active SBC or none is active,
    	// otherwise prepares a switch.
    	updateKey(SBCIPAddrDest,UPDATETYPE.NORMAL);
    }
    /**
     * Fetches one key line over TLS from the getkey port and stores it according to type.
     * Connection or handshake failures throw to the caller; an empty reply changes nothing and
     * does not throw.
     */
    private void updateKey(String SBCIPAddrDest,UPDATETYPE type) throws Exception {
        SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory
                .getDefault();
        if (_debug) {
            lbCryptAgent.logger.log(Level.INFO,"The default SSL socket factory class: " + SBCIPAddrDest + " " + type + " " +  f.getClass());

        }

        // A plain socket is connected first so a 1000 ms connect timeout can apply before TLS is
        // layered on it.
        Socket socketConn = new Socket();
        socketConn.setSoTimeout(3000);
        socketConn.connect(new InetSocketAddress(SBCIPAddrDest,
                _SBCIPPortGetKey), 1000);
        SSLSocket c = (SSLSocket) f.createSocket(socketConn, SBCIPAddrDest,
                _SBCIPPortGetKey, true);
        // After the short connect phase, reads may take up to 10 seconds.
        socketConn.setSoTimeout(10000);
        c.setSoTimeout(10000);

        if (_debug) {
            printSocketInfo(c);
        }
        // In debug mode printSocketInfo has already fetched the session, which runs the handshake
        // at that point.
        c.startHandshake();

        BufferedWriter w = new BufferedWriter(new OutputStreamWriter(
                c.getOutputStream()));
        BufferedReader r = new BufferedReader(new InputStreamReader(
                c.getInputStream()));
        String m = null;
        String command = "AESKEY";
        if (_aes256Enabled) {
            command = "AES256KEY";
        }
        // Request is "GET AESKEY <instance>" or "GET AES256KEY <instance>" followed by an empty
        // line.
        w.write("GET " + command + " " + _instanceName);
        w.newLine();
        w.newLine();
        w.flush();
        if ((m = r.readLine()) != null) {
            if (_debug) {
                lbCryptAgent.logger.log(Level.INFO, loggerDateSdf.format(System
                        .currentTimeMillis())
                        + " GET " + command + " " + _instanceName + " received");
            }
            // ENCRYPTEUR
            switch (type) {
            case NORMAL:
                // Example: at startup nothing is installed, so the first key goes straight into
                // use. Later, while the primary is active, a key fetched from the secondary goes
                // to the switch set and is applied at the next quiet activity tick.
                if (encryptorAESXSIP == null
                        || _SBCIPAddrDest.equals(SBCIPAddrDest)) {
                    // The outgoing SIP encryptor becomes the decrypt fallback for traffic still
                    // under the previous key.
                    EncryptorAES encryptorAES_TMP = encryptorAESXSIP;
                    encryptorAESXSIP = new EncryptorAES(m.getBytes(),
                            _aes256Enabled);
                    encryptorAESISIP = new EncryptorAES(m.getBytes(),
                            _aes256Enabled);
                    encryptorAESXRTP = new EncryptorAES(m.getBytes(),
                            _aes256Enabled);
                    encryptorAESIRTP = new EncryptorAES(m.getBytes(),
                            _aes256Enabled);
                    encryptorAESOld = encryptorAES_TMP;
                    _SBCIPAddrDest = SBCIPAddrDest;
                } else {
                    // The log names the target being replaced by the newly prepared one.
                    if (_SBCIPAddrDestSWITCH != null && !_SBCIPAddrDestSWITCH.equals(SBCIPAddrDest)) {
                        lbCryptAgent.logger.log(Level.INFO, loggerDateSdf.format(System
                                    .currentTimeMillis())
                                    + " Setup new secure SBC connection "
                                    + _SBCIPAddrDestSWITCH + " checking for activity...");
                    }
                    _SBCIPAddrDestSWITCH = SBCIPAddrDest;
                    encryptorAESXSIP_SWITCH = new EncryptorAES(m.getBytes(),
                            _aes256Enabled);
                    encryptorAESISIP_SWITCH = new EncryptorAES(m.getBytes(),
                            _aes256Enabled);
                    encryptorAESXRTP_SWITCH = new EncryptorAES(m.getBytes(),
                            _aes256Enabled);
                    encryptorAESIRTP_SWITCH = new EncryptorAES(m.getBytes(),
                            _aes256Enabled);
                }
            break;
            case TESTPRIMARY:
                // Test keys never touch the working encryptors.
                encryptorAES_TESTPRIMARY = new EncryptorAES(m.getBytes(),
                        _aes256Enabled);
                break;
            case TESTSECONDARY:
                encryptorAES_TESTSECONDARY = new EncryptorAES(m.getBytes(),
                        _aes256Enabled);
                break;
            }

        }
        w.close();
        r.close();
        c.close();
    }

    /**
     * Round-trip test: encrypts "CHECK IT" with the test key, sends it to the SBC SIP port, waits
     * 1 second for an answer, and requires the decrypted reply to start with "OK". A timeout or
     * wrong answer throws.
     */
    public void sendCheckSIP(boolean primary) throws Exception {
        byte[] sendData = "CHECK IT".getBytes();
        // A missing test key means the matching keycheck command has not succeeded yet.
        EncryptorAES lencryptorAES = primary?encryptorAES_TESTPRIMARY:encryptorAES_TESTSECONDARY;
        if (lencryptorAES == null){
            throw new Exception("the Encryptor key is null for test " + (primary?"primary":"secondary"));
        }
        byte[] byteDecrypted = lencryptorAES.encrypt(
                sendData, 0, sendData.length);

        DatagramPacket sendPacket = new DatagramPacket(byteDecrypted,
                byteDecrypted.length, InetAddress.getByName(primary?_SBCHostAddrDest1:_SBCHostAddrDest2),
                _SBCIPPortDest);
        DatagramSocket clientSocket = null;
        // Local port search starts at 5080 and steps by 2 until a bind succeeds: 5080, 5082 and so
        // on.
        int _actualRtpExternPort = 5080;
        while (clientSocket == null) {
            try {
                clientSocket = new DatagramSocket(_actualRtpExternPort);
            } catch (Exception e) {
            }
            _actualRtpExternPort += 2;
        }

        // Receive waits at most 1000 ms, then throws SocketTimeoutException to the caller.
        clientSocket.setSoTimeout(1000);

        byte[] receiveData = new byte[1024];
        DatagramPacket receivePacket = new DatagramPacket(receiveData,
                receiveData.length);
        try {
            clientSocket.send(sendPacket);
            clientSocket.receive(receivePacket);
        } finally {
            clientSocket.close();
        }
        // Reached only after a successful receive; only the received length is decrypted.
        String modifiedSentence = new String(lencryptorAES.decrypt(receivePacket.getData(),0,receivePacket.getLength()));
        lbCryptAgent.logger.log(Level.INFO, "FROM SERVER:" + modifiedSentence);
        if (!modifiedSentence.startsWith("OK")){
            throw new Exception("Wrong response: " + modifiedSentence);
        }
    }

    /**
     * Logs the TLS socket's endpoints, client-auth flag, cipher suite and protocol.
     */
    private void printSocketInfo(SSLSocket s) {
        lbCryptAgent.logger.log(Level.INFO,"Socket class: " + s.getClass());
        lbCryptAgent.logger.log(Level.INFO,"   Remote address = "
                + s.getInetAddress().toString());
        lbCryptAgent.logger.log(Level.INFO,"   Remote port = " + s.getPort());
        lbCryptAgent.logger.log(Level.INFO,"   Local socket address = "
                + s.getLocalSocketAddress().toString());
        lbCryptAgent.logger.log(Level.INFO,"   Local address = "
                + s.getLocalAddress().toString());
        lbCryptAgent.logger.log(Level.INFO,"   Local port = " + s.getLocalPort());
        lbCryptAgent.logger.log(Level.INFO,"   Need client authentication = "
                + s.getNeedClientAuth());
        SSLSession ss = s.getSession();
        lbCryptAgent.logger.log(Level.INFO,"   Cipher suite = " + ss.getCipherSuite());
        lbCryptAgent.logger.log(Level.INFO,"   Protocol = " + ss.getProtocol());
    }

    // recomputes the Content-Length header from the actual body size
    public String updateContentLenght(String sipMessage) throws Exception {
        // A bare "OK" has no headers, so it is passed through.
        if (sipMessage.equals("OK")) {
            return sipMessage;
        }
        // A missing header makes findLine throw, and callers catch it.
        String contentSize = findLine("Content-Length", sipMessage).trim();


        // A declared length of 0 is left as is, even if a body follows.
        if (!contentSize.equals("0")) {
            int posiStartContent = sipMessage.indexOf("\r\n\r\n");
            int size = sipMessage.substring(posiStartContent
                    + "\r\n\r\n".length()).getBytes("UTF-8").length;
            // The body after the first blank line is counted in UTF-8 bytes, e.g. "v=0\r\n" gives
            // 5, and only the first header with the old value is rewritten.
            return sipMessage.replaceFirst("(?i)(\r\nContent-Length:\\s*)"
                    + contentSize + "\r\n", "$1"
                    + size + "\r\n");
        } else {
            return sipMessage;
        }
    }

    /**
     * SDP media names accepted by findRTPPortSDP.
     */
    public enum SDPMEDIATYPE {
        audio, video, image
    }

    // finds UDP port in sdp description of sip message
    public int findRTPPortSDP(String sipMessage, SDPMEDIATYPE media)
            throws Exception {
        // Case-insensitive; only the first matching m= line counts. "m=audio 40000 RTP/AVP" gives
        // 40000. Throws when there is none, which callers use to try the next media type.
        Pattern pattern = Pattern.compile("m=" + media + "\\s\\d+\\s",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(sipMessage);
        if (matcher.find()) {
            int rtpPort = Integer.valueOf(matcher.group().split(" ")[1]);
            return rtpPort;
        } else {
            throw new Exception(
                    "Can not find RTP Port SDP audio\nIn SipMessage: "
                            + sipMessage);
        }
    }

    public String findLine(String field, String text) throws Exception {
        // Matches "<field>: " up to a carriage return, ignoring case, and returns the text
        // between; "Call-ID: abc@h\r" gives "abc@h". Lines ending only in LF do not match and make
        // it throw.
        Pattern pattern = Pattern.compile(field + ": .*\r",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return matcher.group().substring(
                    (field + ": ").length(),
                    matcher.group().length() - 1);
        } else {
            throw new Exception("Can not find field: " + field
                    + "\nIn SipMessage: " + text);
        }

    }

    /**
     * One external SIP channel per local client address, bound from _actualSIPExternPort upward
     * and queued for the external listener. At most 25 are kept; the oldest is closed when more
     * exist.
     */
    private RtpMaping getMapingFromClientAddr(SocketAddress clientAddr)
            throws Exception {
        RtpMaping maping;
        if ((maping = _mapNatISIPAddr.get(clientAddr)) == null) {
            DatagramChannel localChannelDest = DatagramChannel.open();
            localChannelDest.configureBlocking(false);
            // Ports already in use are skipped by trying the next even offset until a bind
            // succeeds.
            boolean bond = false;
            while (!bond) {
                try {
                    if (_bindLocalIP != null) {
                        localChannelDest.socket().bind(
                                new InetSocketAddress(_bindLocalIP,
                                        _actualSIPExternPort));
                    } else {
                        localChannelDest.socket().bind(
                                new InetSocketAddress(_actualSIPExternPort));
                    }
                    bond = true;
                } catch (Exception e) {
                }
                // Advanced after the successful bind too, so the next search starts two ports
                // higher.
                _actualSIPExternPort = _actualSIPExternPort + 2;
            }
            lbCryptAgent.logger.log(Level.INFO, loggerDateSdf.format(System.currentTimeMillis())
                    + " New SIP Maping for " + clientAddr.toString()
                    + " on xPort " + _actualSIPExternPort);
            maping = new RtpMaping(clientAddr, localChannelDest, true);
            // Queued rather than registered here, because this runs on the internal thread and the
            // external selector belongs to another thread.
            _channelXSIPToAdd.add(localChannelDest);
            _mapNatISIPAddr.put(clientAddr, maping);
            _mapNatXSIPChannel.put(localChannelDest, maping);
            _historySIP.add(clientAddr);
        }
        // Example: the 26th client makes the first one's channel close and its entries disappear;
        // if that client talks again it gets a new channel and port.
        while (_historySIP.size() > 25) {
            try {
                SocketAddress clientAddrToDel = _historySIP.poll();
                RtpMaping mapingToDel = _mapNatISIPAddr.get(clientAddrToDel);
                try {
                    mapingToDel._localChannelDest.close();
                } catch (Exception e) {
                    lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                }
                _mapNatISIPAddr.remove(clientAddrToDel);
                _mapNatXSIPChannel.remove(mapingToDel._localChannelDest);
            } catch (Exception e) {
                lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
            }
        }
        return maping;
    }

    // ConcurrentLinkedQueue maps
    private ConcurrentLinkedQueue<String> _history = new ConcurrentLinkedQueue<String>();
    /**
     * Channels created on SIP threads, waiting to be registered by the external SIP loop.
     */
    private ConcurrentLinkedQueue<DatagramChannel> _channelXSIPToAdd = new ConcurrentLinkedQueue<DatagramChannel>();
    /**
     * Client-facing RTP channels waiting for the client RTP loop.
     */
    private ConcurrentLinkedQueue<DatagramChannel> _channelToAddIRTP = new ConcurrentLinkedQueue<DatagramChannel>();
    /**
     * SBC-facing RTP channels waiting for the SBC RTP loop.
     */
    private ConcurrentLinkedQueue<DatagramChannel> _channelToAddXRTP = new ConcurrentLinkedQueue<DatagramChannel>();

    /**
     * Per Call-ID rewrite rule: "new|old", the original user for a forced number, or "" for no
     * rewrite.
     */
    private ConcurrentMap<String, String> _mapinboundToForceNumber = new ConcurrentHashMap<String, String>();
    /**
     * One mapping per call key (Call-ID with optional media suffix), holding both sides of the
     * media relay.
     */
    private ConcurrentMap<String, RtpMaping> _mapNatRTP_CallID = new ConcurrentHashMap<String, RtpMaping>();
    /**
     * Client-facing channel to mapping, used by the client RTP loop.
     */
    private ConcurrentMap<DatagramChannel, RtpMaping> _mapNatIRTP = new ConcurrentHashMap<DatagramChannel, RtpMaping>();
    /**
     * SBC-facing channel to mapping, used by the SBC RTP loop.
     */
    private ConcurrentMap<DatagramChannel, RtpMaping> _mapNatXRTP = new ConcurrentHashMap<DatagramChannel, RtpMaping>();

    /**
     * First-seen time per Call-ID; entries younger than 6 hours protect their mappings from
     * cleanup.
     */
    private ConcurrentMap<String, Long> _mapConnectedCallIDTime = new ConcurrentHashMap<String, Long>();
    /**
     * Client addresses in creation order, for the 25-entry limit.
     */
    private ConcurrentLinkedQueue<SocketAddress> _historySIP = new ConcurrentLinkedQueue<SocketAddress>();
    /**
     * Local client address to SIP mapping, used for outbound SIP.
     */
    private ConcurrentMap<SocketAddress, RtpMaping> _mapNatISIPAddr = new ConcurrentHashMap<SocketAddress, RtpMaping>();
    /**
     * External SIP channel to mapping, used to route SBC replies back to the right client.
     */
    private ConcurrentMap<DatagramChannel, RtpMaping> _mapNatXSIPChannel = new ConcurrentHashMap<DatagramChannel, RtpMaping>();

    /**
     * Pairs the local-client side (address, client-facing channel) with the SBC side (address,
     * SBC-facing channel). SIP mappings use only the client address and SBC-facing channel; RTP
     * mappings get their two halves from addMapingIntern and addMapingExtern.
     */
    class RtpMaping {
        SocketAddress _clientAddr;
        SocketAddress _destAddr;
        DatagramChannel _localChannelClient;
        DatagramChannel _localChannelDest;

        /**
         * Built when the SBC side's SDP is seen first: SBC media address plus client-facing
         * channel.
         */
        public RtpMaping(SocketAddress destAddr,
                DatagramChannel localChannelClient) {
            this._destAddr = destAddr;
            this._localChannelClient = localChannelClient;
        }

        /**
         * Built for SIP channels and when local SDP is seen first: client address plus SBC-facing
         * channel.
         */
        public RtpMaping(SocketAddress clientAddr,
                DatagramChannel localChannelDest, boolean fromIntern) {
            this._clientAddr = clientAddr;
            this._localChannelDest = localChannelDest;
        }
    }

    /**
     * Selector of the client-facing RTP channels.
     */
    private Selector _selectorClient;
    private Selector _selectorXRTP;

    private Thread _thSBCIRTP;
    private Thread _thSBCXRTP;

    /**
     * Non-null while a cleanup run is scheduled, which keeps checkSizeTimer from scheduling
     * another.
     */
    Timer timerCheckSize = null;

    /**
     * Thread running the console accept loop; setting it to null or to another thread ends that
     * loop.
     */
    private Thread timerConsole;

    /**
     * Writer of the most recent console client; sendIntern writes console-bound SIP to it.
     */
    PrintWriter printConsole = null;
    ServerSocket serverConsoleServerSocket = null;
    Socket serverConsoleSocket = null;

    /**
     * Marker sender for console input. sendIntern recognizes its address and writes to the TCP
     * console instead of sending UDP.
     */
    InetSocketAddress _tcpTagSocket = new InetSocketAddress("1.1.1.1", 5555);

    /**
     * Client RTP loop: reads from client-facing channels, encrypts with the internal-RTP key, and
     * sends from the paired SBC-facing channel to the SBC media address.
     */
    public void startIRtpMaping() {
        try {
            _selectorClient = Selector.open();
        } catch (IOException e1) {
            lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e1));
        }
        _thSBCIRTP = new Thread(new Runnable() {
            public void run() {
                lbCryptAgent.logger.log(Level.INFO, loggerDateSdf.format(System.currentTimeMillis())
                        + " Thread SBC IRTP intern Sockets listener Ready");

                ByteBuffer buffer = ByteBuffer.allocate(1024);

                RtpMaping natRTPMaping = null;

                while (!stopIT
                        && _thSBCIRTP == Thread.currentThread()) {
                    try {

                        // register channels if needed
                        while (!_channelToAddIRTP.isEmpty()) {
                            // Same queue-then-register rule as the SIP loop, for channels created
                            // by addMapingExtern.
                            DatagramChannel newXChan = _channelToAddIRTP
                                    .poll();
                            newXChan
                                    .register(_selectorClient, SelectionKey.OP_READ);
                        }

                        // wait for events
                        _selectorClient.select(selectorTimeout);

                        // get keys
                        Iterator<SelectionKey> iter = _selectorClient
                                .selectedKeys().iterator();
                        while (iter.hasNext()) {
                            SelectionKey key = iter.next();
                            iter.remove();
                            switch (key.readyOps()) {
                                case SelectionKey.OP_READ:
                                    // Client media counts toward key-rotation activity but not
                                    // toward the SBC activity flag.
                                    someHappened = true;
                                    buffer.clear();
                                    DatagramChannel channel = (DatagramChannel) key
                                            .channel();
                                    if (channel == null) {
                                        lbCryptAgent.logger.log(Level.INFO,"iRTP channel = null");
                                        continue;
                                    }
                                    natRTPMaping = _mapNatIRTP.get(channel);

                                    if (natRTPMaping != null) {
                                        SocketAddress clientAddress = channel
                                                .receive(buffer);
                                        if (clientAddress != null) {
                                            // encode an send to dest
                                            if (encryptorAESIRTP != null
                                                    && natRTPMaping._localChannelDest != null) {
                                                // Packets are dropped while no key exists or the SBC
                                                // side of the call is not yet known. The 1024-byte
                                                // buffer limits what is relayed per datagram.
                                                byte[] byteEnrypted = encryptorAESIRTP
                                                        .encrypt(
                                                                buffer.array(),
                                                                0, buffer
                                                                        .position());
                                                natRTPMaping._localChannelDest
                                                        .send(
                                                                ByteBuffer
                                                                        .wrap(
                                                                                byteEnrypted,
                                                                                0,
                                                                                byteEnrypted.length),
                                                                natRTPMaping._destAddr);
                                            }
                                        } else {
                                            lbCryptAgent.logger.log(Level.INFO,"clientAddress = null");
                                        }
                                    } else {
                                        lbCryptAgent.logger.log(Level.INFO,"_mapNatRTPClient not found");
                                    }
                                break;
                                default:
                                    lbCryptAgent.logger.log(Level.INFO,"unhandled " + key.readyOps());
                            }
                        }
                    } catch (Exception e) {
                        lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                    }
                }
                lbCryptAgent.logger.log(Level.INFO, loggerDateSdf.format(System.currentTimeMillis())
                        + " Thread SBC RTP client Sockets listener exited");
            }
        });
        _thSBCIRTP.setPriority(Thread.MAX_PRIORITY);
        _thSBCIRTP.setName("SBC RTP client Sockets listener");
        _thSBCIRTP.start();
    }

    /**
     * SBC RTP loop: reads from SBC-facing channels, decrypts with the current then the previous
     * key, and sends from the paired client-facing channel to the local media address.
     */
    public void startXRtpMaping() {
        try {
            _selectorXRTP = Selector.open();
        } catch (IOException e1) {
            lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e1));
        }
        _thSBCXRTP = new Thread(new Runnable() {
            public void run() {
                lbCryptAgent.logger.log(Level.INFO, loggerDateSdf.format(System.currentTimeMillis())
                        + " Thread SBC XRTP extern Sockets listener Ready");

                ByteBuffer buffer = ByteBuffer.allocate(1024);

                RtpMaping natRTPMaping = null;

                while (!stopIT
                        && _thSBCXRTP == Thread.currentThread()) {
                    try {

                        // register channels if needed
                        while (!_channelToAddXRTP.isEmpty()) {
                            DatagramChannel newXChan = _channelToAddXRTP
                                    .poll();
                            newXChan
                                    .register(_selectorXRTP, SelectionKey.OP_READ);
                        }

                        // wait for events
                        _selectorXRTP.select(selectorTimeout);

                        // get keys

                        Iterator<SelectionKey> iter = _selectorXRTP
                                .selectedKeys().iterator();
                        while (iter.hasNext()) {
                            SelectionKey key = iter.next();
                            iter.remove();

                            switch (key.readyOps()) {
                                case SelectionKey.OP_READ:
                                    someHappened = true;
                                    // Incoming SBC media delays a pending SBC switch.
                                    _SBCActivity = true;
                                    buffer.clear();
                                    DatagramChannel channel = (DatagramChannel) key
                                            .channel();
                                    if (channel == null) {
                                        lbCryptAgent.logger.log(Level.INFO,"xRTP channel = null");
                                        continue;
                                    }
                                    natRTPMaping = _mapNatXRTP.get(channel);

                                    if (natRTPMaping != null) {
                                        SocketAddress clientAddress = channel
                                                .receive(buffer);
                                        if (clientAddress != null) {
                                            // decode and send to client
                                            byte[] byteDecrypted;
                                            try {
                                                // try with activated encryptor
                                                byteDecrypted = encryptorAESXRTP
                                                        .decrypt(
                                                                buffer.array(),
                                                                0, buffer
                                                                        .position());
                                            } catch (Exception e) {
                                                // try with old encryptor
                                                if (_debug) {
                                                    lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System.currentTimeMillis())
                                                            + " RTP failed decrypt with activated, try old");
                                                }
                                                // If the previous key also fails, the exception
                                                // reaches the outer catch and the packet is dropped;
                                                // keys not yet handled in this batch stay selected
                                                // and are handled on the next pass.
                                                byteDecrypted = encryptorAESOld
                                                        .decrypt(buffer.array(),
                                                                0, buffer
                                                                        .position());
                                            }
                                            // The client side exists only once local SDP for the
                                            // call has been seen.
                                            if (natRTPMaping._localChannelClient != null) {
                                                natRTPMaping._localChannelClient
                                                        .send(
                                                                ByteBuffer
                                                                        .wrap(
                                                                                byteDecrypted,
                                                                                0,
                                                                                byteDecrypted.length),
                                                                natRTPMaping._clientAddr);
                                            }
                                        } else {
                                            lbCryptAgent.logger.log(Level.INFO,"clientAddress = null");
                                        }
                                    } else {
                                        lbCryptAgent.logger.log(Level.INFO,"_mapNatRTPDest not found");
                                    }
                                break;
                                default:
                                    lbCryptAgent.logger.log(Level.INFO,"unhandled " + key.readyOps());
                            }
                        }
                    } catch (Exception e) {
                        lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                    }
                }
                lbCryptAgent.logger.log(Level.INFO, loggerDateSdf.format(System.currentTimeMillis())
                        + " Thread SBC RTP dest Sockets listener exited");
            }
        });
        _thSBCXRTP.setPriority(Thread.MAX_PRIORITY);
        _thSBCXRTP.setName("SBC XRTP Dest Sockets listener");
        _thSBCXRTP.start();
    }

    /**
     * Ensures the SBC-facing channel for a call key and records the local media address. A new key
     * gets a channel from _actualRtpExternPort; an existing key whose SBC side is missing gets one
     * added; an existing channel is reused with the address updated.
     */
    private RtpMaping addMapingIntern(SocketAddress clientAddr, String callID)
            throws IOException {
        RtpMaping maping;
        if ((maping = _mapNatRTP_CallID.get(callID)) == null) {
            DatagramChannel localChannelDest = DatagramChannel
                    .open();
            localChannelDest.configureBlocking(false);
            boolean bond = false;
            while (!bond) {
                try {
                    if (_bindLocalIP != null) {
                        localChannelDest.socket().bind(
                                new InetSocketAddress(_bindLocalIP,
                                        _actualRtpExternPort));
                    } else {
                        localChannelDest.socket().bind(
                                new InetSocketAddress(_actualRtpExternPort));
                    }
                    bond = true;
                } catch (Exception e) {
                }
                _actualRtpExternPort = _actualRtpExternPort + 2;
            }

            _channelToAddXRTP.add(localChannelDest);
            maping = new RtpMaping(clientAddr, localChannelDest, true);
            // Wraps the port counters and may schedule a cleanup before this key is recorded.
            checkSizeTimer();
            _history.add(callID);
            _mapNatRTP_CallID.put(callID, maping);
            _mapNatXRTP.put(localChannelDest, maping);
        } else {
            if (maping._localChannelDest == null) {
                DatagramChannel localChannelDest = DatagramChannel
                        .open();
                localChannelDest.configureBlocking(false);
                boolean bond = false;
                while (!bond) {
                    try {
                        if (_bindLocalIP != null) {
                            localChannelDest.socket().bind(
                                    new InetSocketAddress(_bindLocalIP,
                                            _actualRtpExternPort));
                        } else {
                            localChannelDest.socket().bind(
                                    new InetSocketAddress(
                                            _actualRtpExternPort));
                        }
                        bond = true;
                    } catch (Exception e) {
                    }
                    _actualRtpExternPort = _actualRtpExternPort + 2;
                }
                _channelToAddXRTP.add(localChannelDest);
                maping._localChannelDest = localChannelDest;
                _mapNatXRTP.put(localChannelDest, maping);
            }
            // A changed local SDP address, as in a re-INVITE, replaces the old target.
            maping._clientAddr = clientAddr;
        }
        if (_debug) {
            printChannels();
        }
        return maping;
    }

    /**
     * Mirror of addMapingIntern for SDP from the SBC: ensures the client-facing channel, from
     * _actualRtpInternPort upward, and records the SBC media address.
     */
    private RtpMaping addMapingExtern(SocketAddress destAddr, String callID)
            throws IOException {
        RtpMaping maping;
        if ((maping = _mapNatRTP_CallID.get(callID)) == null) {
            DatagramChannel localChannelClient = DatagramChannel
                    .open();
            localChannelClient.configureBlocking(false);
            boolean bond = false;
            while (!bond) {
                try {
                    if (_bindLocalIP != null) {
                        localChannelClient.socket().bind(
                                new InetSocketAddress(_bindLocalIP,
                                        _actualRtpInternPort));
                    } else {
                        localChannelClient.socket().bind(
                                new InetSocketAddress(_actualRtpInternPort));
                    }
                    bond = true;
                } catch (Exception e) {
                }
                _actualRtpInternPort = _actualRtpInternPort + 2;
            }
            _channelToAddIRTP.add(localChannelClient);
            // New mapping with only the SBC side known; the client side is filled when local SDP
            // arrives.
            maping = new RtpMaping(destAddr,
                    localChannelClient);

            checkSizeTimer();
            _history.add(callID);
            _mapNatRTP_CallID.put(callID, maping);
            _mapNatIRTP.put(localChannelClient, maping);
        } else {
            if (maping._localChannelClient == null) {
                DatagramChannel localChannelClient = DatagramChannel
                        .open();
                localChannelClient.configureBlocking(false);
                boolean bond = false;
                while (!bond) {
                    try {
                        if (_bindLocalIP != null) {
                            localChannelClient.socket().bind(
                                    new InetSocketAddress(_bindLocalIP,
                                            _actualRtpInternPort));
                        } else {
                            localChannelClient.socket().bind(
                                    new InetSocketAddress(
                                            _actualRtpInternPort));
                        }
                        bond = true;
                    } catch (Exception e) {
                    }
                    _actualRtpInternPort = _actualRtpInternPort + 2;
                }
                _channelToAddIRTP.add(localChannelClient);
                maping._localChannelClient = localChannelClient;
                _mapNatIRTP.put(localChannelClient, maping);
            }
            // A later SBC SDP replaces the SBC media address.
            maping._destAddr = destAddr;
        }
        if (_debug) {
            printChannels();
        }
        return maping;
    }

    /**
     * Wraps the three port counters back to their start values and schedules one cleanup 5 seconds
     * later when more than 300 call keys are recorded.
     */
    public void checkSizeTimer() {
        // reset ports if too big
        if (_actualRtpExternPort >= 8000) {
            // Example: at 8000 the counter restarts at 6000, and the bind loop skips past ports
            // still held by live calls.
            _actualRtpExternPort = 6000;
        }
        if (_actualRtpInternPort >= 11000) {
            _actualRtpInternPort = 9000;
        }
        if (_actualSIPExternPort >= 7567) {
            _actualSIPExternPort = 5567;
        }
        if (_history.size() > 300 && timerCheckSize == null) {
            timerCheckSize = new Timer();
            timerCheckSize.schedule(new TimerTask() {
                @Override
                public void run() {
                    // do check
                    try {
                        // The timer is cleared even if cleanup throws, so a later call can
                        // schedule again.
                        checkSize();
                    } finally {
                        timerCheckSize.cancel();
                        timerCheckSize = null;
                    }
                }
            }, 5 * 1000);
        }
    }

    /**
     * Trims _history toward 200 entries from the oldest end, looking at each entry at most once
     * per run. Calls seen less than 6 hours ago are moved to the back instead of being released.
     */
    public void checkSize() {
        int count = 0;
        // Bounds the loop: if every entry is still connected, each is re-queued once and the run
        // ends without freeing anything.
        int nbrToCheckout = _history.size();
        // cleaner
        while (_history.size() > 200 && count < nbrToCheckout) {
            // Example: 350 old entries lead to 150 being released, stopping at 200.
            count++;
            String callID = _history.poll();
            // check connected
            String callIDCheckConnected = callID.replace("audio", "").replace(
                    "image", "");
            // The media suffix is stripped because the connection times are keyed by bare Call-ID.
            Long connectedTime;
            if ((connectedTime = _mapConnectedCallIDTime
                    .get(callIDCheckConnected)) != null
                    && System.currentTimeMillis() - connectedTime < 6 * 60 * 60 * 1000) {
                _history.add(callID);
                if (_debug) {
                    lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System.currentTimeMillis())
                            + " don't delete still connected:"
                            + callIDCheckConnected);
                }
                continue;
            } else if (_debug) {
                lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System.currentTimeMillis())
                        + " delete resources for Call-ID:" + callID);
            }
            _mapinboundToForceNumber.remove(callID);
            _mapConnectedCallIDTime.remove(callID);
            // Removed from the lookup maps before the sockets close, so the RTP threads stop using
            // them.
            RtpMaping rtpMaping = _mapNatRTP_CallID.get(callID);
            if (rtpMaping != null) {
                _mapNatRTP_CallID.remove(callID);
                if (rtpMaping._localChannelClient != null) {
                    _mapNatIRTP.remove(rtpMaping._localChannelClient);
                    if (rtpMaping._localChannelClient.socket().isBound()) {
                        try {
                            rtpMaping._localChannelClient.socket().close();
                            rtpMaping._localChannelClient.disconnect();
                        } catch (Exception e) {
                        }
                    }
                }
                if (rtpMaping._localChannelDest != null) {
                    _mapNatXRTP.remove(rtpMaping._localChannelDest);
                    if (rtpMaping._localChannelDest.socket().isBound()) {
                        try {
                            rtpMaping._localChannelDest.socket().close();
                            rtpMaping._localChannelDest.disconnect();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs the sizes of the three RTP maps in debug mode.
     */
    public void printChannels() {
        String ret = "";
        ret += "[  _mapNatRTPClient(" + _mapNatIRTP.size() + ")  ]\n";
        ret += "\n";
        ret += "[  _mapNatRTPDest(" + _mapNatXRTP.size() + ")  ]\n";
        ret += "\n";
        ret += "[  _mapNatRTPClientCallID(" + _mapNatRTP_CallID.size()
                + ")  ]\n";
        if (_debug) {
            lbCryptAgent.logger.log(Level.INFO,ret);
        }
    }

    // send SIP Packet to extern
    private void sendExtern(String sipMessage, DatagramChannel channel)
            throws Exception {
        // Without a working key the message is dropped and not counted as unanswered.
        if (encryptorAESXSIP != null) {
            // encode an send to dest
            byte[] tosend = sipMessage.getBytes("UTF-8");
            byte[] byteEnrypted = encryptorAESXSIP.encrypt(
                    tosend, 0, tosend.length);
            // The active SBC address is looked up on each send, so a switch or re-resolution takes
            // effect on the next message.
            InetSocketAddress addrToSend = new InetSocketAddress(
                    InetAddress.getByName(_SBCIPAddrDest),
                    _SBCIPPortDest);

            channel.send(ByteBuffer.wrap(byteEnrypted, 0,
                    byteEnrypted.length), addrToSend);
            // Feeds the activity check's unanswered-send count.
            _sentSIPWithoutReceived++;
        }
    }

    // send SIP Packet to intern
    private void sendIntern(String sipMessage, InetAddress domainIP,
            int domainPort) throws IOException {
        // Console-bound messages go over TCP with transport tokens changed; everything else goes
        // as UDP from the internal channel, so the client sees replies from the port it sent to.
        byte[] tosend = sipMessage.getBytes("UTF-8");
        // Only the IP is compared; the port is ignored.
        if (_tcpTagSocket.getAddress().equals(domainIP)) {
            try {
                // Every "UDP" in the message becomes "TCP" for the console peer; with no console
                // connected, the write fails and is only logged.
                sipMessage = sipMessage.replaceAll("UDP", "TCP");
                lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System.currentTimeMillis())
                        + " To TCP: "
                        + sipMessage.toString());
                printConsole.write(sipMessage.toString());
                printConsole.flush();
            } catch (Exception e1) {
                lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System
                        .currentTimeMillis())
                        + " exception ");
                lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e1));
            }
        } else {
            InetSocketAddress addrToSend = new InetSocketAddress(domainIP,
                    domainPort);
            _UDPChannelIntern.send(ByteBuffer.wrap(tosend, 0, tosend.length),
                    addrToSend);
        }
    }

    /**
     * Opens the TCP console on the SIP port number and starts its accept loop; a bind failure is
     * logged and UDP service continues without a console.
     */
    public void startServerConsole() {
        if (serverConsoleServerSocket == null) {
            try {
                serverConsoleServerSocket = new ServerSocket(
                        _LocalSIPPortServer);
                lbCryptAgent.logger.log(Level.INFO,"Listening on " + _LocalSIPPortServer);
                timerConsole = new Thread(new Runnable() {
                    public void run() {
                        serverConsoleWaitConnect();
                    }
                });
                timerConsole.setName("Telephone console");
                timerConsole.start();
            } catch (Exception e) {
                lbCryptAgent.logger.log(Level.INFO,"Can not listen on the TCP port: "
                        + _LocalSIPPortServer);
                lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
            }
        }
    }

    /**
     * Accepts console clients one after another; each new client replaces the previous one as
     * serverConsoleSocket and printConsole. A replaced client's reader exits after its next read.
     */
    private void serverConsoleWaitConnect() {
        while (timerConsole == Thread.currentThread()) {
            try {
                // The 2000 ms timeout lets the loop notice that timerConsole changed even when
                // nobody connects.
                serverConsoleServerSocket.setSoTimeout(2000);
                serverConsoleSocket = serverConsoleServerSocket.accept();
                lbCryptAgent.logger.log(Level.INFO, loggerDateSdf.format(System.currentTimeMillis())
                        + " New TCP client: "
                        + serverConsoleSocket.getRemoteSocketAddress());
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Captured so the reader can tell when a newer client has replaced it.
                            Socket lSocket = serverConsoleSocket;
                            PrintWriter lprintConsole = new PrintWriter(
                                    lSocket.getOutputStream(), true);
                            printConsole = lprintConsole;
                            String cmd;
                            // Non-null, so console input goes through the auth-bridge filter in
                            // processIMessage.
                            ByteBuffer bufferTmp = ByteBuffer.allocate(3);
                            while (lSocket == serverConsoleSocket
                                    && lprintConsole != null
                                    && lprintConsole == printConsole) {
                                Thread.sleep(10);
                                // Whatever a single read returns, up to 30000 bytes, is handed on
                                // as one message.
                                byte[] tmp = new byte[30000];
                                int readSize = lSocket.getInputStream().read(tmp);
                                // End of stream means the client closed the connection.
                                if (readSize == -1) {
                                    break;
                                }
                                byte[] go = new byte[readSize];
                                System.arraycopy(tmp, 0, go, 0, readSize);
                                cmd = new String(go, "UTF-8");

                                lbCryptAgent.logger.log(Level.INFO,loggerDateSdf.format(System
                                        .currentTimeMillis())
                                        + " From TCP: "
                                        + cmd);
                                try {
                                    processIMessage(_UDPChannelIntern,
                                            _tcpTagSocket, cmd, bufferTmp);
                                } catch (Exception e) {
                                    lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                                }
                            }
                            lbCryptAgent.logger.log(Level.INFO, loggerDateSdf.format(System
                                    .currentTimeMillis())
                                    + " TCP client disconnected: "
                                    + lSocket.getRemoteSocketAddress());
                            // Local reference only; the shared printConsole stays as the newest
                            // client left it.
                            lprintConsole = null;
                            if (lSocket != null) {
                                lSocket.close();
                            }
                        } catch (Exception e) {
                            lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
                        }
                    }
                }).start();
            } catch (SocketTimeoutException stex) {

            } catch (Exception e) {
                lbCryptAgent.logger.log(Level.INFO,getPrintStackTrace(e));
            }
        }
        // Lets startServerConsole-related checks see the loop has ended.
        timerConsole = null;
    }

    // LOGGING

    private void logRotate() {
        // Opens a new dated log file when the day changes; runs from the constructor and each
        // activity tick.
        if (!_logRotateDateOfFile.equals(loggerFilename.format(System
                .currentTimeMillis()))) {
            _logRotateDateOfFile = loggerFilename.format(System
                    .currentTimeMillis());
            lbCryptAgent = setupLogEntry("logs", lbCryptAgent,
                    "CryptAgent Logging", "CryptAgentProcess", _formatterSMSLog,
                    lbLevelSMSLog, true);
        }
    }

    /**
     * Holds a logger, its current file handler and the day that file belongs to, so rotation can
     * swap the handler.
     */
    class LoggerBundle {
        public LoggerBundle(FileHandler lfh, Logger llogger, String ldayofmouth) {
            fh = lfh;
            logger = llogger;
            dayofmouth = ldayofmouth;
        }

        public FileHandler fh;
        public Logger logger;
        public String dayofmouth;
    }

    /**
     * Creates the log directory if needed. With an existing bundle, it switches to a new dated
     * file when the day differs; otherwise it creates a logger appending to
     * path/filename.yyyyMMdd.log. Returns null when the directory cannot be created or the handler
     * fails.
     */
    public LoggerBundle setupLogEntry(String path, LoggerBundle bundle,
            String title, String filename, Formatter formatter, Level level,
            boolean logSwitchMessageToEnd) {
        try {
            LogManager lm = LogManager.getLogManager();
            if (!new File(path).exists()) {
                if (new File(path).mkdir()) {
                    System.out.println("SMSLog directory created");
                } else {
                    System.out.println("Can not create dir: SMS");
                    return null;
                }
            }
            if (bundle != null) {
                // The switch line goes into the old file before the new handler is attached.
                if (!bundle.dayofmouth.equals(loggerFilename.format(System
                        .currentTimeMillis()))) {
                    String filenameDated = filename + "."
                            + loggerFilename.format(System.currentTimeMillis())
                            + ".log";
                    if (logSwitchMessageToEnd) {
                        bundle.logger.log(Level.SEVERE, "Switch to " + filenameDated);
                    }
                    FileHandler fhNew = new FileHandler(path + "/"
                            + filenameDated, true);
                    // The new handler is opened before the old one is removed, so a failure to
                    // open leaves logging on the old file.
                    bundle.logger.removeHandler(bundle.fh);
                    bundle.fh.flush();
                    bundle.fh.close();
                    fhNew.setFormatter(formatter);
                    bundle.fh = fhNew;
                    bundle.logger.addHandler(fhNew);
                }
                return bundle;
            }
            try {
                if (lbCryptAgent != null) {
                    lbCryptAgent.logger.log(Level.INFO, "log file " + path + "/"
                            + filename
                            + "."
                            + loggerFilename.format(System.currentTimeMillis())
                            + ".log");
                } else {
                    System.out.println("log file "
                            + path
                            + "/"
                            + filename
                            + "."
                            + loggerFilename.format(System.currentTimeMillis())
                            + ".log");
                }
                // Opened in append mode, so restarts on the same day keep adding to the same file.
                FileHandler fh = new FileHandler(path + "/" + filename + "."
                        + loggerFilename.format(System.currentTimeMillis())
                        + ".log", true);
                // Loggers are shared by title, so the same title returns the same logger across
                // calls.
                Logger logger = Logger.getLogger(title);
                lm.addLogger(logger);
                logger.setLevel(level);
                fh.setFormatter(formatter);
                logger.addHandler(fh);
                return new LoggerBundle(fh, logger, loggerFilename
                        .format(System.currentTimeMillis()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // MAIN

    public static void main(String[] args) {

        // Small window showing whether binding worked; closing it ends the process.
        final JFrame frame = new JFrame();

        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setTitle("CryptAgent");
        try {
            // start returns once the threads run, so main shows the window and returns while the
            // agent keeps working.
            getInstance().start();
            frame.add(new JLabel(" Ready, listening on " + getInstance().getLocalHostIPAddr() +":"+_LocalSIPPortServer));
        } catch (Exception e) {
            try {
                frame.add(new JLabel(" Failed tryed to bind on " + getInstance().getLocalHostIPAddr() +":"+_LocalSIPPortServer));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
        //Display the window.
        frame.setBounds(100, 100, 300,100);
        frame.setVisible(true);
    }

}
