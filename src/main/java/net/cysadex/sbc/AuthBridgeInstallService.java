/*
 * A Swing window installs, starts and removes a Windows service by writing batch files that run
 * prunsrv.exe, and then talks to that service over UDP to read and change its state. Every service
 * request goes through sendMessageToAuthBridge, which sends one datagram to the local host on
 * AuthBridge._LocalSIPPortServer and returns the single reply. Replies to "debug check" refill the
 * shared fields _isStarted, _debug, _authBridge and the credential fields, and _isStarted then
 * decides which buttons and checkboxes are enabled or shown. A one-shot 4-second timer, armed when
 * the window gains focus and after each action, reads the checkInstalled, checkDeinstalled and
 * dontCheckNext flags to pick the next check. Slow work runs on new threads, and some of it pauses
 * before sending.
 */
package net.cysadex.sbc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The frame holds both the widgets and the service state, and the background threads started below
 * read and write both without extra locking; only the timer methods are synchronized.
 */
public class AuthBridgeInstallService extends JFrame {
    private static final long	serialVersionUID			= 1L;
    /**
     * Used as the prunsrv service id, as the prefix of every generated batch file and log file,
     * and, with a leading underscore, as the display name that visualize() tells the user to look
     * for.
     */
    private static final String	SERVICENAME	= "SIPAuthBridge";
    /**
     * Compared with the second word of the "debug check" reply; a different value makes
     * checkIfAvailable ask the user to uninstall and reinstall.
     */
    public static final String	VERSION	= "v1.4.6";

    JButton										install									= new JButton("Install/Run Service");
    JButton										desinstall								= new JButton("Uninstall");
    JButton										visualize								= new JButton("Visualize Services");
    JButton										primaryS								= new JButton("Primary Check");
    JButton										secondaryS								= new JButton("Secondary Check");
    /**
     * GUICheckSIP and GUICheckRTP compare label text against these exact strings, so each start,
     * OK and failed text must stay distinct from the matching progress text; while a label shows
     * the progress text, a new check on it is refused.
     */
    String										sipStart								= "\u00a0\u00a0\u00a0SIP \u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0";
    String										rtpStart								= "RTP \u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0";
    String										sipProg									= "\u00a0\u00a0\u00a0SIP ...\u00a0\u00a0\u00a0 \u00a0\u00a0\u00a0";
    String										rtpProg									= "RTP ...\u00a0\u00a0\u00a0 \u00a0\u00a0\u00a0";
    String										sipFailed								= "\u00a0\u00a0\u00a0SIP failed \u00a0\u00a0\u00a0";
    String										rtpFailed								= "RTP failed \u00a0\u00a0\u00a0";
    String										sipOK									= "\u00a0\u00a0\u00a0SIP [OK]\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0";
    String										rtpOK									= "RTP [OK]\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0";
    JLabel										sipCheck								= new JLabel(sipStart);
    JLabel										rtpCheck								= new JLabel(rtpStart);
    JLabel										sipCheck2								= new JLabel(sipStart);
    JLabel										rtpCheck2								= new JLabel(rtpStart);
    /**
     * Built with a backslash separator, so the path is Windows-style; the same value is passed to
     * prunsrv as LogPath and for the stdout/stderr files, and it is shown in the debug checkbox
     * label.
     */
    String										_logsPath								= System.getProperty("user.dir") + "\\logs";
    JCheckBox									cbDebug									= new JCheckBox("<html>Debug mode&nbsp;[ logs in " + _logsPath + "\\&nbsp;&nbsp;]");
    JCheckBox									cbAuthBridge							= new JCheckBox("<html>Authentication Bridge");
    JLabel										_lStatus								= new JLabel("<html>Status infos...");
    JPanel										validator								= new JPanel();
    /**
     * Set true whenever the service answers a request with a recognised reply and false on a bad
     * reply or an exception; each refresh block then enables Uninstall and shows the extra
     * controls only when it is true.
     */
    public boolean												_isStarted				= false;
    boolean										_debug									= false;
    boolean										_authBridge								= false;
    String										_authBridgeDID							= null;
    String										_authBridgeAuth							= null;
    String										_authBridgePW							= null;
    String										_authBridgeIP							= null;
    String										_authBridgePORT							= null;
    /**
     * Filled from the ninth reply field, which can contain spaces, and shown in the auth bridge
     * checkbox label after the did.
     */
    String										_authBridgeLastMessage					= "";

    /**
     * Stacks the panels top to bottom: buttons, debug checkbox, auth bridge checkbox, status
     * label, validator grid and logo. It ends by querying the service once.
     */
    public AuthBridgeInstallService()
    {
	setIconImage(new ImageIcon(this.getClass().getClassLoader().getResource("ic_cloudli_logo_authbridge.png")).getImage());

	_lStatus.setFont(new Font("Dialog", Font.PLAIN, 14));
	cbDebug.setFont(new Font("Dialog", Font.PLAIN, 14));
	cbAuthBridge.setFont(new Font("Dialog", Font.PLAIN, 14));
	setTitle("SipVendor AuthBridge " + VERSION + " - Windows Service installation");
	getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

	validator.setLayout(new SpringLayout());

	JPanel pButton = new JPanel();
	pButton.setLayout(new BoxLayout(pButton, BoxLayout.X_AXIS));

	install.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent event)
	    {
		try {
		    // Makes checkStarted, when it later finds the freshly installed service, chain the
		    // validation of both remote hosts without a further click.
		    checkNextValidator = true;
		    installService();
		}
		catch (Exception e) {
		    _lStatus.setText("<html>" + e.getMessage() + "<br>Be sure to <b>extract the jar file</b> from the zip before to run it!<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;");
		    e.printStackTrace();
		}
	    }
	});
	// Stays disabled until a check finds the service answering.
	desinstall.setEnabled(false);
	desinstall.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent event)
	    {
		try {
		    desinstallService();
		}
		catch (Exception e) {
		    _lStatus.setText(e.getMessage());
		    e.printStackTrace();
		}
	    }
	});

	cbDebug.addItemListener(new ItemListener() {
	    @Override
	    public void itemStateChanged(ItemEvent evt)
	    {
		// setSelected fires this listener too. For example, when checkIfAvailable sets _debug to
		// true and then calls cbDebug.setSelected(true), the event arrives with _debug already
		// true and returns here, so only a real user change sends a request.
		if (evt.getStateChange() == ItemEvent.SELECTED) {
		    if (_debug)
			return;
		    else
			_lStatus.setText("<html>Enabling debug mode in the " + SERVICENAME + " Service...<br>&nbsp;<br>&nbsp;<br>&nbsp;");
		}
		else {
		    if (!_debug)
			return;
		    else
			_lStatus.setText("<html>Disabling debug mode in the " + SERVICENAME + " Service...<br>&nbsp;<br>&nbsp;<br>&nbsp;");
		}
		// Cancels any pending status check so it cannot overwrite the status text while the debug
		// change is in flight.
		stopTimerCheck();
		new Thread(new Runnable() {
		    @Override
		    public void run()
		    {
			try {
			    Thread.sleep(800);
			    // The reply starts with the mode the service now reports, "true" or "false"; any
			    // other reply, or a timeout after 3000 ms, is treated as a service that is not
			    // running.
			    String response = setDebug(cbDebug.isSelected());

			    if (response.startsWith("true") || response.startsWith("false")) {
				_isStarted = true;
				_debug = response.startsWith("true");
				if (_debug)
				    _lStatus.setText("<html>Debug mode enabled<br>&nbsp;<br>&nbsp;<br>&nbsp;");
				else
				    _lStatus.setText("<html>Debug mode disabled<br>&nbsp;<br>&nbsp;<br>&nbsp;");
			    }
			    else {
				_isStarted = false;
				_lStatus.setText("<html>Updating debug mode in AuthBridge Service: failed...<br>&nbsp;<br>&nbsp;<br>&nbsp;");
			    }

			}
			catch (Exception e) {
			    _isStarted = false;
			    _lStatus.setText("<html>Updating debug mode in AuthBridge Service: failed...<br>&nbsp;<br>&nbsp;<br>&nbsp;");
			}
			// The same refresh block appears after every service request: the buttons, the
			// validator grid and both checkboxes follow _isStarted, and the checkboxes are set
			// back to the mode the service reported.
			desinstall.setEnabled(_isStarted);
			install.setEnabled(!_isStarted);
			validator.setVisible(_isStarted);
			cbDebug.setVisible(_isStarted);
			// Setting the box to _debug can fire this listener again, but it returns early because
			// the state already matches.
			cbDebug.setSelected(_debug);
			cbAuthBridge.setVisible(_isStarted);
			cbAuthBridge.setSelected(_authBridge);

			// Revalidation and repaint are queued on the event thread so the newly shown or hidden
			// components get laid out.
			SwingUtilities.invokeLater(new Runnable() {
			    @Override
			    public void run()
			    {
				repaint();
				invalidate();
				validate();
			    }
			});

		    }
		}).start();
	    }
	});
	// An action event comes only from a click, not from setSelected, so the programmatic updates
	// elsewhere never open the dialog.
	cbAuthBridge.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e)
	    {
		popupAuthBridgeConfig();
	    }
	});

	// A mouse listener still receives presses on a disabled button, so the isEnabled check is what
	// blocks a second probe while one is running.
	primaryS.addMouseListener(new MouseAdapter() {
	    @Override
	    public void mousePressed(MouseEvent event)
	    {
		if (!primaryS.isEnabled())
		    return;
		new Thread(new Runnable() {
		    @Override
		    public void run()
		    {
			try {
			    // Stops the periodic status check so it does not replace the validation messages.
			    stopTimerCheck();

			    // Controls stay disabled until the finally block, whatever the probe result. The
			    // labels are reset to the start text because GUICheckSIP and GUICheckRTP only run
			    // from the start, OK or failed text.
			    primaryS.setEnabled(false);
			    secondaryS.setEnabled(false);
			    cbDebug.setEnabled(false);
			    cbAuthBridge.setEnabled(false);
			    sipCheck.setText(sipStart);
			    rtpCheck.setText(rtpStart);

			    _lStatus.setText("<html>Validating SIP communication...<br>"
					    + "Configure Outbound Proxy to " + getLocalHostIPAddr() + ":" + AuthBridge._LocalSIPPortServer + "<br>"
					    + "Keep the file AuthBridgeService.jar in his location,<br>"
					    + "...");

			    // RTP is probed only after SIP succeeds, with a 2-second pause between them. A
			    // failing probe has already written its own firewall hint to the status label.
			    if (GUICheckSIP(true)) {
				try {
				    Thread.sleep(2000);
				} catch (Exception e) {
				}
				_lStatus.setText("<html>Validating RTP communication...<br>"
						+ "Configure Outbound Proxy to " + getLocalHostIPAddr() + ":" + AuthBridge._LocalSIPPortServer + "<br>"
						+ "Keep the file AuthBridgeService.jar in his location,<br>"
						+ "...");

				if (GUICheckRTP(true)) {
				    _lStatus.setText("<html>Communication to the primary SBC: Validated<br>"
						    + "Configure Outbound Proxy to " + getLocalHostIPAddr() + ":" + AuthBridge._LocalSIPPortServer + "<br>"
						    + "Keep the file AuthBridgeService.jar in his location,<br>The service is running in background, <b>You can now close this window.");
				}
			    }
			}
			catch (Exception e) {
			    e.printStackTrace();
			}
			finally {
			    primaryS.setEnabled(true);
			    secondaryS.setEnabled(true);
			    cbDebug.setEnabled(true);
			    cbAuthBridge.setEnabled(true);

			}
		    }
		}).start();
	    }
	});
	// Same flow as the primary check, but it uses the second pair of labels and the secondary
	// host.
	secondaryS.addMouseListener(new MouseAdapter() {
	    @Override
	    public void mousePressed(MouseEvent event)
	    {
		if (!secondaryS.isEnabled())
		    return;
		new Thread(new Runnable() {
		    @Override
		    public void run()
		    {
			try {
			    stopTimerCheck();

			    primaryS.setEnabled(false);
			    secondaryS.setEnabled(false);
			    cbDebug.setEnabled(false);
			    cbAuthBridge.setEnabled(false);
			    sipCheck2.setText(sipStart);
			    rtpCheck2.setText(rtpStart);

			    _lStatus.setText("<html>Validating SIP communication...<br>"
					    + "Configure Outbound Proxy to " + getLocalHostIPAddr() + ":" + AuthBridge._LocalSIPPortServer + "<br>"
					    + "Keep the file AuthBridgeService.jar in his location,<br>"
					    + "...");

			    if (GUICheckSIP(false)) {
				try {
				    Thread.sleep(2000);
				} catch (Exception e) {
				}

				_lStatus.setText("<html>Validating RTP communication...<br>"
						+ "Configure Outbound Proxy to " + getLocalHostIPAddr() + ":" + AuthBridge._LocalSIPPortServer + "<br>"
						+ "Keep the file AuthBridgeService.jar in his location,<br>"
						+ "...");

				if (GUICheckRTP(false)) {
				    _lStatus.setText("<html>Communication to the secondary SBC: Validated<br>"
						    + "Configure Outbound Proxy to " + getLocalHostIPAddr() + ":" + AuthBridge._LocalSIPPortServer + "<br>"
						    + "Keep the file AuthBridgeService.jar in his location,<br>The service is running in background, <b>You can now close this window.");
				}
			    }
			}
			catch (Exception e) {
			    e.printStackTrace();
			}
			finally {
			    primaryS.setEnabled(true);
			    secondaryS.setEnabled(true);
			    cbDebug.setEnabled(true);
			    cbAuthBridge.setEnabled(true);
			}
		    }
		}).start();
	    }
	});

	validator.add(primaryS);
	validator.add(sipCheck);
	validator.add(rtpCheck);

	validator.add(secondaryS);
	validator.add(sipCheck2);
	validator.add(rtpCheck2);

	// Lays out 2 rows by 3 columns, with a button, a SIP label and an RTP label on each row, and
	// 3-pixel padding and gaps.
	SpringUtilities.makeCompactGrid(validator, 2, 3, 3, 3, 3, 3);
	// Shown only once a check finds the service running.
	validator.setVisible(false);

	visualize.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent event)
	    {
		try {
		    visualize();
		}
		catch (Exception e) {
		    _lStatus.setText(e.getMessage());
		    e.printStackTrace();
		}
	    }
	});

	pButton.add(install);
	pButton.add(desinstall);
	pButton.add(visualize);
	pButton.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
	getContentPane().add(pButton);

	cbDebug.setVisible(false);
	JPanel pCheckDebug = new JPanel();
	pCheckDebug.setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 0));
	pCheckDebug.setLayout(new BoxLayout(pCheckDebug, BoxLayout.X_AXIS));
	pCheckDebug.add(cbDebug);
	getContentPane().add(pCheckDebug);

	cbAuthBridge.setVisible(false);
	JPanel pCheckAuthBridge = new JPanel();
	pCheckAuthBridge.setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 0));
	pCheckAuthBridge.setLayout(new BoxLayout(pCheckAuthBridge, BoxLayout.X_AXIS));
	pCheckAuthBridge.add(cbAuthBridge);
	getContentPane().add(pCheckAuthBridge);

	JPanel pStatus = new JPanel();
	pStatus.setBorder(BorderFactory.createEmptyBorder(3, 10, 15, 0));
	pStatus.setLayout(new BoxLayout(pStatus, BoxLayout.X_AXIS));
	pStatus.add(_lStatus);
	getContentPane().add(pStatus);

	getContentPane().add(validator);

	ImageIcon logoIcon = new ImageIcon(this.getClass().getClassLoader().getResource("logo.png"));
	JLabel logoLabel = new JLabel("<html><u><font face=Calibri size=4 color=#00CAFD>www.sipvendor.example</font></u><br><b><font face=Calibri size=4 color=#00CAFD>T:</font></b><font face=Calibri size=3><xmp> 1-800-555-0100</xmp><html>", logoIcon, SwingConstants.LEFT);
	logoLabel.addMouseListener(new MouseAdapter() {
	    @Override
	    public void mousePressed(MouseEvent e)
	    {
		try {
		    // Opens the link in the default browser; failures are only printed.
		    Desktop.getDesktop().browse(new URI("http://www.sipvendor.example"));
		} catch (IOException e1) {
		    e1.printStackTrace();
		} catch (URISyntaxException e1) {
		    e1.printStackTrace();
		}
	    }
	});
	JPanel logoBorder = new JPanel();
	logoBorder.setLayout(new FlowLayout(FlowLayout.RIGHT));
	logoBorder.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
	logoBorder.setAlignmentY(Component.BOTTOM_ALIGNMENT);
	logoBorder.add(new JPanel());
	logoBorder.add(logoLabel);
	getContentPane().add(logoBorder);

	int width = 520;
	int height = 375;
	setSize(width, height);

	Dimension dimScreen = Toolkit.getDefaultToolkit().getScreenSize();
	// Centres the window and then lifts it by 40 px. For example, on a 1920x1080 screen x =
	// (1920-520)/2 = 700 and y = (1080-375)/2 - 40 = 312.
	int xPos = (dimScreen.width - width) / 2;
	int yPos = (dimScreen.height - height) / 2;
	yPos -= 40;
	setBounds(xPos, yPos, width, height);

	// Closing the window ends this installer process; the installed service runs in its own
	// process under prunsrv.
	setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	dontCheckNext = true; // skip the first timer check, checkIfAvailable() runs below
	// refresh the status only while the window has the focus
	this.addWindowFocusListener(new WindowFocusListener() {
	    @Override
	    public void windowLostFocus(WindowEvent e)
	    {
		stopTimerCheck();
	    }

	    @Override
	    public void windowGainedFocus(WindowEvent e)
	    {
		// Each focus gain arms one 4-second check, and the timer does not rearm itself, so the
		// status is refreshed once per focus gain rather than continuously.
		startTimerCheck();
	    }
	});
	// The first query runs at once, and dontCheckNext stops the timer armed by the first focus
	// gain from repeating it.
	checkIfAvailable();
    }

    JTextArea	_txAuthBridgeDID		= new JTextArea();
    JTextArea	_txAuthBridgeAuth		= new JTextArea();
    JTextArea	_txAuthBridgePW			= new JTextArea();
    JTextArea	_txAuthBridgeIP			= new JTextArea();
    JTextArea	_txAuthBridgePORT		= new JTextArea();
    /**
     * Kept so enableAuthBridge and disableAuthBridge can dispose the dialog, which releases the
     * modal wait in popupAuthBridgeConfig.
     */
    JDialog		_authBridgeDialog		= null;

    /**
     * Builds the modal setup dialog and fills the fields from the last known service state; the
     * call blocks inside setVisible until Enable or Disable disposes the dialog or the user closes
     * it.
     */
    private void popupAuthBridgeConfig()
    {
	// The click has already toggled the box, so it is put back to the state the service reported;
	// the box changes only after a successful enable or disable reply.
	cbAuthBridge.setSelected(_authBridge);

	System.out.println("popupAuthBridgeConfig");

	_authBridgeDialog = new JDialog();
	_authBridgeDialog.setTitle("Authentication bridge Setup");
	_authBridgeDialog.setIconImage(new ImageIcon(this.getClass().getClassLoader().getResource("ic_cysadex_logo_authbridge.png")).getImage());

	// Tab and Enter move focus around a loop from DID to Auth, PW, IP, PORT and back to DID;
	// consuming the event keeps the JTextArea from inserting a tab or a newline.
	_txAuthBridgeDID.addKeyListener(new KeyAdapter() {
	    @Override
	    public void keyPressed(KeyEvent e)
	    {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_TAB:
		case KeyEvent.VK_ENTER:
		{
		    _txAuthBridgeAuth.requestFocus();
		    e.consume();
		}
		break;
		}
	    }
	});
	// When the DID field loses focus with text and the Auth field is empty, the DID value is
	// copied into Auth.
	_txAuthBridgeDID.addFocusListener(new FocusListener() {

	    @Override
	    public void focusLost(FocusEvent e)
	    {
		if (!_txAuthBridgeDID.getText().equals("") && _txAuthBridgeAuth.getText().equals(""))
		    _txAuthBridgeAuth.setText(_txAuthBridgeDID.getText());
	    }

	    @Override
	    public void focusGained(FocusEvent e)
	    {
	    }
	});

	_txAuthBridgeAuth.addKeyListener(new KeyAdapter() {
	    @Override
	    public void keyPressed(KeyEvent e)
	    {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_TAB:
		case KeyEvent.VK_ENTER:
		{
		    _txAuthBridgePW.requestFocus();
		    e.consume();
		}
		break;
		}
	    }
	});
	_txAuthBridgePW.addKeyListener(new KeyAdapter() {
	    @Override
	    public void keyPressed(KeyEvent e)
	    {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_TAB:
		case KeyEvent.VK_ENTER:
		{
		    _txAuthBridgeIP.requestFocus();
		    e.consume();
		}
		break;
		}
	    }
	});
	_txAuthBridgeIP.addKeyListener(new KeyAdapter() {
	    @Override
	    public void keyPressed(KeyEvent e)
	    {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_TAB:
		case KeyEvent.VK_ENTER:
		{
		    _txAuthBridgePORT.requestFocus();
		    e.consume();
		}
		break;
		}
	    }
	});
	_txAuthBridgePORT.addKeyListener(new KeyAdapter() {
	    @Override
	    public void keyPressed(KeyEvent e)
	    {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_TAB:
		case KeyEvent.VK_ENTER:
		{
		    _txAuthBridgeDID.requestFocus();
		    e.consume();
		}
		break;
		}
	    }
	});

	_txAuthBridgeDID.setFont(new Font("Arial", Font.PLAIN, 18));
	_txAuthBridgeAuth.setFont(new Font("Arial", Font.PLAIN, 18));
	_txAuthBridgePW.setFont(new Font("Arial", Font.PLAIN, 18));
	_txAuthBridgeIP.setFont(new Font("Arial", Font.PLAIN, 18));
	_txAuthBridgePORT.setFont(new Font("Arial", Font.PLAIN, 18));

	// A null field, as before any reply, leaves the text area empty.
	_txAuthBridgeDID.setText(_authBridgeDID);
	_txAuthBridgeAuth.setText(_authBridgeAuth);
	_txAuthBridgePW.setText(_authBridgePW);

	// The defaults are written back into the fields themselves, not only into the text areas, so a
	// later enable sends them even if the dialog is closed.
	if (_authBridgeIP == null || _authBridgeIP.equals(""))
	    _authBridgeIP = "127.0.0.1";
	if (_authBridgePORT == null || _authBridgePORT.equals(""))
	    _authBridgePORT = "5060";
	_txAuthBridgeIP.setText(_authBridgeIP);
	_txAuthBridgePORT.setText(_authBridgePORT);

	JPanel dialogMain = new JPanel();
	dialogMain.setLayout(new GridLayout(0, 2, 5, 5));
	dialogMain.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

	_authBridgeDialog.getContentPane().setLayout(new BoxLayout(_authBridgeDialog.getContentPane(), BoxLayout.Y_AXIS));

	JPanel title = new JPanel();
	JLabel warning = new JLabel("<html><h3>Warning!</h3><center>The Authentication bridge enables<br> any SIP client to use the bridge without authentication.<br>Configure your firewall to allow only SIP Client IP to the port 5566.<br>");
	warning.setFont(new Font("Arial", Font.PLAIN, 14));
	title.add(warning);
	_authBridgeDialog.add(title);
	title.setBorder(BorderFactory.createLineBorder(Color.RED, 1));

	JLabel titleTx2 = new JLabel("<html>Enter the SIP Parameters provided<br>in the SipVendor account portal:");
	titleTx2.setFont(new Font("Arial", Font.PLAIN, 16));

	titleTx2.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	titleTx2.setBackground(Color.WHITE);
	titleTx2.setOpaque(true);

	JPanel title2 = new JPanel();
	title2.setLayout(new GridLayout(0, 1));
	title2.setMaximumSize(new Dimension(500, 50));
	title2.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
	title2.add(titleTx2);

	JPanel titleMain = new JPanel();
	titleMain.setLayout(new BoxLayout(titleMain, BoxLayout.Y_AXIS));
	titleMain.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
	titleMain.add(title2);
	titleMain.add(dialogMain);

	JPanel titleMain2 = new JPanel();
	titleMain2.setLayout(new BorderLayout());
	titleMain2.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	titleMain2.add(titleMain);

	_authBridgeDialog.add(titleMain2);

	JLabel DID = new JLabel("User ID:");
	DID.setFont(new Font("Arial", Font.PLAIN, 16));
	dialogMain.add(DID);
	dialogMain.add(_txAuthBridgeDID);

	JLabel Auth = new JLabel("Authentication ID:");
	Auth.setFont(new Font("Arial", Font.PLAIN, 16));
	dialogMain.add(Auth);
	dialogMain.add(_txAuthBridgeAuth);

	JLabel SIPPW = new JLabel("SIP Password:");
	SIPPW.setFont(new Font("Arial", Font.PLAIN, 16));
	dialogMain.add(SIPPW);
	dialogMain.add(_txAuthBridgePW);

	JLabel clientIP = new JLabel("<html>SIP Client IP&nbsp;&nbsp;&nbsp;&nbsp;(optional): **");
	clientIP.setFont(new Font("Arial", Font.PLAIN, 14));
	dialogMain.add(clientIP);
	dialogMain.add(_txAuthBridgeIP);

	JLabel clientPORT = new JLabel("<html>SIP Client Port&nbsp;(optional): **");
	clientPORT.setFont(new Font("Arial", Font.PLAIN, 14));
	dialogMain.add(clientPORT);
	dialogMain.add(_txAuthBridgePORT);

	JPanel title3 = new JPanel();
	title3.setLayout(new BorderLayout());
	title3.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
	JLabel notetxt = new JLabel("<html>**SIP Client IP/Port will be automatically updated if<br>&nbsp;&nbsp;&nbsp;the AuthBridge receives a REGISTER from it");
	notetxt.setFont(new Font("Arial", Font.PLAIN, 14));
	title3.add(notetxt);
	titleMain.add(title3);

	JButton enable = new JButton("Enable");
	enable.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e)
	    {
		// The first three fields are required: an empty one makes Enable return with the dialog
		// still open. Fields checked before it are already stored; for example, with DID filled
		// and Auth empty, _authBridgeDID is updated and nothing is sent.
		if (_txAuthBridgeDID.getText().equals(""))
		    return;
		_authBridgeDID = _txAuthBridgeDID.getText();

		if (_txAuthBridgeAuth.getText().equals(""))
		    return;
		_authBridgeAuth = _txAuthBridgeAuth.getText();

		if (_txAuthBridgePW.getText().equals(""))
		    return;
		_authBridgePW = _txAuthBridgePW.getText();

		if (_txAuthBridgeIP.getText().equals(""))
		    _authBridgeIP = "127.0.0.1";
		else
		    _authBridgeIP = _txAuthBridgeIP.getText();

		if (_txAuthBridgePORT.getText().equals(""))
		    _authBridgePORT = "5060";
		else
		    _authBridgePORT = _txAuthBridgePORT.getText();

		// enableAuthBridge disposes this dialog, which ends the modal wait, and sends the request
		// on its own thread.
		enableAuthBridge();
	    }
	});
	JButton disable = new JButton("Disable");
	disable.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e)
	    {
		disableAuthBridge();
	    }
	});

	JPanel dialogMain2 = new JPanel();
	dialogMain2.setLayout(new GridLayout(0, 2, 5, 5));
	dialogMain2.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	dialogMain2.add(disable);
	dialogMain2.add(enable);
	_authBridgeDialog.add(dialogMain2);

	int width = 450;
	int height = 500;
	_authBridgeDialog.setSize(width, height);

	Dimension dimScreen = Toolkit.getDefaultToolkit().getScreenSize();
	int xPos = (dimScreen.width - width) / 2;
	int yPos = (dimScreen.height - height) / 2;
	yPos -= 40;

	_authBridgeDialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	// Modal, so setVisible below blocks the event-thread caller until the dialog is disposed.
	_authBridgeDialog.setModal(true);
	_authBridgeDialog.setResizable(false);
	_authBridgeDialog.setBounds(xPos, yPos, width, height);
	_authBridgeDialog.setVisible(true);
    }

    /**
     * Disposes the setup dialog and sends "authbridge disabled" on a new thread; a reply starting
     * with "ok" clears _authBridge, and anything else marks the service as not started.
     */
    public void disableAuthBridge()
    {
	stopTimerCheck();

	if (_authBridgeDialog != null) {
	    _authBridgeDialog.dispose();
	    _authBridgeDialog = null;
	}

	new Thread(new Runnable() {
	    @Override
	    public void run()
	    {
		try {
		    Thread.sleep(800);
		    String response = setAuthBridgeDisabled();

		    if (response.startsWith("ok")) {
			_authBridge = false;
			_lStatus.setText("<html>Authentication bridge disabled<br>&nbsp;<br>&nbsp;<br>&nbsp;");
			cbAuthBridge.setText("<html>Authentication Bridge");
			// startTimerCheck does nothing while a timer is pending, so stopping first forces a
			// fresh 4-second delay before the next status refresh.
			stopTimerCheck();
			startTimerCheck();
		    }
		    else {
			_isStarted = false;
			_lStatus.setText("<html>Updating Authentication bridge in AuthBridge Service: failed...<br>&nbsp;<br>&nbsp;<br>&nbsp;");
		    }
		}
		catch (Exception e) {
		    _isStarted = false;
		    _lStatus.setText("<html>Updating Authentication bridge in AuthBridge Service: failed...<br>&nbsp;<br>&nbsp;<br>&nbsp;");
		}
		desinstall.setEnabled(_isStarted);
		install.setEnabled(!_isStarted);
		validator.setVisible(_isStarted);
		cbDebug.setVisible(_isStarted);
		cbDebug.setSelected(_debug);
		cbAuthBridge.setVisible(_isStarted);
		cbAuthBridge.setSelected(_authBridge);

		SwingUtilities.invokeLater(new Runnable() {
		    @Override
		    public void run()
		    {
			repaint();
			invalidate();
			validate();
		    }
		});

	    }
	}).start();
    }

    /**
     * Sends the stored credentials to the service as one "authbridge" message on a new thread; on
     * an "ok" reply the checkbox label shows the did and the last service message.
     */
    public void enableAuthBridge()
    {
	if (_authBridgeDID == null || _authBridgeAuth == null || _authBridgePW == null || _authBridgeIP == null || _authBridgePORT == null) {
	    _lStatus.setText("<html>Updating Authentication bridge in AuthBridge Service: failed...<br>the setup of the Authentication Bridge is not complete<br>&nbsp;<br>&nbsp;");
	}
	if (_authBridgeDialog != null) {
	    _authBridgeDialog.dispose();
	    _authBridgeDialog = null;
	}
	stopTimerCheck();

	new Thread(new Runnable() {
	    @Override
	    public void run()
	    {
		try {
		    Thread.sleep(800);
		    // The fields are joined with single spaces in a fixed order: DID, Auth, PW, IP, PORT.
		    String response = sendMessageToAuthBridge("authbridge "
					    + _authBridgeDID + " "
					    + _authBridgeAuth + " "
					    + _authBridgePW + " "
					    + _authBridgeIP + " "
					    + _authBridgePORT);

		    if (response.startsWith("ok")) {
			_authBridge = true;
			_lStatus.setText("<html>Authentication bridge enabled<br>&nbsp;<br>&nbsp;<br>&nbsp;");
			cbAuthBridge.setText("<html>Authentication Bridge"
					+ ((_authBridge && _authBridgeDID != null) ? " [ did: " + _authBridgeDID + " / " + _authBridgeLastMessage + " ]" : ""));
			stopTimerCheck();
			startTimerCheck();
		    }

		    else {
			// A failed enable clears both flags, so the refresh block below hides the service
			// controls.
			_authBridge = false;
			_isStarted = false;
			_lStatus.setText("<html>Updating Authentication bridge in AuthBridge Service: failed...<br>&nbsp;<br>&nbsp;<br>&nbsp;");
		    }

		}
		catch (Exception e) {
		    _authBridge = false;
		    _isStarted = false;
		    _lStatus.setText("<html>Updating Authentication bridge in AuthBridge Service: failed...<br>&nbsp;<br>&nbsp;<br>&nbsp;");
		}
		desinstall.setEnabled(_isStarted);
		install.setEnabled(!_isStarted);
		validator.setVisible(_isStarted);
		cbDebug.setVisible(_isStarted);
		cbDebug.setSelected(_debug);
		cbAuthBridge.setVisible(_isStarted);
		cbAuthBridge.setSelected(_authBridge);

		SwingUtilities.invokeLater(new Runnable() {
		    @Override
		    public void run()
		    {
			repaint();
			invalidate();
			validate();
		    }
		});

	    }
	}).start();
    }

    // one-shot check of the service state, 4 seconds after it is scheduled
    Timer	timerchTimer	= null;

    /**
     * Arms one check 4 seconds ahead, and only if none is pending. When it fires, a pending
     * install check runs checkStarted, otherwise a pending uninstall check runs checkStoped,
     * otherwise checkIfAvailable runs, unless dontCheckNext asks to skip this one turn. Each flag
     * is cleared as it is used.
     */
    public synchronized void startTimerCheck()
    {
	if (timerchTimer == null) {
	    // The task keeps its own timer in a local so it can cancel that timer even after stop and
	    // start have replaced the field with a newer one.
	    final Timer timer = timerchTimer = new Timer();
	    timerchTimer.schedule(new TimerTask() {
		@Override
		public void run()
		{
		    if (checkInstalled) {
			checkInstalled = false;
			checkStarted();
		    }
		    else if (checkDeinstalled) {
			checkDeinstalled = false;
			checkStoped();
		    }
		    else if (!dontCheckNext) {
			System.out.println("Check");
			checkIfAvailable();
		    }
		    else
			dontCheckNext = false;
		    // Cancelling ends this timer's thread. The field is cleared only if it still points to
		    // this timer, so a timer armed meanwhile, for example by disableAuthBridge, is not
		    // lost.
		    synchronized (AuthBridgeInstallService.this) {
			// the timer's own thread ends; a newer timer stays
			timer.cancel();
			if (timerchTimer == timer)
			    timerchTimer = null;
		    }
		}
	    }, 4000);
	}
    }

    /**
     * Cancels the pending task only; a task that is already running finishes its check.
     */
    public synchronized void stopTimerCheck()
    {
	if (timerchTimer != null) {
	    timerchTimer.cancel();
	    timerchTimer = null;
	}
    }

    /**
     * These flags are set by UI actions and consumed by the timer task or checkStarted, each one
     * reset to false on first use.
     */
    public boolean	checkNextValidator	= false;
    public boolean	checkInstalled		= false;
    public boolean	checkDeinstalled	= false;
    public boolean	dontCheckNext		= false;

    /**
     * Shows a waiting message, with more padding lines when the validator grid is hidden, then
     * pauses 800 ms on a new thread and sends "debug check" to rebuild the whole window state from
     * the reply.
     */
    public void checkIfAvailable()
    {
	if (validator.isVisible())
	    _lStatus.setText("<html>Wait...Checking if " + SERVICENAME + " Service is running...<br>&nbsp;<br>&nbsp;<br>&nbsp;");
	else
	    _lStatus.setText("<html>Wait...Checking if " + SERVICENAME + " Service is running...<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;");

	new Thread(new Runnable() {
	    @Override
	    public void run()
	    {
		try {
		    Thread.sleep(800);
		    String response = sendMessageToAuthBridge("debug check");
		    // reply: debug, version, authbridge, did, auth id, password, client ip, client port, last message
		    String[] responseParts = response.split(" ", 9);
		    // Any one-word reply, or a second word different from VERSION, is treated as an
		    // installed service of another version. For example, a reply of just "false" gives an
		    // empty version text. Only Uninstall is then enabled.
		    if (responseParts.length == 1 || (responseParts.length >= 2 && !responseParts[1].equals(VERSION))) {
			String serviceVersion;
			_isStarted = true;
			serviceVersion = (responseParts.length == 1) ? "" : "(" + responseParts[1] + ")";
			_lStatus.setText("<html>The version" + serviceVersion + " of your AuthBridge service is not the same as this version(" + VERSION + ")<br>Click Uninstall and Click on Install/Run Service<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;");

			desinstall.setEnabled(_isStarted);
			install.setEnabled(!_isStarted);
			validator.setVisible(false);
			cbDebug.setVisible(false);
			cbAuthBridge.setVisible(false);
			return;
		    }

		    if (response.startsWith("true") || response.startsWith("false")) {
			_isStarted = true;
			_debug = response.startsWith("true");
			_lStatus.setText("<html>Service installed/started<br>"
				    + "Configure Outbound Proxy to " + getLocalHostIPAddr() + ":" + AuthBridge._LocalSIPPortServer + "<br>"
				    + "Keep the file AuthBridgeService.jar in his location<br>"
				    + "The service is running in background, <b>You can now close this window.");

			// Parts 3 to 7 are read as a group. If the reply has 4 to 7 parts, the fields present
			// are assigned before the array index throws and is caught; for example, 5 parts
			// update DID and Auth while PW, IP and PORT keep their old values.
			if (responseParts.length >= 3) {
			    _authBridge = responseParts[2].equals("true");
			}
			if (responseParts.length >= 4)
			    try {
				_authBridgeDID = responseParts[3];
				_authBridgeAuth = responseParts[4];
				_authBridgePW = responseParts[5];
				_authBridgeIP = responseParts[6];
				_authBridgePORT = responseParts[7];
				if (responseParts.length >= 9)
				    _authBridgeLastMessage = responseParts[8];
			    }
			    catch (Exception e) {
				e.printStackTrace();
			    }
			cbAuthBridge.setText("<html>Authentication Bridge"
					+ ((_authBridge && _authBridgeDID != null) ? " [ did: " + _authBridgeDID + " / " + _authBridgeLastMessage + " ]" : ""));
			cbAuthBridge.setSelected(_authBridge);

		    }
		    else {
			_isStarted = false;
			_lStatus.setText("<html>Click on Install/Run Service<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;");
		    }
		}
		catch (Exception e) {
		    _isStarted = false;
		    _lStatus.setText("<html>Click on Install/Run Service<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;");
		}

		desinstall.setEnabled(_isStarted);
		install.setEnabled(!_isStarted);
		validator.setVisible(_isStarted);
		cbDebug.setVisible(_isStarted);
		cbDebug.setSelected(_debug);
		cbAuthBridge.setVisible(_isStarted);
		cbAuthBridge.setSelected(_authBridge);
	    }
	}).start();
    }

    /**
     * Copies a class-path resource into the working directory under the same name, streaming in
     * 4092-byte chunks until read reports the end.
     */
    private void copyResource(String file) throws Exception
    {
	InputStream in = this.getClass().getClassLoader().getResourceAsStream(file);
	OutputStream out = new FileOutputStream(System.getProperty("user.dir") + "\\" + file);
	byte[] buffer = new byte[4092];
	int bytes;
	while ((bytes = in.read(buffer)) > 0) {
	    out.write(buffer, 0, bytes);
	}
	in.close();
	out.close();
    }

    /**
     * Same copy as above, but to an explicit destination path.
     */
    private void copyResource(String file, String tofile) throws Exception
    {
	InputStream in = this.getClass().getClassLoader().getResourceAsStream(file);
	OutputStream out = new FileOutputStream(tofile);
	byte[] buffer = new byte[4092];
	int bytes;
	while ((bytes = in.read(buffer)) > 0) {
	    out.write(buffer, 0, bytes);
	}
	in.close();
	out.close();
    }

    /**
     * Copies the resource only when the file is missing from the working directory; an existing
     * file is kept as it is.
     */
    public void checkFileRsource(String file) throws Exception
    {
	String prunsrvFile;
	// Check if file is in "user.dir"
	prunsrvFile = System.getProperty("user.dir") + "\\" + file;
	if (!new File(prunsrvFile).exists()) {
	    // Copy it from the jar resources
	    copyResource(file);
	    if (!new File(prunsrvFile).exists()) {
		_lStatus.setText("Can not copy " + file);
		return;
	    }
	}
    }

    /**
     * Picks the prunsrv build from os.arch: a value containing "amd64" uses prunsrv_amd64.exe, one
     * containing "ia64" uses prunsrv_ia64.exe, and any other, such as "x86", uses prunsrv.exe. The
     * chosen file is always stored as prunsrv.exe so every batch file can use a single path, and
     * an existing prunsrv.exe is never replaced.
     */
    public void checkFileRsourcePRunSrv() throws Exception
    {
	String prunsrvSrcFilename = "prunsrv.exe";
	System.out.println("os.arch: " + System.getProperty("os.arch"));
	System.out.println("PROCESSOR_IDENTIFIER: " + System.getenv("PROCESSOR_IDENTIFIER"));
	System.out.println("PROCESSOR_ARCHITECTURE: " + System.getenv("PROCESSOR_ARCHITECTURE"));
	System.out.println("PROCESSOR_ARCHITEW6432: " + System.getenv("PROCESSOR_ARCHITEW6432"));
	System.out.println("NUMBER_OF_PROCESSORS: " + System.getenv("NUMBER_OF_PROCESSORS"));
	if (System.getProperty("os.arch").contains("amd64"))
	    prunsrvSrcFilename = "prunsrv_amd64.exe";
	else if (System.getProperty("os.arch").contains("ia64"))
	    prunsrvSrcFilename = "prunsrv_ia64.exe";
	System.out.println("use " + prunsrvSrcFilename);
	String prunsrvFile;
	// Check if prunsrv.exe file is in "user.dir"
	prunsrvFile = System.getProperty("user.dir") + "\\prunsrv.exe";
	if (!new File(prunsrvFile).exists()) {
	    // Copy the build matching the architecture from the jar resources
	    copyResource(prunsrvSrcFilename, prunsrvFile);
	    if (!new File(prunsrvFile).exists()) {
		_lStatus.setText("Can not copy " + prunsrvFile);
		return;
	    }
	}
    }

    /**
     * Requires AuthBridgeService.jar in the working directory and throws otherwise; the Install
     * button shows the message with an extraction hint. It arms the install check, then writes and
     * runs the install batch and, one second later, the start batch.
     */
    public void installService() throws Exception
    {
	String prunsrvFile = System.getProperty("user.dir") + "\\prunsrv.exe";
	String jarFile = System.getProperty("user.dir") + "\\AuthBridgeService.jar";

	if (!new File(jarFile).exists()) {
	    throw new Exception("Can not find AuthBridgeService.jar in " + System.getProperty("user.dir") + "\\");
	}
	checkFileRsourcePRunSrv();

	String ret = "";

	// The check is armed before the batch files run, so checkStarted fires 4 seconds from now,
	// which also covers the 1-second pause below.
	checkInstalled = true;
	stopTimerCheck();
	startTimerCheck();
	ret += "@echo off\r\n";
	// Registers the service with //IS// to run the jar's start and stop classes inside the JVM,
	// start automatically, and log under _logsPath.
	ret += "\"" + prunsrvFile + "\""
			+ " //IS//" + SERVICENAME
			+ " --Install=\"" + prunsrvFile + "\""
			+ " --Jvm=auto --LogLevel=Info"
			+ " --LogPath=\"" + _logsPath + "\" --LogPrefix=\"" + SERVICENAME + "\""
			+ " --StdOutput=\"" + _logsPath + "\\stdout.txt\" --StdError=\"" + _logsPath + "\\stderr.txt\""
			+ " --Startup=auto --StartMode=jvm"
			+ " --Classpath=\"" + jarFile + "\""
			+ " --StartClass=net.cysadex.sbc.ABServiceStart"
			+ " --StopClass=net.cysadex.sbc.ABServiceStop"
			+ " --Description=\"" + SERVICENAME + "\""
			+ " --DisplayName=\"_" + SERVICENAME + "\"\r\n";

	// The batch file is written relative to the working directory, the same directory cmd.exe runs
	// it from.
	writeStringToFile(ret, SERVICENAME + "Service_install.bat");
	Runtime.getRuntime().exec("cmd.exe /C " + SERVICENAME + "Service_install.bat");

	// Runtime.exec returns without waiting for the process, so this pause gives the install batch
	// time to run before the start batch uses //ES//.
	Thread.sleep(1000);

	ret = "\"" + prunsrvFile + "\""
			+ " //ES//" + SERVICENAME + "\r\n";

	writeStringToFile(ret, SERVICENAME + "Service_start.bat");
	Runtime.getRuntime().exec("cmd.exe /C " + SERVICENAME + "Service_start.bat");

	if (validator.isVisible())
	    _lStatus.setText("<html>Wait...Testing the " + SERVICENAME + " Service,<br>To validate that is started...<br>&nbsp;<br>&nbsp;");
	else
	    _lStatus.setText("<html>Wait...Testing the " + SERVICENAME + " Service,<br>To validate that is started...<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;");
    }

    public static String getLocalHostIPAddr()
    {
	String ret = null;
	try {
	    ret = InetAddress.getLocalHost().getHostAddress();
	}
	catch (UnknownHostException e) {
	    e.printStackTrace();
	}
	if (ret == null || ret.startsWith("169."))
	    ret = "127.0.0.1";
	return ret;
    }

    /**
     * Runs from the timer after an install. It sends "debug check" at once, with no pause, and on
     * a "true" or "false" reply loads the state and, if Install was clicked, schedules validation
     * of both hosts.
     */
    public void checkStarted()
    {
	if (validator.isVisible())
	    _lStatus.setText("<html>Wait...Testing the " + SERVICENAME + " Service,<br>To validate that is started...<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;");
	else
	    _lStatus.setText("<html>Wait...Testing the " + SERVICENAME + " Service,<br>To validate that is started...<br>&nbsp;<br>&nbsp;");

	new Thread(new Runnable() {
	    @Override
	    public void run()
	    {
		try {
		    String response = sendMessageToAuthBridge("debug check");
		    if (response.startsWith("true") || response.startsWith("false")) {
			_isStarted = true;
			_debug = response.startsWith("true");
			_lStatus.setText("<html>Service installed/started<br>"
				    + "Configure Outbound Proxy to " + getLocalHostIPAddr() + ":" + AuthBridge._LocalSIPPortServer + "<br>"
				    + "Keep the file AuthBridgeService.jar in his location,<br>"
				    + "...");
			String[] responseParts = response.split(" ", 9);

			if (responseParts.length >= 3)
			    _authBridge = responseParts[2].equals("true");
			if (responseParts.length >= 4)
			    try {
				_authBridgeDID = responseParts[3];
				_authBridgeAuth = responseParts[4];
				_authBridgePW = responseParts[5];
				_authBridgeIP = responseParts[6];
				_authBridgePORT = responseParts[7];
				if (responseParts.length >= 9)
				    _authBridgeLastMessage = responseParts[8];
			    }
			    catch (Exception e) {
				e.printStackTrace();
			    }
			cbAuthBridge.setText("<html>Authentication Bridge"
					+ ((_authBridge && _authBridgeDID != null) ? " [ did: " + _authBridgeDID + " / " + _authBridgeLastMessage + " ]" : ""));
			cbAuthBridge.setSelected(_authBridge);
			// checkNextValidator is consumed here, so only the check that follows an Install click
			// runs this automatic validation.
			if (checkNextValidator) {
			    checkNextValidator = false;
			    Timer timerValidator = new Timer();
			    // Two seconds after the service is confirmed, probes the primary SIP, primary RTP,
			    // secondary SIP and secondary RTP in that order, with 2-second pauses, stopping at
			    // the first failure. Cancelling the timer in finally ends its thread.
			    timerValidator.schedule(new TimerTask() {
				@Override
				public void run()
				{
				    try {
					primaryS.setEnabled(false);
					secondaryS.setEnabled(false);
					cbDebug.setEnabled(false);
					cbAuthBridge.setEnabled(false);
					// All four labels go back to the start text so each GUICheck call below
					// accepts them.
					sipCheck.setText(sipStart);
					rtpCheck.setText(rtpStart);
					sipCheck2.setText(sipStart);
					rtpCheck2.setText(rtpStart);

					_lStatus.setText("<html>Validating SIP communication...<br>"
							+ "Configure Outbound Proxy to " + getLocalHostIPAddr() + ":" + AuthBridge._LocalSIPPortServer + "<br>"
							+ "Keep the file AuthBridgeService.jar in his location,<br>"
							+ "...");

					if (GUICheckSIP(true)) {
					    try {
						Thread.sleep(2000);
					    } catch (Exception e) {
					    }
					    _lStatus.setText("<html>Validating RTP communication...<br>"
							    + "Configure Outbound Proxy to " + getLocalHostIPAddr() + ":" + AuthBridge._LocalSIPPortServer + "<br>"
							    + "Keep the file AuthBridgeService.jar in his location,<br>"
							    + "...");
					    if (GUICheckRTP(true)) {
						try {
						    Thread.sleep(2000);
						} catch (Exception e) {
						}
						_lStatus.setText("<html>Communication to the SBC: Validated<br>"
								+ "Configure Outbound Proxy to " + getLocalHostIPAddr() + ":" + AuthBridge._LocalSIPPortServer + "<br>"
								+ "Keep the file AuthBridgeService.jar in his location,<br>"
								+ "...");
						if (GUICheckSIP(false)) {
						    try {
							Thread.sleep(2000);
						    } catch (Exception e) {
						    }
						    _lStatus.setText("<html>Validating RTP communication...<br>"
									    + "Configure Outbound Proxy to " + getLocalHostIPAddr() + ":" + AuthBridge._LocalSIPPortServer + "<br>"
									    + "Keep the file AuthBridgeService.jar in his location,<br>"
									    + "...");
						    if (GUICheckRTP(false)) {
							_lStatus.setText("<html>Communication to the SBC: Validated<br>"
										    + "Configure Outbound Proxy to " + getLocalHostIPAddr() + ":" + AuthBridge._LocalSIPPortServer + "<br>"
										    + "Keep the file AuthBridgeService.jar in his location,<br>The service is running in background, <b>You can now close this window.");
						    }
						}
					    }
					}
				    }
				    catch (Exception e) {
					e.printStackTrace();
				    }
				    finally {
					primaryS.setEnabled(true);
					secondaryS.setEnabled(true);
					cbDebug.setEnabled(true);
					cbAuthBridge.setEnabled(true);
					timerValidator.cancel();
				    }
				}
			    }, 2000);
			}
		    }
		    else {
			// The service answered with something other than "true" or "false", so the user is
			// pointed to stdout.txt in the logs directory.
			_isStarted = false;
			_lStatus.setText("<html>Service installed/started: failed<br>In the logs directory,<br>open the file " + "stdout.txt to investigate the problem<br>&nbsp;");
		    }
		}
		catch (Exception e) {
		    _isStarted = false;
		    _lStatus.setText("<html>Service installed/started: failed<br>In the same directory,<br>open the file " + "stdout.txt to investigate the problem<br>&nbsp;");
		}
		desinstall.setEnabled(_isStarted);
		install.setEnabled(!_isStarted);
		validator.setVisible(_isStarted);
		cbDebug.setVisible(_isStarted);
		cbDebug.setSelected(_debug);
		cbAuthBridge.setVisible(_isStarted);
		cbAuthBridge.setSelected(_authBridge);
	    }
	}).start();
    }

    /**
     * Turns each map entry into a "key=value" string in the map's iteration order; for example,
     * {A=1} gives ["A=1"].
     */
    static String[] mapToStringArray(Map<String, String> map)
    {
	String[] strings = new String[map.size()];
	int i = 0;
	for (Map.Entry<String, String> e : map.entrySet()) {
	    strings[i++] = e.getKey() + '=' + e.getValue();
	}
	return strings;
    }

    /**
     * Makes sure prunsrv.exe exists, arms the uninstall check so checkStoped runs 4 seconds later,
     * writes and runs the //DS// batch, and hides the service controls at once.
     */
    public void desinstallService() throws Exception
    {
	checkFileRsourcePRunSrv();
	checkDeinstalled = true;
	stopTimerCheck();
	startTimerCheck();

	String prunsrvFile = System.getProperty("user.dir") + "\\prunsrv.exe";

	String ret = "\"" + prunsrvFile + "\""
			+ " //DS//" + SERVICENAME + "\r\n";

	writeStringToFile(ret, SERVICENAME + "Service_uninstall.bat");
	Runtime.getRuntime().exec("cmd.exe /C " + SERVICENAME + "Service_uninstall.bat");
	cbDebug.setVisible(false);
	cbAuthBridge.setVisible(false);
	validator.setVisible(false);
	_lStatus.setText("<html>Wait...Testing the " + SERVICENAME + " Service,<br>To known if it's uninstall/stoped...<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;");
    }

    /**
     * Any recognised reply means the service is still running, so the user is told to run the
     * uninstall batch as administrator. A timeout or an unknown reply means it is uninstalled. The
     * validator grid stays hidden in both cases.
     */
    public void checkStoped()
    {
	_lStatus.setText("<html>Wait...Testing the " + SERVICENAME + " Service,<br>To known if it's uninstall/stoped...<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;");

	new Thread(new Runnable() {
	    @Override
	    public void run()
	    {
		try {
		    String response = sendMessageToAuthBridge("debug check");
		    if (response.startsWith("true") || response.startsWith("false")) {
			_isStarted = true;
			_debug = response.startsWith("true");
			_lStatus.setText("<html>Service still installed/started<br>"
				    + "In the same directory,<br>"
				    + "Right click on the file: " + SERVICENAME + "Service_uninstall.bat<br>"
				    + "and select \"Run as administrator\"");
			String[] responseParts = response.split(" ", 9);
			if (responseParts.length >= 3)
			    _authBridge = responseParts[2].equals("true");
			if (responseParts.length >= 4)
			    try {
				_authBridgeDID = responseParts[3];
				_authBridgeAuth = responseParts[4];
				_authBridgePW = responseParts[5];
				_authBridgeIP = responseParts[6];
				_authBridgePORT = responseParts[7];
				if (responseParts.length >= 9)
				    _authBridgeLastMessage = responseParts[8];
			    }
			    catch (Exception e) {
				e.printStackTrace();
			    }
			cbAuthBridge.setText("<html>Authentication Bridge"
					+ ((_authBridge && _authBridgeDID != null) ? " [ did: " + _authBridgeDID + " / " + _authBridgeLastMessage + " ]" : ""));
			cbAuthBridge.setSelected(_authBridge);
		    }
		    else {
			_isStarted = false;
			_lStatus.setText("<html>Service uninstalled");
		    }
		}
		catch (Exception e) {
		    _isStarted = false;
		    _lStatus.setText("<html>Service uninstalled");
		}
		desinstall.setEnabled(_isStarted);
		install.setEnabled(!_isStarted);
		validator.setVisible(false);
		cbDebug.setVisible(_isStarted);
		cbDebug.setSelected(_debug);
		cbAuthBridge.setVisible(_isStarted);
		cbAuthBridge.setSelected(_authBridge);
	    }
	}).start();
    }

    /**
     * The batch file here carries its own cmd.exe prefix and is passed to exec directly; it runs
     * prunsrv with //TS// for this service.
     */
    public void testService() throws Exception
    {
	checkFileRsourcePRunSrv();

	String prunsrvFile = System.getProperty("user.dir") + "\\prunsrv.exe";

	String ret = "cmd.exe /C \"" + prunsrvFile + "\""
			+ " //TS//" + SERVICENAME + "\r\n";

	writeStringToFile(ret, SERVICENAME + "Service_test.bat");
	Runtime.getRuntime().exec(SERVICENAME + "Service_test.bat");
	_lStatus.setText("<html>Service testing<br>&nbsp;<br>&nbsp;<br>&nbsp;");
    }

    /**
     * Opens the Windows Services console through a one-line batch file and names the service by
     * the underscore-prefixed display name set at install.
     */
    public void visualize() throws Exception
    {
	String ret = "services.msc\r\n";
	writeStringToFile(ret, SERVICENAME + "Service_visualize.bat");
	Runtime.getRuntime().exec(SERVICENAME + "Service_visualize.bat");

	if (validator.isVisible())
	    _lStatus.setText("<html>Launching Service Management tool,<br>Service Name: _" + SERVICENAME + "<br>&nbsp;<br>&nbsp;");
	else
	    _lStatus.setText("<html>Launching Service Management tool,<br>Service Name: _" + SERVICENAME + "<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;");
    }

    public String setAuthBridgeDisabled() throws Exception
    {
	return sendMessageToAuthBridge("authbridge disabled");
    }

    public String setDebug(boolean isDebug) throws Exception
    {
	return sendMessageToAuthBridge("debug " + isDebug);
    }

    /**
     * Uses the default 3000 ms reply timeout.
     */
    public String sendMessageToAuthBridge(String data) throws Exception
    {
	return sendMessageToAuthBridge(data, 3000);
    }

    /**
     * Each call opens a new socket on a free local port and closes it once the reply arrives or
     * the timeout passes. On timeout the exception propagates to the caller, and the callers treat
     * it as a service that is not running.
     */
    public String sendMessageToAuthBridge(String data, int timeout) throws Exception
    {
	byte[] sendData = data.getBytes();
	// The target is the host's own address from getLocalHost, with the text encoded in the
	// platform default charset.
	DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getLocalHost(), AuthBridge._LocalSIPPortServer);
	DatagramSocket clientSocket = new DatagramSocket();
	clientSocket.setSoTimeout(timeout);
	clientSocket.send(sendPacket);
	// A reply longer than 1024 bytes is cut to the buffer size.
	byte[] receiveData = new byte[1024];
	DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

	try {
	    clientSocket.receive(receivePacket); // Waiting for the local service to respond, throws on timeout
	} finally {
	    clientSocket.close();
	}

	String response = new String(receivePacket.getData(), 0, receivePacket.getLength());

	// only the first word: the rest of the reply can hold the SIP credentials
	System.out.println("FROM SERVER:" + response.split(" ", 2)[0]);
	return response;
    }

    /**
     * Creates or overwrites the file, relative to the working directory.
     */
    public void writeStringToFile(String data, String file) throws IOException
    {
	FileWriter fstream = new FileWriter(file);
	BufferedWriter out = new BufferedWriter(fstream);
	out.write(data);
	out.close();
    }

    /**
     * Picks the primary or secondary SIP label and probes only when the label shows the start, OK
     * or failed text; otherwise it returns false without probing. On success the label shows OK
     * and is greyed out. On failure the status gives a firewall hint naming the host and port
     * 5066.
     */
    public boolean GUICheckSIP(boolean primary)
    {
	JLabel lsipCheck;
	lsipCheck = primary ? sipCheck : sipCheck2;

	if (lsipCheck.getText().equals(sipStart) || lsipCheck.getText().equals(sipOK) || lsipCheck.getText().equals(sipFailed)) {
	    lsipCheck.setText(sipProg);
	    try {
		Thread.sleep(500);
	    } catch (Exception e) {
	    }
	    try {
		sendCheckSIP(primary);
		lsipCheck.setText(sipOK);
		lsipCheck.setEnabled(false);
		return true;
	    }
	    catch (Exception e) {
		String ipAddr = "can not resolv DNS";
		try {
		    // The host is resolved only to show its address in the hint; if that lookup fails, the
		    // "can not resolv DNS" text is shown instead.
		    ipAddr = InetAddress.getByName(primary ? "sbc1.sipvendor.example" : "sbc2.sipvendor.example").getHostAddress();
		} catch (Exception e2) {
		    e.printStackTrace();
		}
		_lStatus.setText("<html>Check your firewall; To get SIP working<br>the AuthBridge requires communication to the SBC,<br>be sure to use Consistent NAT, destination:<br>\u00a0\u00a0\u00a0\u00a0\u00a0<b>UDP host:"
						+ (primary ? "sbc1.sipvendor.example" : "sbc2.sipvendor.example") + "(" + ipAddr + ")" + " port:5066");
		lsipCheck.setText(sipFailed);
		e.printStackTrace();
		return false;
	    }

	}
	return false;
    }

    /**
     * The RTP counterpart of GUICheckSIP: the same label states, with a direct UDP echo test, and
     * a failure hint that names the port range 10000-20000.
     */
    public boolean GUICheckRTP(boolean primary)
    {
	JLabel lrtpCheck;

	lrtpCheck = primary ? rtpCheck : rtpCheck2;

	if (lrtpCheck.getText().equals(rtpStart) || lrtpCheck.getText().equals(rtpOK) || lrtpCheck.getText().equals(rtpFailed)) {
	    lrtpCheck.setText(rtpProg);
	    try {
		Thread.sleep(500);
	    } catch (Exception e) {
	    }
	    try {
		sendCheckRTP(primary);
		lrtpCheck.setText(rtpOK);
		lrtpCheck.setEnabled(false);
		return true;
	    }
	    catch (Exception e) {
		String ipAddr = "can not resolv DNS";
		try {
		    ipAddr = InetAddress.getByName(primary ? "sbc1.sipvendor.example" : "sbc2.sipvendor.example").getHostAddress();
		} catch (Exception e2) {
		    e.printStackTrace();
		}
		_lStatus.setText("<html>Check your firewall; To get RTP working<br>"
						+ "the AuthBridge requires communication to the SBC,<br>"
						+ "be sure to use Consistent NAT, destination:<br>"
						+ "\u00a0\u00a0\u00a0\u00a0\u00a0<b>UDP host:\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0" + (primary ? "sbc1.sipvendor.example" : "sbc2.sipvendor.example") + "(" + ipAddr + ")<br>"
						+ "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0port-Range:\u00a010000-20000");
		lrtpCheck.setText(rtpFailed);
		e.printStackTrace();
		return false;
	    }
	}
	return false;
    }

    /**
     * Asks the service to check the key for host 1 or 2, waiting up to 6000 ms, and throws unless
     * the reply starts with "OK".
     */
    public void sendCheckKEY(boolean primary) throws Exception
    {
	String response = sendMessageToAuthBridge("keycheck" + (primary ? "1" : "2"), 6000);

	if (!response.startsWith("OK"))
	    throw new Exception("Wrong response");
    }

    DatagramSocket					clientSocketSIP		= null;

    /**
     * Filler appended after the "CHECK IT" marker in the RTP probe; the echo check looks only at
     * that marker prefix.
     */
    private static final String		dummyData			= "OoOOOOooOOoOooOoOOooOooOOoOoOOOOooOOoOooOoOOooOooOOoOoOOOOooOOoOooOoOOooOooOOoOoOOOOooOOoOooOoOOooOooOOoOoOOOOooOOoOooOoOOooOooOOoOoOOOOooOOoOooOoOOoOOOOooOOoOooOoOooOo";

    /**
     * The service runs the SIP test itself. This call waits 6000 ms instead of the default 3000 ms
     * and throws unless the reply starts with "OK".
     */
    public void sendCheckSIP(boolean primary) throws Exception
    {
	String response = sendMessageToAuthBridge("sipcheck" + (primary ? "1" : "2"), 6000);

	if (response.startsWith("OK"))
	    return;

	throw new Exception("Wrong response");
    }

    /**
     * Unlike the SIP check, this probe goes straight from this process to the remote host on UDP
     * port 20000, and it expects the packet to be echoed within 1 second.
     */
    public void sendCheckRTP(boolean primary) throws Exception
    {
	byte[] sendData = ("CHECK IT" + dummyData).getBytes();

	DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(primary ? "sbc1.sipvendor.example" : "sbc2.sipvendor.example"), 20000);

	DatagramSocket clientSocket = null;
	int _actualRtpExternPort = 6000; // try to start at 6000 and increment if failed

	// Binds the first free even local port from 6000 up; for example, with 6000 and 6002 taken the
	// socket binds 6004, and the counter is left at 6006, which is not used again.
	while (clientSocket == null) {
	    try {clientSocket = new DatagramSocket(_actualRtpExternPort); } catch (Exception e) { }
	    _actualRtpExternPort += 2;
	}

	clientSocket.setSoTimeout(1000);
	clientSocket.send(sendPacket);

	byte[] receiveData = new byte[1024];
	DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

	try {
	    clientSocket.receive(receivePacket); // Waiting for the distant server to echo the packet, throws on timeout
	} finally {
	    clientSocket.close();
	}

	String response = new String(receivePacket.getData(), 0, receivePacket.getLength());

	System.out.println("FROM SERVER:" + response);
	// Only the echoed marker is checked, so a truncated echo still passes as long as it starts
	// with "CHECK IT".
	if (!response.startsWith("CHECK IT"))
	    throw new Exception("Wrong response");
    }

    /**
     * Prints the architecture details also used to pick the prunsrv build, then creates and shows
     * the window; the constructor has already started the first service query.
     */
    public static void main(String[] args)
    {
	{
	    System.out.println("os.arch: " + System.getProperty("os.arch"));
	    System.out.println("PROCESSOR_IDENTIFIER: " + System.getenv("PROCESSOR_IDENTIFIER"));
	    System.out.println("PROCESSOR_ARCHITECTURE: " + System.getenv("PROCESSOR_ARCHITECTURE"));
	    System.out.println("PROCESSOR_ARCHITEW6432: " + System.getenv("PROCESSOR_ARCHITEW6432"));
	    System.out.println("NUMBER_OF_PROCESSORS: " + System.getenv("NUMBER_OF_PROCESSORS"));

	    AuthBridgeInstallService authBridgeInstallService = new AuthBridgeInstallService();
	    authBridgeInstallService.setVisible(true);

	}
    }
}
