/*
 * Installs, starts, uninstalls and checks a Windows service through batch files that drive
 * prunsrv. It talks to the running service with short UDP text commands sent to the local SIP
 * port: "debug check", "debug true/false", "authbridge …", "keycheckN" and "sipcheckN". A one-shot
 * Timer, armed when the window gains focus, runs one status check per arming; the flags
 * checkInstalled, checkDeinstalled and dontCheckNext pick which check it runs. Each reply handler
 * rewrites the shared state fields (_isStarted, _debug, _authBridge, hosts, bridge settings),
 * which then set which buttons, checkboxes and the validator grid are enabled or visible.
 * Validation runs the KEY, SIP and RTP probes in that order for each SBC and stops at the first
 * failure.
 */
package net.cysadex.sbc;

import java.awt.BorderLayout;
import java.awt.Color;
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
import java.io.FileInputStream;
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
import java.util.Properties;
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
import javax.swing.SwingUtilities;

/**
 * Main window of the installer; every network call and most status updates run on worker threads
 * that it creates, while the install, uninstall and visualize buttons run their work directly in
 * their listeners.
 */
public class CryptAgentInstallService extends JFrame{

	private static final long	serialVersionUID	= 1L;

	/**
	 * Passed to prunsrv as the service name and log prefix; the display name gets a leading
	 * underscore, which is why visualize() tells the user to look for "_SIPCryptAgent".
	 */
	private static final String	SERVICENAME			= "SIPCryptAgent";

	JButton	install		=new JButton("Install/Run Service");
	JButton	desinstall	=new JButton("Uninstall");
	JButton	visualize	=new JButton("Visualize Services");

	JButton primaryS	=new JButton("Primary Check");
	JButton secondaryS	=new JButton("Secondary Check");

	/**
	 * Row label texts in four states (start, in progress, failed, OK); the GUICheck methods
	 * compare a label against these same fields, so editing a value, padding included, keeps the
	 * comparisons consistent.
	 */
	String keyStart		="\u00a0\u00a0\u00a0KEY \u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0";
	String sipStart		="SIP \u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0";
	String rtpStart 	="RTP \u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0";

	/**
	 * While a check runs, its label holds one of these texts, which matches none of the start, OK
	 * or failed texts; a second check on the same label is refused until the first one finishes.
	 */
	String keyProg		="\u00a0\u00a0\u00a0KEY ...\u00a0\u00a0\u00a0 \u00a0\u00a0\u00a0";
	String sipProg		="SIP ...\u00a0\u00a0\u00a0 \u00a0\u00a0\u00a0";
	String rtpProg 		="RTP ...\u00a0\u00a0\u00a0 \u00a0\u00a0\u00a0";

	String keyFailed	="\u00a0\u00a0\u00a0KEY failed \u00a0\u00a0\u00a0";
	String sipFailed	="SIP failed \u00a0\u00a0\u00a0";
	String rtpFailed 	="RTP failed \u00a0\u00a0\u00a0";

	String keyOK		="\u00a0\u00a0\u00a0KEY [OK]\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0";
	String sipOK		="SIP [OK]\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0";
	String rtpOK 		="RTP [OK]\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0";

	/**
	 * Primary SBC row of the validator grid; GUICheck*(true) updates these labels.
	 */
	JLabel keyCheck = new JLabel(keyStart);
	JLabel sipCheck = new JLabel(sipStart);
	JLabel rtpCheck = new JLabel(rtpStart);

	/**
	 * Secondary SBC row; GUICheck*(false) updates these labels.
	 */
	JLabel keyCheck2 = new JLabel(keyStart);
	JLabel sipCheck2 = new JLabel(sipStart);
	JLabel rtpCheck2 = new JLabel(rtpStart);

	/**
	 * Built with a Windows backslash; passed to prunsrv as LogPath and as the folder for
	 * stdout.txt and stderr.txt, and shown in the debug checkbox text.
	 */
	String _logsPath = System.getProperty("user.dir")+"\\logs";
	
	JCheckBox cbDebug			=new JCheckBox("<html>Debug mode&nbsp;[ logs in "+_logsPath+"\\&nbsp;&nbsp;]");
	JCheckBox cbAuthBridge		=new JCheckBox("<html>Authentication Bridge");
	
	JLabel _lStatus=new JLabel("<html>Status infos...");
	JPanel validator=new JPanel();

	/**
	 * True when the last reply from the service parsed as running; every reply handler sets it,
	 * and it drives install/uninstall enabling and the visibility of the validator and both
	 * checkboxes.
	 */
	public boolean _isStarted=false;
	boolean _debug=false;
	boolean _authBridge=false;
	/**
	 * Bridge settings filled either from the dialog's Enable button or from reply fields 5 to 9;
	 * they stay null until one of these happens.
	 */
	String  _authBridgeDID = null;
	String  _authBridgeAuth = null; 
	String  _authBridgePW = null;
	String  _authBridgeIP = null;
	String  _authBridgePORT = null;
	String  _authBridgeLastMessage	= "";
	/**
	 * Filled from CryptAgent.conf; the only key read here is bindLocalIP, used both as the UDP
	 * target and as the address shown to the user.
	 */
	Properties _config=new Properties();

	public CryptAgentInstallService() {
		try
		{
			// A missing or unreadable file is printed and ignored, which leaves _config empty so
			// both address lookups fall back to the local host address.
			FileInputStream fis = new FileInputStream(System.getProperty("user.dir")+"/"+"CryptAgent.conf");
			_config.load(fis);
			fis.close();
		}catch (Exception e)
		{
			System.out.println("Restore Param failed [ "+System.getProperty("user.dir")+"/"+"CryptAgent.conf"+" ]");
			e.printStackTrace();
		}
		
		setIconImage(new ImageIcon(this.getClass().getClassLoader().getResource("ic_cloudli_logo.png")).getImage());

		_lStatus.setFont(new Font("Dialog", Font.PLAIN, 14));
		cbDebug.setFont(new Font("Dialog", Font.PLAIN, 14));
		cbAuthBridge.setFont(new Font("Dialog", Font.PLAIN, 14));

		
		this.setTitle("Examplecorp CryptAgent "+CryptAgent.VERSION+" - Windows Service installation");
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

		validator.setLayout(new SpringLayout());
		JPanel pButton=new JPanel();
		pButton.setLayout(new BoxLayout(pButton, BoxLayout.X_AXIS));
		install.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event)
			{
				try{
					// Set before installing so that checkStarted(), once the service answers,
					// schedules the full primary and secondary validation run; checkStarted clears
					// it after one use.
					checkNextValidator=true;
					installService();
				}catch(Exception e)
				{
					// Extra empty lines pad the status label; the message tells the user to
					// extract the jar because installService() throws when CryptAgentService.jar
					// is not in the working directory.
					_lStatus.setText("<html>"+e.getMessage()+"<br>Be sure to <b>extract the jar file</b> from the zip before to run it!"+
									 "<br>&nbsp;"+"<br>&nbsp;"+"<br>&nbsp;"+"<br>&nbsp;"+"<br>&nbsp;"+"<br>&nbsp;"+"<br>&nbsp;"+"<br>&nbsp;");
					e.printStackTrace();
				}
			}
		});
		// Stays disabled until a reply shows the service is running.
		desinstall.setEnabled(false);
		desinstall.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event)
			{
				try{
					desinstallService();
				}catch(Exception e)
				{
					_lStatus.setText(e.getMessage());
					e.printStackTrace();
				}
			}
		});
		// Reply handlers call cbDebug.setSelected(_debug), which fires this listener again; the
		// early returns when the new state already equals _debug stop that from sending another
		// command.
		cbDebug.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent evt) {
				if (evt.getStateChange() == ItemEvent.SELECTED) {
					if (_debug)
						return;
					_lStatus.setText("<html>Enabling debug mode in the SIPCryptAgent Service...<br>&nbsp;<br>&nbsp;<br>&nbsp;");
				}
				else{
					if (!_debug)
						return;
					_lStatus.setText("<html>Disabling debug mode in the SIPCryptAgent Service...<br>&nbsp;<br>&nbsp;<br>&nbsp;");
				}

				// Cancels any pending status check so it cannot overlap this command; nothing here
				// re-arms the timer, so the next check comes with the next window focus gain.
				stopTimerCheck();

				new Thread(new Runnable() {
					public void run() {
						try{

							Thread.sleep(800);

							// setDebug sends "debug true" or "debug false"; a reply starting with
							// "true" or "false" is read as the new debug state, and any other
							// reply or an exception marks the service as not running.
							String modifiedSentence = setDebug(cbDebug.isSelected());

							if (modifiedSentence.startsWith("true")||modifiedSentence.startsWith("false"))
							{
								_isStarted=true;
								_debug=modifiedSentence.startsWith("true");
								if (_debug)
									_lStatus.setText("<html>Debug mode enabled<br>&nbsp;<br>&nbsp;<br>&nbsp;");
								else
									_lStatus.setText("<html>Debug mode disabled<br>&nbsp;<br>&nbsp;<br>&nbsp;");
							}
							else
							{
								_isStarted=false;
								_lStatus.setText("<html>Updating debug mode in CryptAgent Service: failed...<br>&nbsp;<br>&nbsp;<br>&nbsp;");
							}

						}catch(Exception e)
						{
							_isStarted=false;
							_lStatus.setText("<html>Updating debug mode in CryptAgent Service: failed...<br>&nbsp;<br>&nbsp;<br>&nbsp;");
						}
						// Same control refresh as the other reply handlers: uninstall only while
						// running, install only while stopped, validator and checkboxes shown only
						// while running.
						desinstall.setEnabled(_isStarted);
						install.setEnabled(!_isStarted);
						validator.setVisible(_isStarted);
						cbDebug.setVisible(_isStarted);
						cbDebug.setSelected(_debug);
						
						cbAuthBridge.setVisible(_isStarted);
						cbAuthBridge.setSelected(_authBridge);
						
						// Layout refresh is queued on the event thread after the visibility
						// changes above.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
									repaint();
									invalidate();
									validate();
							}
						});
						
					}
				}).start();

			}
		});

		// Clicking the checkbox only opens the dialog; popupAuthBridgeConfig resets the tick to
		// _authBridge, so the state changes only when the Enable or Disable reply comes back "ok".
		cbAuthBridge.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				popupAuthBridgeConfig();
			}
		});


		// Swing still calls mouse listeners on a disabled button, so the isEnabled test here is
		// what blocks a second run while one is in progress.
		primaryS.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent event) {
				if (!primaryS.isEnabled())
					return;

				new Thread(new Runnable() {
					public void run() {
				
						try{
		
							// Stops the status timer, locks all controls and resets the row labels
							// to their start texts, which GUICheck* needs before it accepts a run;
							// the finally block unlocks the controls on every exit path.
							stopTimerCheck();
		
							primaryS.setEnabled(false);
							secondaryS.setEnabled(false);
							cbDebug.setEnabled(false);
							cbAuthBridge.setEnabled(false);

							keyCheck.setText(keyStart);
							sipCheck.setText(sipStart);
							rtpCheck.setText(rtpStart);
						
							_lStatus.setText("<html>Validating communication to get the Encryption Key ..." +
									"<br>Configure Outbound Proxy to "+getLocalHostIPAddr()+":"+ CryptAgent._LocalSIPPortServer+
									"<br>Keep the file CryptAgentService.jar in his location,"+
									"<br>...");
		
							// Each stage returns on failure; the GUICheck method has already
							// written the reason to _lStatus, and the finally block still
							// re-enables the controls.
							if (!GUICheckKEY(true))
								return;
							// A 2 s pause between stages keeps each stage's status text on screen
							// before the next one replaces it.
							try {Thread.sleep(2000);} catch (Exception e) {}
		
		
							_lStatus.setText("<html>Validating SIP communication..." +
									"<br>Configure Outbound Proxy to "+getLocalHostIPAddr()+":"+ CryptAgent._LocalSIPPortServer+
									"<br>Keep the file CryptAgentService.jar in his location,"+
									"<br>...");
		
		
							if (!GUICheckSIP(true))
								return;
							try {Thread.sleep(2000);} catch (Exception e) {}
		
		
							_lStatus.setText("<html>Validating RTP communication..." +
									"<br>Configure Outbound Proxy to "+getLocalHostIPAddr()+":"+ CryptAgent._LocalSIPPortServer+
									"<br>Keep the file CryptAgentService.jar in his location,"+
									"<br>...");
		
		
							if (!GUICheckRTP(true))
								return;
		
							// _primaryIP is known here only if the key or SIP reply carried
							// exactly three tokens; otherwise it still shows "??".
							_lStatus.setText("<html>" +
									"Communication to the secure primary SBC("+_primaryHost+"/"+_primaryIP+"): Validated"+
									"<br>Configure Outbound Proxy to "+getLocalHostIPAddr()+":"+ CryptAgent._LocalSIPPortServer+
									"<br>Keep the file CryptAgentService.jar in his location,"+
									"<br>The service is running in background, <b>You can now close this window."
									);
		
						}catch(Exception e)
						{
		
							e.printStackTrace();
		
						}finally{
		
							primaryS.setEnabled(true);
							secondaryS.setEnabled(true);
							cbDebug.setEnabled(true);
							cbAuthBridge.setEnabled(true);
		
						}					
					}
				}).start();

			}
		});

		// Same sequence as the primary button, but on the second label row and with primary=false,
		// so the probes target the secondary SBC.
		secondaryS.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent event) {
				if (!secondaryS.isEnabled())
					return;

				new Thread(new Runnable() {
					public void run() {
			
						try{

							stopTimerCheck();

							primaryS.setEnabled(false);
							secondaryS.setEnabled(false);
							cbDebug.setEnabled(false);
							cbAuthBridge.setEnabled(false);


							keyCheck2.setText(keyStart);
							sipCheck2.setText(sipStart);
							rtpCheck2.setText(rtpStart);
							
							_lStatus.setText("<html>Validating communication to get the Encryption Key ..." +
									"<br>Configure Outbound Proxy to "+getLocalHostIPAddr()+":"+ CryptAgent._LocalSIPPortServer+
									"<br>Keep the file CryptAgentService.jar in his location,"+
									"<br>...");

							if (!GUICheckKEY(false))
								return;
							try {Thread.sleep(2000);} catch (Exception e) {}


							_lStatus.setText("<html>Validating SIP communication..." +
									"<br>Configure Outbound Proxy to "+getLocalHostIPAddr()+":"+ CryptAgent._LocalSIPPortServer+
									"<br>Keep the file CryptAgentService.jar in his location,"+
									"<br>...");


							if (!GUICheckSIP(false))
								return;
							try {Thread.sleep(2000);} catch (Exception e) {}


							_lStatus.setText("<html>Validating RTP communication..." +
									"<br>Configure Outbound Proxy to "+getLocalHostIPAddr()+":"+ CryptAgent._LocalSIPPortServer+
									"<br>Keep the file CryptAgentService.jar in his location,"+
									"<br>...");


							if (!GUICheckRTP(false))
								return;


							_lStatus.setText("<html>" +
									"Communication to the secure secondary SBC("+_secondaryHost+"/"+_secondaryIP+"): Validated"+
									"<br>Configure Outbound Proxy to "+getLocalHostIPAddr()+":"+ CryptAgent._LocalSIPPortServer+
									"<br>Keep the file CryptAgentService.jar in his location,"+
									"<br>The service is running in background, <b>You can now close this window."
									);

						}catch(Exception e)
						{

							e.printStackTrace();

						}finally{

							primaryS.setEnabled(true);
							secondaryS.setEnabled(true);
							cbDebug.setEnabled(true);
							cbAuthBridge.setEnabled(true);

						}					
					}
				}).start();


			}
		});

		// Two rows of four cells, each a check button followed by its KEY, SIP and RTP labels;
		// makeCompactGrid gets 2 rows, 4 columns, a 3 px origin and 3 px padding.
		validator.add(primaryS);	validator.add(keyCheck);	validator.add(sipCheck); validator.add(rtpCheck);
		validator.add(secondaryS);	validator.add(keyCheck2);	validator.add(sipCheck2); validator.add(rtpCheck2);

		SpringUtilities.makeCompactGrid(validator, 2, 4, 3, 3, 3, 3);
		// Hidden until a status reply shows the service running.
		validator.setVisible(false);

		visualize.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event)
			{
				try{
					visualize();
				}catch(Exception e)
				{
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
		JPanel pCheckDebug=new JPanel();
		pCheckDebug.setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 0));
		pCheckDebug.setLayout(new BoxLayout(pCheckDebug, BoxLayout.X_AXIS));
		pCheckDebug.add(cbDebug);
		getContentPane().add(pCheckDebug);

		cbAuthBridge.setVisible(false);
		JPanel pCheckAuthBridge=new JPanel();
		pCheckAuthBridge.setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 0));
		pCheckAuthBridge.setLayout(new BoxLayout(pCheckAuthBridge, BoxLayout.X_AXIS));
		pCheckAuthBridge.add(cbAuthBridge);
		getContentPane().add(pCheckAuthBridge);

		JPanel pStatus=new JPanel();
		pStatus.setBorder(BorderFactory.createEmptyBorder(3, 10, 15, 0));
		pStatus.setLayout(new BoxLayout(pStatus, BoxLayout.X_AXIS));
		pStatus.add(_lStatus);

		getContentPane().add(pStatus);

		getContentPane().add(validator);


		ImageIcon _logoIcon2=new ImageIcon(this.getClass().getClassLoader().getResource("logo.png"));
		JLabel logoLabel = new JLabel(
				"<html><br><u><font face=Calibri size=4 color=#00CAFD>www.examplecorp.example</font></u>"+
				"<br><b><font face=Calibri size=4 color=#00CAFD>T:</font></b>"+
	    			    			"<font face=Calibri size=3><xmp> 1-800-555-0199</xmp>"+
				"<html>"
				,_logoIcon2, JLabel.LEFT);

		logoLabel.addMouseListener(new MouseAdapter() {

			public void mousePressed(MouseEvent e) {

				try {
					// Clicking the logo opens the site in the default browser; failures are only
					// printed.
					Desktop.getDesktop().browse(new URI("http://www.examplecorp.example"));
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (URISyntaxException e1) {
					e1.printStackTrace();
				}
			}
		});


		JPanel logoBorder2=new JPanel();
		logoBorder2.setLayout( new FlowLayout( FlowLayout.RIGHT ));
		logoBorder2.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		logoBorder2.setAlignmentY(1F);
		logoBorder2.add(new JPanel());
		logoBorder2.add(logoLabel);

		getContentPane().add(logoBorder2);

		// Window of 700 x 375, centred on the screen and then moved 40 px up.
		int width=700, height=375;
		setSize(width, height);

		Dimension dimScreen=Toolkit.getDefaultToolkit().getScreenSize();
		int xPos=(dimScreen.width-width)/2;
		int yPos=(dimScreen.height-height)/2;

		// shift up to center relative to the taskbar (40)
		yPos-=40;

		setBounds(xPos, yPos, width, height);

		// Closing the window exits this program only; the installed service runs under prunsrv and
		// is not stopped here.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);



		// A check runs right away below, so the flag makes the first timer run after a focus gain
		// skip its check and just clear the flag.
		dontCheckNext=true;
		// The status check is one-shot: each focus gain schedules a single check and each focus
		// loss cancels it, so status updates only on refocus or when bridge changes re-arm the
		// timer.
		addWindowFocusListener(new WindowFocusListener() {
			public void windowLostFocus(WindowEvent e) {
				stopTimerCheck();
			}

			public void windowGainedFocus(WindowEvent e) {
				startTimerCheck();
			}
		});
		checkIfAvailable();
	}

	/**
	 * Dialog fields are kept as members, so their text and listeners persist between openings of
	 * the dialog.
	 */
	JTextArea _txAuthBridgeDID= new JTextArea();
	JTextArea _txAuthBridgeAuth= new JTextArea();
	JTextArea _txAuthBridgePW= new JTextArea();
	JTextArea _txAuthBridgeIP= new JTextArea();
	JTextArea _txAuthBridgePORT= new JTextArea();
	
	JDialog _authBridgeDialog	=	null;

	/**
	 * Builds the bridge settings dialog each time it is called; the dialog is modal, so setVisible
	 * at the end blocks until Enable, Disable or the close button disposes it.
	 */
	private void popupAuthBridgeConfig()
	{
		// Undoes the tick that the click just toggled; only a successful service reply changes
		// _authBridge and the tick.
		cbAuthBridge.setSelected(_authBridge);

		System.out.println("popupAuthBridgeConfig");

		_authBridgeDialog = new JDialog();
		_authBridgeDialog.setTitle("Authentication bridge Setup");
		_authBridgeDialog.setIconImage(new ImageIcon(this.getClass().getClassLoader().getResource("ic_cloudli_logo.png")).getImage());

		// Tab and Enter move focus around the cycle User ID, Auth ID, Password, IP, Port and back;
		// consume() keeps the text area from inserting a tab or newline.
		_txAuthBridgeDID.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int key = e.getKeyCode();
				switch (key) {
				case KeyEvent.VK_TAB:
				case KeyEvent.VK_ENTER:
					_txAuthBridgeAuth.requestFocus();
					e.consume();
					break;
				}
			}
		});

		// On leaving User ID, an empty Authentication ID is filled with the same value; for
		// example User ID "1001" with Auth ID empty gives Auth ID "1001".
		_txAuthBridgeDID.addFocusListener(new FocusListener(){
		    public void focusLost(FocusEvent e){
		        if (!_txAuthBridgeDID.getText().equals("") && (_txAuthBridgeAuth.getText().equals("")))
		        	_txAuthBridgeAuth.setText(_txAuthBridgeDID.getText());
		    }
		    public void focusGained(FocusEvent e){}
		});

		_txAuthBridgeAuth.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int key = e.getKeyCode();
				switch (key) {
				case KeyEvent.VK_TAB:
				case KeyEvent.VK_ENTER:
					_txAuthBridgePW.requestFocus();
					e.consume();
					break;
				}
			}
		});

		_txAuthBridgePW.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int key = e.getKeyCode();
				switch (key) {
				case KeyEvent.VK_TAB:
				case KeyEvent.VK_ENTER:
					_txAuthBridgeIP.requestFocus();
					e.consume();
					break;
				}
			}
		});

		_txAuthBridgeIP.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int key = e.getKeyCode();
				switch (key) {
				case KeyEvent.VK_TAB:
				case KeyEvent.VK_ENTER:
					_txAuthBridgePORT.requestFocus();
					e.consume();
					break;
				}
			}
		});
		
		_txAuthBridgePORT.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int key = e.getKeyCode();
				switch (key) {
				case KeyEvent.VK_TAB:
				case KeyEvent.VK_ENTER:
					_txAuthBridgeDID.requestFocus();
					e.consume();
					break;
				}
			}
		});

		_txAuthBridgeDID.setFont(new Font("Arial", Font.PLAIN, 18));
		_txAuthBridgeAuth.setFont(new Font("Arial", Font.PLAIN, 18));
		_txAuthBridgePW.setFont(new Font("Arial", Font.PLAIN, 18));
		_txAuthBridgeIP.setFont(new Font("Arial", Font.PLAIN, 18));
		_txAuthBridgePORT.setFont(new Font("Arial", Font.PLAIN, 18));

		_txAuthBridgeDID.setText(_authBridgeDID);
		_txAuthBridgeAuth.setText(_authBridgeAuth);
		_txAuthBridgePW.setText(_authBridgePW);

		if (_authBridgeIP==null || _authBridgeIP.equals("")) _authBridgeIP="127.0.0.1";
		if (_authBridgePORT==null || _authBridgePORT.equals("")) _authBridgePORT="5060";
		_txAuthBridgeIP.setText(_authBridgeIP);
		_txAuthBridgePORT.setText(_authBridgePORT);



		JPanel dialogMain = new JPanel();
		dialogMain.setLayout(new GridLayout(0,2, 5,5));
		dialogMain.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		_authBridgeDialog.getContentPane().setLayout(new BoxLayout(_authBridgeDialog.getContentPane(), BoxLayout.Y_AXIS));		


		JPanel title = new JPanel();
		JLabel warning = new JLabel("<html><h3>Warning!</h3><center>The Authentication bridge enables<br> " +
				"any SIP client to use the bridge without authentication.<br>" +
				"Configure your firewall to allow only SIP Client IP to the port 5566.<br>");
		warning.setFont(new Font("Arial", Font.PLAIN, 14));
		title.add(warning);
		_authBridgeDialog.add(title);
		title.setBorder(BorderFactory.createLineBorder(Color.RED, 1));

		JLabel titleTx2 = new JLabel("<html>Enter the SIP Parameters provided<br>in the Examplecorp account portal:");
		titleTx2.setFont(new Font("Arial", Font.PLAIN, 16));
		titleTx2.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		titleTx2.setBackground(Color.WHITE);
		titleTx2.setOpaque(true);


		JPanel title2 = new JPanel();
		title2.setLayout(new GridLayout(0,1));
		title2.setMaximumSize(new Dimension(500,50));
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
		JLabel notetxt = new JLabel("<html>**SIP Client IP/Port will be automatically updated if<br>&nbsp;&nbsp;&nbsp;the CryptAgent receives a REGISTER from it");
		notetxt.setFont(new Font("Arial", Font.PLAIN, 14));
		title3.add(notetxt);
		titleMain.add(title3);


		JButton enable = new JButton("Enable");
		// User ID, Auth ID and Password are required: an empty one returns silently and leaves the
		// dialog open, and values read before that return are already stored; for example User ID
		// filled and Auth ID empty updates only _authBridgeDID.
		enable.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				if (_txAuthBridgeDID.getText().equals("")) return;
				_authBridgeDID=_txAuthBridgeDID.getText();

				if (_txAuthBridgeAuth.getText().equals("")) return;
				_authBridgeAuth=_txAuthBridgeAuth.getText();

				if (_txAuthBridgePW.getText().equals("")) return;
				_authBridgePW=_txAuthBridgePW.getText();

				// IP and port are optional; blanks get the same defaults used when the dialog
				// opens.
				if (_txAuthBridgeIP.getText().equals("")) _authBridgeIP="127.0.0.1";
				else _authBridgeIP = _txAuthBridgeIP.getText();
				if (_txAuthBridgePORT.getText().equals("")) _authBridgePORT="5060";
				else _authBridgePORT = _txAuthBridgePORT.getText();

				enableAuthBridge();
			}
		});

		JButton disable = new JButton("Disable");
		disable.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				disableAuthBridge();
			}
		});

		JPanel dialogMain2 = new JPanel();
		dialogMain2.setLayout(new GridLayout(0,2, 5,5));
		dialogMain2.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		dialogMain2.add(disable);
		dialogMain2.add(enable);
		_authBridgeDialog.add(dialogMain2);


		int width=450, height=500;
		_authBridgeDialog.setSize(width, height);

		Dimension dimScreen=Toolkit.getDefaultToolkit().getScreenSize();
		int xPos=(dimScreen.width-width)/2;
		int yPos=(dimScreen.height-height)/2;

		// shift up to center relative to the taskbar (40)
		yPos-=40;
		
		// Modal and not resizable; the size of 450 x 500 is centred on the screen with the same 40
		// px upward shift as the main window.
		_authBridgeDialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		_authBridgeDialog.setModal(true);
		_authBridgeDialog.setResizable(false);
		_authBridgeDialog.setBounds(xPos, yPos, width, height);	
		_authBridgeDialog.setVisible(true);
	}
	
	/**
	 * Closes the dialog, then sends "authbridge disabled" on a worker thread; an "ok" reply clears
	 * the bridge flag and re-arms the status check.
	 */
	public void disableAuthBridge() {

		stopTimerCheck();

		if (_authBridgeDialog!=null)
		{
			_authBridgeDialog.dispose();
			_authBridgeDialog = null;
		}

		new Thread(new Runnable() {

			public void run() {
				
				try{
					
					Thread.sleep(800);

					String modifiedSentence = setAuthBridgeDisabled();

					if (modifiedSentence.startsWith("ok"))
					{
						_authBridge=false;
						_lStatus.setText("<html>Authentication bridge disabled<br>&nbsp;<br>&nbsp;<br>&nbsp;");
						cbAuthBridge.setText("<html>Authentication Bridge");
						// Stopping first matters because startTimerCheck schedules only when no
						// timer is pending; the pair always yields one fresh check after 4 s (10 s
						// while installInProgress is set).
						stopTimerCheck();
						startTimerCheck();
					}
					else
					{
						// Any reply other than "ok" marks the service as not running, which hides
						// the validator and checkboxes until a later check finds it.
						_isStarted=false;
						_lStatus.setText("<html>Updating Authentication bridge in CryptAgent Service: failed...<br>&nbsp;<br>&nbsp;<br>&nbsp;");
					}

				}catch(Exception e)
				{
					_isStarted=false;
					_lStatus.setText("<html>Updating Authentication bridge in CryptAgent Service: failed...<br>&nbsp;<br>&nbsp;<br>&nbsp;");
				}
				desinstall.setEnabled(_isStarted);
				install.setEnabled(!_isStarted);
				validator.setVisible(_isStarted);
				cbDebug.setVisible(_isStarted);
				cbDebug.setSelected(_debug);
				
				cbAuthBridge.setVisible(_isStarted);
				cbAuthBridge.setSelected(_authBridge);
				
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						repaint();
						invalidate();
						validate();
					}
				});
				
			}
		}).start();
	

	}

	
	/**
	 * Sends "authbridge" followed by DID, auth ID, password, IP and port joined with single
	 * spaces; an "ok" reply sets the bridge on and re-arms the status check.
	 */
	public void enableAuthBridge() {

		// Execution continues after this status text; the reply handler below later replaces the
		// text with its own result.
		if (_authBridgeDID==null	|| 
				_authBridgeAuth==null	|| 
				_authBridgePW==null		|| 
				_authBridgeIP==null		|| 
				_authBridgePORT==null) 
			_lStatus.setText("<html>Updating Authentication bridge in CryptAgent Service: failed...<br>" +
							"the setup of the Authentication Bridge is not complete<br>&nbsp;<br>&nbsp;");

		if (_authBridgeDialog!=null)
		{
			_authBridgeDialog.dispose();
			_authBridgeDialog = null;
		}

		stopTimerCheck();

		new Thread(new Runnable() {

			public void run() {
				try{
					Thread.sleep(800);

					String modifiedSentence = sendMessageToCryptAgent("authbridge "+_authBridgeDID+" "+_authBridgeAuth+" "+_authBridgePW+" "+_authBridgeIP+" "+_authBridgePORT);

					if (modifiedSentence.startsWith("ok"))
					{
						_authBridge=true;
						_lStatus.setText("<html>Authentication bridge enabled<br>&nbsp;<br>&nbsp;<br>&nbsp;");
						// The label adds the DID and the last message; for example DID "1001" and
						// last message "x" give "Authentication Bridge [ did: 1001 / x ]".
						cbAuthBridge.setText("<html>Authentication Bridge" + (_authBridge&&_authBridgeDID!=null?" [ did: "+_authBridgeDID+" / "+_authBridgeLastMessage+" ]":""));
							stopTimerCheck();
							startTimerCheck();
					}
					else
					{
						_authBridge=false;
						_isStarted=false;
						_lStatus.setText("<html>Updating Authentication bridge in CryptAgent Service: failed...<br>&nbsp;<br>&nbsp;<br>&nbsp;");
					}

				}catch(Exception e)
				{
					_authBridge=false;
					_isStarted=false;
					_lStatus.setText("<html>Updating Authentication bridge in CryptAgent Service: failed...<br>&nbsp;<br>&nbsp;<br>&nbsp;");
				}
				desinstall.setEnabled(_isStarted);
				install.setEnabled(!_isStarted);
				validator.setVisible(_isStarted);
				cbDebug.setVisible(_isStarted);
				cbDebug.setSelected(_debug);
				
				cbAuthBridge.setVisible(_isStarted);
				cbAuthBridge.setSelected(_authBridge);
				
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						repaint();
						invalidate();
						validate();
					}
				});
			}
		}).start();
		
	}

	/**
	 * Set by installService so the next timer waits 10 s instead of 4 s; it is cleared when the
	 * timer handles checkInstalled.
	 */
	boolean installInProgress=false;
	Timer timerchTimer=null;
	/**
	 * Schedules one check only if none is pending; synchronized with stopTimerCheck and with the
	 * task's own cleanup, so a task never clears a newer timer that replaced it.
	 */
	public synchronized void startTimerCheck()
	{
		if(timerchTimer==null)
		{
			final Timer timer=timerchTimer=new Timer();
			timerchTimer.schedule(new TimerTask(){
				public void run()
				{
					// Exactly one action per run, in priority order: after install, checkStarted;
					// after uninstall, checkStoped; otherwise checkIfAvailable, unless
					// dontCheckNext is set, in which case only the flag is cleared.
					if (checkInstalled)
					{
						installInProgress=false;
						checkInstalled=false;

						checkStarted();
					}
					else if (checkDeinstalled)
					{
						checkDeinstalled=false;
						checkStoped();
					}
					else if (!dontCheckNext)
					{
						System.out.println("Check");
						checkIfAvailable();
					}
					else dontCheckNext=false;
					synchronized (CryptAgentInstallService.this)
					{
						// the timer's own thread ends; a newer timer stays
						timer.cancel();
						if (timerchTimer==timer)
							timerchTimer=null;
					}
				}
			}, (installInProgress?10000:4000)); // only once
		}
	}

	/**
	 * Cancels the pending check, if any; a later startTimerCheck then schedules a new one.
	 */
	public synchronized void stopTimerCheck()
	{
		if (timerchTimer!=null)
		{
			timerchTimer.cancel();
			timerchTimer=null;
		}
	}

	/**
	 * Handoff flags between the buttons and the timer task: checkInstalled and checkDeinstalled
	 * route the next run, checkNextValidator asks checkStarted for a full validation, and
	 * dontCheckNext skips one run.
	 */
	public boolean checkNextValidator=false;
	public boolean checkInstalled=false;
	public boolean checkDeinstalled=false;

	public boolean dontCheckNext=false;
	/**
	 * Sends "debug check" after an 800 ms pause on a worker thread and rebuilds all state from the
	 * reply; a timeout or any other exception reads as "service not running".
	 */
	public void checkIfAvailable()
	{
		// The blank-line padding is longer while the validator grid is hidden.
		if (validator.isVisible())
			_lStatus.setText("<html>Wait...Checking if SIPCryptAgent Service is running...<br>&nbsp;<br>&nbsp;<br>&nbsp;");
		else
			_lStatus.setText("<html>Wait...Checking if SIPCryptAgent Service is running...<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;");

		new Thread(new Runnable() {
			public void run() {
				try{

					Thread.sleep(800);

					String modifiedSentence = sendMessageToCryptAgent("debug check");
					
					// Limit 11 keeps any spaces in the last field; for example "false V P S true"
					// gives 5 parts: debug off, version V, primary P, secondary S, bridge on.
					String[] modifiedSentenceSplited = modifiedSentence.split(" ", 11);
					
					// Server is not the correct version. We add a check
					if (modifiedSentenceSplited.length==1 || (modifiedSentenceSplited.length>=2 && !modifiedSentenceSplited[1].equals(CryptAgent.VERSION)))
					{
						_isStarted=true;
						
						// A one-token reply has no version to show, so the text in parentheses is
						// left out.
						String serviceVersion=(modifiedSentenceSplited.length==1?"":"("+modifiedSentenceSplited[1]+")");
						_lStatus.setText("<html>The version"+serviceVersion+" of your CryptAgent service is not the same as this version("+CryptAgent.VERSION+")" +
										"<br>Click Uninstall and Click on Install/Run Service"+
										"<br>&nbsp;"+"<br>&nbsp;"+"<br>&nbsp;"+"<br>&nbsp;"+"<br>&nbsp;"+"<br>&nbsp;"+"<br>&nbsp;"+"<br>&nbsp;");
						
						desinstall.setEnabled(_isStarted);
						install.setEnabled(!_isStarted);
						validator.setVisible(false);
						cbDebug.setVisible(false);
						cbAuthBridge.setVisible(false);
						return;
					}

					if (modifiedSentence.startsWith("true")||modifiedSentence.startsWith("false"))
					{
						_isStarted=true;
						_debug=modifiedSentence.startsWith("true");
						
						// Hosts are replaced only when at least 4 parts arrive; otherwise earlier
						// values, "??" at first, stay in place.
						if (modifiedSentenceSplited.length>=4)
						{
							_primaryHost=modifiedSentenceSplited[2];
							_secondaryHost=modifiedSentenceSplited[3];
						}
						
						_lStatus.setText("<html>Service installed/started<br>" +
								"Configure Outbound Proxy to "+getLocalHostIPAddr()+":"+ CryptAgent._LocalSIPPortServer+
								"<br>SBC <b>Primary</b>:"+_primaryHost+" <b>Secondary</b>:"+_secondaryHost+
								"<br>The service is running in background, <b>You can now close this window."
								);

						if (modifiedSentenceSplited.length>=5)
							_authBridge=modifiedSentenceSplited[4].equals("true");
						
						// authentication bridge settings reported by the service
						if (modifiedSentenceSplited.length>=6) {
							// A reply with 6 to 9 parts throws an index error partway through; the
							// error is printed, and fields assigned before the missing index keep
							// their new values, so 7 parts update only DID and auth ID.
							try {
								_authBridgeDID	= modifiedSentenceSplited[5];
								_authBridgeAuth	= modifiedSentenceSplited[6];
								_authBridgePW	= modifiedSentenceSplited[7];
								_authBridgeIP	= modifiedSentenceSplited[8];
								_authBridgePORT	= modifiedSentenceSplited[9];
								if (modifiedSentenceSplited.length>=11)
									_authBridgeLastMessage = modifiedSentenceSplited[10];
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						cbAuthBridge.setText("<html>Authentication Bridge" + (_authBridge&&_authBridgeDID!=null?" [ did: "+_authBridgeDID+" / "+_authBridgeLastMessage+" ]":""));
						cbAuthBridge.setSelected(_authBridge);
					}
					else
					{
						_isStarted=false;

						_lStatus.setText("<html>Click on Install/Run Service<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;");
					}

				}catch(Exception e)
				{
					_isStarted=false;

					_lStatus.setText("<html>Click on Install/Run Service<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;");
				}
				// Common refresh, reached on every path except the version mismatch return above.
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
	 * Copies a class-path resource of the same name into the working directory; the loop ends when
	 * read returns -1 at end of stream.
	 */
	private void copyResource (String file)throws Exception
	{
		InputStream in = this.getClass().getClassLoader().getResourceAsStream(file);
		OutputStream out = new FileOutputStream(System.getProperty("user.dir")+"\\"+file);
		byte[] buffer = new byte[4092];
		int bytes;
		while ((bytes=in.read(buffer))>0)
			out.write(buffer, 0, bytes);
		in.close();
		out.close();
	}
	/**
	 * Same copy, but to an explicit target path.
	 */
	private void copyResource (String file, String tofile)throws Exception
	{
		InputStream in = this.getClass().getClassLoader().getResourceAsStream(file);
		OutputStream out = new FileOutputStream(tofile);
		byte[] buffer = new byte[4092];
		int bytes;
		while ((bytes=in.read(buffer))>0)
			out.write(buffer, 0, bytes);
		in.close();
		out.close();
	}



	/**
	 * Copies the resource only if the file is missing, then checks again and reports a failed copy
	 * in the status label instead of throwing.
	 */
	public void checkFileRsource (String file)throws Exception
	{
		String prunsrvFile = System.getProperty("user.dir")+"\\"+file;
		if (!(new File(prunsrvFile)).exists())
		{
			copyResource(file);
			if (!(new File(prunsrvFile)).exists())
			{
				_lStatus.setText( "Can not copy "+file);
				return;
			}
		}
		
	}

	/**
	 * Picks the prunsrv build by os.arch: "amd64" gives prunsrv_amd64.exe, "ia64" gives
	 * prunsrv_ia64.exe, anything else gives prunsrv.exe; the copy is always named prunsrv.exe.
	 */
	public void checkFileRsourcePRunSrv()throws Exception
	{
		String prunsrvSrcFilename="prunsrv.exe";
		
		System.out.println("os.arch: "+System.getProperty("os.arch"));

		System.out.println("PROCESSOR_IDENTIFIER: "+System.getenv("PROCESSOR_IDENTIFIER"));
		System.out.println("PROCESSOR_ARCHITECTURE: "+System.getenv("PROCESSOR_ARCHITECTURE"));
		System.out.println("PROCESSOR_ARCHITEW6432: "+System.getenv("PROCESSOR_ARCHITEW6432"));
		System.out.println("NUMBER_OF_PROCESSORS: "+System.getenv("NUMBER_OF_PROCESSORS"));
		
		if (System.getProperty("os.arch").contains("amd64")) {
			prunsrvSrcFilename="prunsrv_amd64.exe";
		}
		else if (System.getProperty("os.arch").contains("ia64")) {
			prunsrvSrcFilename="prunsrv_ia64.exe";
		}

		System.out.println("use "+prunsrvSrcFilename);
		
		String prunsrvFile = System.getProperty("user.dir")+"\\prunsrv.exe";
		// An existing prunsrv.exe is kept as is, whatever build it is, so only the first run's
		// architecture choice takes effect.
		if (!(new File(prunsrvFile)).exists())
		{
			copyResource(prunsrvSrcFilename, prunsrvFile);
			if (!(new File(prunsrvFile)).exists())
			{
				_lStatus.setText( "Can not copy "+prunsrvFile);
				return;
			}
		}
		
	}



	/**
	 * Runs inside the install button's listener, on the event thread, so the window does not
	 * repaint during the 5 s pause below; a missing jar throws, and the button handler shows the
	 * exception.
	 */
	public void installService() throws Exception
	{

		String prunsrvFile = System.getProperty("user.dir")+"\\prunsrv.exe";
		String jarFile = System.getProperty("user.dir")+"\\CryptAgentService.jar";
		
		if (!(new File(jarFile)).exists())
		{
			throw new Exception("Can not find CryptAgentService.jar in "+System.getProperty("user.dir")+"\\");
		}
		
		checkFileRsourcePRunSrv();

		String ret = "";

		// Flags are set before the timer is re-armed so its run sees them; stopping first replaces
		// any pending 4 s check with one that fires after 10 s and calls checkStarted.
		checkInstalled=true;
		stopTimerCheck();
		installInProgress=true;
		startTimerCheck();
		
		ret += "@echo off\r\n";
		// The //IS// install command registers the service in JVM mode with CAServiceStart and
		// CAServiceStop from the jar, automatic startup, and logs under _logsPath.
		ret += "\""+prunsrvFile+"\" //IS//"+SERVICENAME+" "
					+"--Install=\""+prunsrvFile+"\" "
					+"--Jvm=auto "
					+"--LogLevel=Info "
					+"--LogPath=\""+_logsPath+"\" "
					+"--LogPrefix=\""+SERVICENAME+"\" "
					+"--StdOutput=\""+_logsPath+"\\stdout.txt\" "
					+"--StdError=\""+_logsPath+"\\stderr.txt\" "
					+"--Startup=auto "
					+"--StartMode=jvm "
					+"--Classpath=\""+jarFile+"\" "
					+"--StartClass=net.cysadex.sbc.CAServiceStart "
					+"--StopClass=net.cysadex.sbc.CAServiceStop "
					+"--Description=\""+SERVICENAME+"\" "
					+"--DisplayName=\"_"+SERVICENAME+"\"\r\n";

		// The relative file name resolves against the working directory, the same folder that
		// holds prunsrv.exe; cmd.exe /C runs it.
		writeStringToFile(ret, "SIPCryptAgentService_install.bat");

		Runtime.getRuntime().exec("cmd.exe /C SIPCryptAgentService_install.bat");

		// exec returns without waiting for the batch, so this pause is what lets the install
		// finish before the start batch runs.
		Thread.sleep(5000);


		// The //ES// command starts the installed service.
		ret = "\""+prunsrvFile+"\" //ES//"+SERVICENAME+"\r\n";
		writeStringToFile(ret, "SIPCryptAgentService_start.bat");

		Runtime.getRuntime().exec("cmd.exe /C SIPCryptAgentService_start.bat");

		if (validator.isVisible())
			_lStatus.setText("<html>Wait...Testing the SIPCryptAgent Service,<br>To validate that is started...<br>&nbsp;<br>&nbsp;");
		else
			_lStatus.setText("<html>Wait...Testing the SIPCryptAgent Service,<br>To validate that is started...<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;");

	}

	/**
	 * Returns bindLocalIP from the config or the local host address; any address starting with
	 * "169." or a failed lookup becomes 127.0.0.1.
	 */
	public String getLocalHostIPAddr()
	{
		String ret=null;
		try {
			ret = _config.getProperty("bindLocalIP",InetAddress.getLocalHost().getHostAddress());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		if (ret==null || ret.startsWith("169."))
			ret="127.0.0.1";
		return ret;
	}
	/**
	 * Called by the timer after an install; sends "debug check" at once, without the 800 ms pause,
	 * and parses the same reply layout as checkIfAvailable but with no version test.
	 */
	public void checkStarted()
	{
		if (validator.isVisible())
			_lStatus.setText("<html>Wait...Testing the SIPCryptAgent Service,<br>To validate that is started...<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;");
		else
			_lStatus.setText("<html>Wait...Testing the SIPCryptAgent Service,<br>To validate that is started...<br>&nbsp;<br>&nbsp;");

		new Thread(new Runnable() {
			public void run() {
				try{

					String modifiedSentence = sendMessageToCryptAgent("debug check");

					if (modifiedSentence.startsWith("true")||modifiedSentence.startsWith("false"))
					{
						_isStarted=true;
						_debug=modifiedSentence.startsWith("true");
						_lStatus.setText("<html>Service installed/started<br>" +
								"Configure Outbound Proxy to "+getLocalHostIPAddr()+":"+ CryptAgent._LocalSIPPortServer+
								"<br>Keep the file CryptAgentService.jar in his location,"+
								"<br>...");
						
						String[] modifiedSentenceSplited = modifiedSentence.split(" ", 11);
						if (modifiedSentenceSplited.length>=4)
						{
							_primaryHost=modifiedSentenceSplited[2];
							_secondaryHost=modifiedSentenceSplited[3];
						}
						if (modifiedSentenceSplited.length>=5)
							_authBridge=modifiedSentenceSplited[4].equals("true");

						// authentication bridge settings reported by the service
						if (modifiedSentenceSplited.length>=6) {
							try {
								_authBridgeDID	= modifiedSentenceSplited[5];
								_authBridgeAuth	= modifiedSentenceSplited[6];
								_authBridgePW	= modifiedSentenceSplited[7];
								_authBridgeIP	= modifiedSentenceSplited[8];
								_authBridgePORT	= modifiedSentenceSplited[9];
								if (modifiedSentenceSplited.length>=11)
									_authBridgeLastMessage = modifiedSentenceSplited[10];
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						cbAuthBridge.setText("<html>Authentication Bridge" + (_authBridge&&_authBridgeDID!=null?" [ did: "+_authBridgeDID+" / "+_authBridgeLastMessage+" ]":""));
						cbAuthBridge.setSelected(_authBridge);

						// checkNextValidator is consumed once; a one-off Timer waits 2 s, then
						// runs the primary probes and, unless the secondary host is "disabled",
						// the secondary probes.
						if (checkNextValidator)
						{
							checkNextValidator=false;
							Timer timerValidator=new Timer();
							timerValidator.schedule(new TimerTask(){
								public void run()
								{
									try{
										primaryS.setEnabled(false);
										secondaryS.setEnabled(false);
										cbDebug.setEnabled(false);
										cbAuthBridge.setEnabled(false);
										
										keyCheck.setText(keyStart);
										sipCheck.setText(sipStart);
										rtpCheck.setText(rtpStart);

										keyCheck2.setText(keyStart);
										sipCheck2.setText(sipStart);
										rtpCheck2.setText(rtpStart);

										_lStatus.setText("<html>Validating communication to get the Encryption Key ..." +
												"<br>Configure Outbound Proxy to "+getLocalHostIPAddr()+":"+ CryptAgent._LocalSIPPortServer+
												"<br>Keep the file CryptAgentService.jar in his location,"+
												"<br>...");

										if (!GUICheckKEY(true))
											return;
										try {Thread.sleep(2000);} catch (Exception e) {}


										_lStatus.setText("<html>Validating SIP communication..." +
												"<br>Configure Outbound Proxy to "+getLocalHostIPAddr()+":"+ CryptAgent._LocalSIPPortServer+
												"<br>Keep the file CryptAgentService.jar in his location,"+
												"<br>...");


										if (!GUICheckSIP(true))
											return;
										try {Thread.sleep(2000);} catch (Exception e) {}


										_lStatus.setText("<html>Validating RTP communication..." +
												"<br>Configure Outbound Proxy to "+getLocalHostIPAddr()+":"+ CryptAgent._LocalSIPPortServer+
												"<br>Keep the file CryptAgentService.jar in his location,"+
												"<br>...");


										if (!GUICheckRTP(true))
											return;
										try {Thread.sleep(2000);} catch (Exception e) {}


										_lStatus.setText("<html>" +
												"Communication to the secure SBC: Validated"+
												"<br>Configure Outbound Proxy to "+getLocalHostIPAddr()+":"+ CryptAgent._LocalSIPPortServer+
												"<br>Keep the file CryptAgentService.jar in his location,"+
												"<br>..."
												);

										// Reply field 3 carries "disabled" when no secondary SBC
										// is configured; validation then ends after the primary
										// row.
										if (_secondaryHost.equals("disabled"))
										{
											_lStatus.setText("<html>" +
													"Communication to the secure SBC("+_primaryHost+"/"+_primaryIP+"): Validated (Secondary:Disabled)"+
													"<br>Configure Outbound Proxy to "+getLocalHostIPAddr()+":"+ CryptAgent._LocalSIPPortServer+
													"<br>Keep the file CryptAgentService.jar in his location,"+
													"<br>The service is running in background, <b>You can now close this window."
													);
											return;
										}

										if (!GUICheckKEY(false))
											return;
										try {Thread.sleep(2000);} catch (Exception e) {}


										_lStatus.setText("<html>Validating SIP communication..." +
												"<br>Configure Outbound Proxy to "+getLocalHostIPAddr()+":"+ CryptAgent._LocalSIPPortServer+
												"<br>Keep the file CryptAgentService.jar in his location,"+
												"<br>...");


										if (!GUICheckSIP(false))
											return;
										try {Thread.sleep(2000);} catch (Exception e) {}


										_lStatus.setText("<html>Validating RTP communication..." +
												"<br>Configure Outbound Proxy to "+getLocalHostIPAddr()+":"+ CryptAgent._LocalSIPPortServer+
												"<br>Keep the file CryptAgentService.jar in his location,"+
												"<br>...");


										if (!GUICheckRTP(false))
											return;


										_lStatus.setText("<html>" +
												"Communication to the secure SBC("+_primaryHost+"/"+_secondaryHost+"): Validated"+
												"<br>Configure Outbound Proxy to "+getLocalHostIPAddr()+":"+ CryptAgent._LocalSIPPortServer+
												"<br>Keep the file CryptAgentService.jar in his location,"+
												"<br>The service is running in background, <b>You can now close this window."
												);

									}catch(Exception e)
									{

										e.printStackTrace();

									}finally{

										primaryS.setEnabled(true);
										secondaryS.setEnabled(true);
										cbDebug.setEnabled(true);
										cbAuthBridge.setEnabled(true);
										// Cancelling ends the one-off timer's thread after its
										// only run.
										timerValidator.cancel();
									}
								}
							},2000);
						}
					}
					else
					{
						// A reply without a true/false debug flag means the service did not start
						// correctly, so the user is pointed at stdout.txt.
						_isStarted=false;

						_lStatus.setText("<html>Service installed/started: failed" +
								"<br>In the logs directory,"+
								"<br>open the file stdout.txt to investigate the problem"+
								"<br>&nbsp;");
					}

				}catch(Exception e)
				{
					_isStarted=false;

					_lStatus.setText("<html>Service installed/started: failed" +
							"<br>In the same directory,"+
							"<br>open the file stdout.txt to investigate the problem"+
							"<br>&nbsp;");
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
	 * Turns each map entry into "key=value", in the map's iteration order; an empty map gives an
	 * empty array, and {"A":"1"} gives ["A=1"].
	 */
	static String[] mapToStringArray(Map<String,String> map) {
		String[] strings = new String[map.size()];
		int i = 0;
		for (Map.Entry<String,String> e : map.entrySet()) {
			strings[i] = e.getKey()+'='+e.getValue();
			++i;
		}
		return strings;
	}	


	/**
	 * Arms the timer with checkDeinstalled before running the //DS// delete batch, so its next run
	 * calls checkStoped; the controls are hidden right away rather than after the reply.
	 */
	public void desinstallService() throws Exception
	{
		checkFileRsourcePRunSrv();
		
		checkDeinstalled=true;
		stopTimerCheck();
		startTimerCheck();

		String prunsrvFile = System.getProperty("user.dir")+"\\prunsrv.exe";

		String ret = "\""+prunsrvFile+"\" //DS//"+SERVICENAME+"\r\n";
		writeStringToFile(ret, "SIPCryptAgentService_uninstall.bat");
		Runtime.getRuntime().exec("cmd.exe /C SIPCryptAgentService_uninstall.bat");
		cbDebug.setVisible(false);
		cbAuthBridge.setVisible(false);
		validator.setVisible(false);
		_lStatus.setText("<html>Wait...Testing the SIPCryptAgent Service,<br>To known if it's uninstall/stoped...<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;");
	}

	/**
	 * A true/false reply means the service still answers, so the user is told to run the uninstall
	 * batch as administrator; any other reply or an error counts as uninstalled.
	 */
	public void checkStoped()
	{

		_lStatus.setText("<html>Wait...Testing the SIPCryptAgent Service,<br>To known if it's uninstall/stoped...<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;");

		new Thread(new Runnable() {
			public void run() {
				try{

					String modifiedSentence = sendMessageToCryptAgent("debug check");

					if (modifiedSentence.startsWith("true")||modifiedSentence.startsWith("false"))
					{
						_isStarted=true;
						_debug=modifiedSentence.startsWith("true");
						_lStatus.setText("<html>Service still installed/started" +
								"<br>In the same directory,"+
								"<br>Right click on the file: SIPCryptAgentService_uninstall.bat"+
								"<br>and select \"Run as administrator\"");

						String[] modifiedSentenceSplited = modifiedSentence.split(" ", 11);
						if (modifiedSentenceSplited.length>=4)
						{
							_primaryHost=modifiedSentenceSplited[2];
							_secondaryHost=modifiedSentenceSplited[3];
						}
						if (modifiedSentenceSplited.length>=5)
							_authBridge=modifiedSentenceSplited[4].equals("true");

						// authentication bridge settings reported by the service
						if (modifiedSentenceSplited.length>=6) {
							try {
								_authBridgeDID	= modifiedSentenceSplited[5];
								_authBridgeAuth	= modifiedSentenceSplited[6];
								_authBridgePW	= modifiedSentenceSplited[7];
								_authBridgeIP	= modifiedSentenceSplited[8];
								_authBridgePORT	= modifiedSentenceSplited[9];
								if (modifiedSentenceSplited.length>=11)
									_authBridgeLastMessage = modifiedSentenceSplited[10];
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						cbAuthBridge.setText("<html>Authentication Bridge" + (_authBridge&&_authBridgeDID!=null?" [ did: "+_authBridgeDID+" / "+_authBridgeLastMessage+" ]":""));
						cbAuthBridge.setSelected(_authBridge);

					}
					else
					{
						_isStarted=false;

						_lStatus.setText("<html>Service uninstalled");

					}

				}catch(Exception e)
				{
					_isStarted=false;

					_lStatus.setText("<html>Service uninstalled");

				}

				desinstall.setEnabled(_isStarted);
				install.setEnabled(!_isStarted);
				// The validator stays hidden here even when the service still answers; only the
				// checkboxes follow _isStarted.
				validator.setVisible(false);
				cbDebug.setVisible(_isStarted);
				cbDebug.setSelected(_debug);

				cbAuthBridge.setVisible(_isStarted);
				cbAuthBridge.setSelected(_authBridge);

			}
		}).start();
	}

	/**
	 * The batch itself contains the cmd.exe /C line with //TS//, so it is executed directly here
	 * rather than through cmd.exe /C.
	 */
	public void testService() throws Exception
	{
		checkFileRsourcePRunSrv();

		String prunsrvFile = System.getProperty("user.dir")+"\\prunsrv.exe";

		String ret = "cmd.exe /C \""+prunsrvFile+"\" //TS//"+SERVICENAME+"\r\n";
		writeStringToFile(ret, "SIPCryptAgentService_test.bat");
		Runtime.getRuntime().exec("SIPCryptAgentService_test.bat");
		_lStatus.setText("<html>Service testing<br>&nbsp;<br>&nbsp;<br>&nbsp;");
	}


	/**
	 * Writes a batch that opens services.msc and runs it; the status text names the display name
	 * given at install.
	 */
	public void visualize() throws Exception
	{
		String ret = "services.msc\r\n";
		writeStringToFile(ret, "SIPCryptAgentService_visualize.bat");
		Runtime.getRuntime().exec("SIPCryptAgentService_visualize.bat");
		if (validator.isVisible())
			_lStatus.setText("<html>Launching Service Management tool,"+
					"<br>Service Name: _SIPCryptAgent"+
					"<br>&nbsp;"+
					"<br>&nbsp;");
		else
			_lStatus.setText("<html>Launching Service Management tool,"+
					"<br>Service Name: _SIPCryptAgent"+
					"<br>&nbsp;"+
					"<br>&nbsp;"+
					"<br>&nbsp;"+
					"<br>&nbsp;"+
					"<br>&nbsp;"+
					"<br>&nbsp;"+
					"<br>&nbsp;"+
					"<br>&nbsp;");
	}

	/**
	 * The service's reply is returned unchanged; disableAuthBridge expects it to start with "ok".
	 */
	public String setAuthBridgeDisabled() throws Exception
	{
		return sendMessageToCryptAgent("authbridge disabled");
	}
	
	/**
	 * Sends "debug true" or "debug false"; the caller reads the first token of the reply as the
	 * new state.
	 */
	public String setDebug(boolean isDebug) throws Exception
	{
		return sendMessageToCryptAgent("debug "+isDebug);
	}
	

	/**
	 * Default wait of 3000 ms for the reply.
	 */
	public String sendMessageToCryptAgent(String data) throws Exception
	{
		return sendMessageToCryptAgent(data, 3000);
	}

	/**
	 * Uses bindLocalIP only if the key is present; unlike getLocalHostIPAddr, it does not map
	 * "169." addresses to 127.0.0.1.
	 */
	public InetAddress getLocalInetAddress()throws Exception
	{
		if (!_config.containsKey("bindLocalIP"))
			return InetAddress.getLocalHost();
		return InetAddress.getByName(_config.getProperty("bindLocalIP"));
	}


	/**
	 * Sends one datagram from an unbound local port to the service's SIP port and waits for one
	 * reply up to timeout ms; a timeout throws SocketTimeoutException, which every caller treats
	 * as failure.
	 */
	public String sendMessageToCryptAgent(String data, int timeout) throws Exception
	{
		// getBytes() uses the platform default charset.
		byte[] sendData = data.getBytes();                     
		DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, getLocalInetAddress(), CryptAgent._LocalSIPPortServer);
		DatagramSocket clientSocket = new DatagramSocket();
		try {
			clientSocket.setSoTimeout(timeout);
			clientSocket.send(sendPacket);

			// A reply longer than 1024 bytes is cut at 1024, which can drop trailing reply fields
			// such as the last message.
			byte[] receiveData = new byte[1024];
			DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
			clientSocket.receive(receivePacket);
			String modifiedSentence = new String(receivePacket.getData(), 0, receivePacket.getLength());  
			// the reply may carry the bridge's SIP password, so only its size is logged
			System.out.println("FROM SERVER:" + receivePacket.getLength() + " bytes");        

			return modifiedSentence;
		} finally {
			clientSocket.close();
		}
	}


	/**
	 * A relative name resolves against the working directory; an existing file is overwritten.
	 */
	public void writeStringToFile(String data, String file) throws IOException {
		FileWriter fstream = new FileWriter(file);
		BufferedWriter out = new BufferedWriter(fstream);
		out.write(data);
		out.close();
	}

	/**
	 * Hosts read "??" until a status reply fills them; IPs are filled only by three-token key or
	 * SIP replies, and a "?" in an IP is shown as "Error=Can not Resolve Host".
	 */
	String _primaryHost="??";
	String _secondaryHost="??";
	
	String _primaryIP="??";
	String _secondaryIP="??";
	
	/**
	 * Returns false without probing while the label shows the in-progress text; on success the
	 * label shows OK and is greyed out, and on failure _lStatus explains the TCP destination and
	 * port.
	 */
	public boolean GUICheckKEY(boolean primary)
	{
		final JLabel lkeyCheck = primary?keyCheck:keyCheck2;
		
		if (!lkeyCheck.getText().equals(keyStart)
				&& !lkeyCheck.getText().equals(keyOK)
				&& !lkeyCheck.getText().equals(keyFailed)
				)return false;
		lkeyCheck.setText(keyProg);
		// The host is read before the probe, so the failure text shows the host known before this
		// reply.
		String host=primary?_primaryHost:_secondaryHost;

		try{Thread.sleep(500);}catch(Exception e){}

		try{
			sendCheckKEY(primary);
			lkeyCheck.setText(keyOK);
			lkeyCheck.setEnabled(false);
			return true;
		}catch (Exception e){
			
			String ip=primary?_primaryIP:_secondaryIP;
			
			if (ip.contains("?"))
				ip="Error=Can not Resolve Host";
			
			// A secondary host of "disabled" gets its own message in place of the firewall advice.
			if (host.equals("disabled")) {
				_lStatus.setText("<html>The CryptAgent config <br>for the Secondary SBC is disabled<br>" +
						"destination: <br>" +
						"\u00a0\u00a0\u00a0\u00a0\u00a0" +
						"TCP host:<b>"+host);
			}
			else {
				_lStatus.setText("<html>Check your firewall; To get an Encryption Key<br>" +
						"the Crypt Agent requires communication to the secure SBC,<br>" +
						"destination: <br>" +
						"\u00a0\u00a0\u00a0\u00a0\u00a0" +
						"TCP host:<b>"+host+
						"</b> IP:<b>"+ip+
						" "+"</b>"+
						" port:<b>"+CryptAgent._SBCIPPortGetKey+"</b>");
			}
			lkeyCheck.setText(keyFailed);
			e.printStackTrace();
			return false;
		}
	}

	// returns true if the SIP check succeeded
	public boolean GUICheckSIP(boolean primary)
	{
		// Same guard and label handling as GUICheckKEY, but the host is read after the probe, and
		// the failure text names UDP port 5066.
		final JLabel lsipCheck = primary?sipCheck:sipCheck2;
		if
		(
				!lsipCheck.getText().equals(sipStart)
				&& !lsipCheck.getText().equals(sipOK)
				&& !lsipCheck.getText().equals(sipFailed)
		)return false;

		lsipCheck.setText(sipProg);

		try{Thread.sleep(500);}catch(Exception e){}

		try{
			sendCheckSIP(primary);
			lsipCheck.setText(sipOK);
			lsipCheck.setEnabled(false);
			return true;
		}catch (Exception e){

			String host=primary?_primaryHost:_secondaryHost;
			String ip=primary?_primaryIP:_secondaryIP;
			
			if (ip.contains("?"))
				ip="Error=Can not Resolve Host";
			
			_lStatus.setText("<html>Check your firewall; To get SIP working<br>" +
					"the Crypt Agent requires communication to the secure SBC,<br>" +
					"be sure to use Consistent NAT, destination:<br>" +
					"\u00a0\u00a0\u00a0\u00a0\u00a0"+
					"UDP host:<b>"+host+
					"</b> IP:<b>"+ip+"</b>" +
					" port:<b>"+5066+"</b>");
			lsipCheck.setText(sipFailed);
			e.printStackTrace();
			return false;
		}
	}

	// returns true if the RTP check succeeded
	public boolean GUICheckRTP(boolean primary)
	{
		// Same guard and label handling; the failure text names the UDP port range 10000-20000 for
		// the chosen SBC.
		final JLabel lrtpCheck = primary?rtpCheck:rtpCheck2;

		if
		(
				!lrtpCheck.getText().equals(rtpStart)
				&& !lrtpCheck.getText().equals(rtpOK)
				&& !lrtpCheck.getText().equals(rtpFailed)
		)return false;

		lrtpCheck.setText(rtpProg);

		try{Thread.sleep(500);}catch(Exception e){}

		try{
			sendCheckRTP(primary);
			lrtpCheck.setText(rtpOK);
			lrtpCheck.setEnabled(false);
			return true;
		}catch (Exception e){

			String ip=primary?_primaryIP:_secondaryIP;
			
			if (ip.contains("?"))
				ip="Error=Can not Resolve Host";
			
			_lStatus.setText("<html>Check your firewall; To get RTP working<br>" +
					"the Crypt Agent requires communication to the secure SBC,<br>" +
					"be sure to use Consistent NAT, destination:<br>" +
					"\u00a0\u00a0\u00a0\u00a0\u00a0"+
					"UDP host:<b>"+(primary?_primaryHost:_secondaryHost)+
					"</b> IP:<b>"+ip+"</b><br>" +
					"\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0port-Range:\u00a0<b>10000-20000</b>");
			lrtpCheck.setText(rtpFailed);
			e.printStackTrace();
			return false;
		}		
	}


	/**
	 * Sends "keycheck1" or "keycheck2" with a 6 s wait; a reply of exactly three tokens stores
	 * tokens 1 and 2 as host and IP, even when it is not "OK", and only a reply starting with "OK"
	 * passes.
	 */
	public void sendCheckKEY(boolean primary) throws Exception
	{
		String modifiedSentence = sendMessageToCryptAgent("keycheck"+(primary?"1":"2"), 6000);

		String[] splited = modifiedSentence.split("\\s+");
		if (splited.length==3)
		{
			if (primary)
			{
				_primaryHost=splited[1];
				_primaryIP=splited[2];
			}
			else
			{
				_secondaryHost=splited[1];
				_secondaryIP=splited[2];
			}
		}
		
		if (!modifiedSentence.startsWith("OK"))
		{
			throw (new Exception("Wrong response"));
		}
	}

	DatagramSocket clientSocketSIP=null;

	/**
	 * Same request and reply rules as sendCheckKEY, with "sipcheck1" or "sipcheck2".
	 */
	public void sendCheckSIP(boolean primary) throws Exception
	{
		String modifiedSentence = sendMessageToCryptAgent("sipcheck"+(primary?"1":"2"), 6000);

		String[] splited = modifiedSentence.split("\\s+");
		if (splited.length==3)
		{
			if (primary)
			{
				_primaryHost=splited[1];
				_primaryIP=splited[2];
			}
			else
			{
				_secondaryHost=splited[1];
				_secondaryIP=splited[2];
			}
		}
		
		if (!modifiedSentence.startsWith("OK"))
		{
			throw (new Exception("Wrong response"));
		}
	}

	/**
	 * Probes the SBC directly rather than the local service: it sends "CHECK IT" plus filler to
	 * the chosen host on UDP port 20000 and passes only if the reply starts with "CHECK IT".
	 */
	public void sendCheckRTP(boolean primary) throws Exception
	{
		String data = dummyData;
		
		byte[] sendData = ("CHECK IT"+data).getBytes();                     
		// The host name is resolved before any socket is opened, so a host still at "??" fails
		// here with UnknownHostException.
		DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(primary?_primaryHost:_secondaryHost), 20000);

		DatagramSocket clientSocket = null;

		// Binds to the first free even port from 6000 upward; if 6000 is taken and 6002 is free,
		// the probe leaves from 6002.
		int _actualRtpExternPort = 6000;
	
		while (clientSocket==null)
		{
			try{
				clientSocket = new DatagramSocket(_actualRtpExternPort);
			}catch(Exception e){}
			_actualRtpExternPort+=2;
		}

		String modifiedSentence;
		try {
			// The 1 s wait is shorter than the 6 s used for the key and SIP probes.
			clientSocket.setSoTimeout(1000);
			clientSocket.send(sendPacket);

			byte[] receiveData = new byte[1024];
			DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
			clientSocket.receive(receivePacket);
			modifiedSentence = new String(receivePacket.getData(), 0, receivePacket.getLength());  
			System.out.println("FROM SERVER:" + modifiedSentence);        
		} finally {
			clientSocket.close();
		}

		if (!modifiedSentence.startsWith("CHECK IT"))
		{
			throw (new Exception("Wrong response"));
		}
	}

	
	/**
	 * Filler appended after the "CHECK IT" prefix; only the prefix of the reply is compared, so
	 * this content is never checked.
	 */
	private static final String dummyData ="OoOOOOooOOoOooOoOOooOooOOoOoOOOOooOOoOooOoOOooOooOOoOoOOOOooOOoOooOoOOooOooOOoOoOOOOooOOoOooOoOOooOooOOoOoOOOOooOOoOooOoOOooOooOOoOoOOOOooOOoOooOoOOoOOOOooOOoOooOoOooOo";

	
	
	/**
	 * Prints the architecture details that checkFileRsourcePRunSrv also logs, then builds and
	 * shows the window; the constructor already starts the first status check.
	 */
	public static void main(String[] args) {

		System.out.println("os.arch: "+System.getProperty("os.arch"));

		System.out.println("PROCESSOR_IDENTIFIER: "+System.getenv("PROCESSOR_IDENTIFIER"));
		System.out.println("PROCESSOR_ARCHITECTURE: "+System.getenv("PROCESSOR_ARCHITECTURE"));
		System.out.println("PROCESSOR_ARCHITEW6432: "+System.getenv("PROCESSOR_ARCHITEW6432"));
		System.out.println("NUMBER_OF_PROCESSORS: "+System.getenv("NUMBER_OF_PROCESSORS"));

		CryptAgentInstallService cryptAgentInstallService=new CryptAgentInstallService();
		cryptAgentInstallService.setVisible(true);

		
	}

}
