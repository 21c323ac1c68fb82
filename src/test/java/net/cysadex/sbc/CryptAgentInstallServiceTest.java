/*
 * Drives the CryptAgentInstallService window against a CryptAgent started in this JVM by
 * CAServiceStart2. The window is opened once and shared, and asksTheServiceOnStart is ordered
 * first. Tests read the window's labels, fields and check boxes directly. They confirm each change
 * through the agent's `debug check` reply, CryptAgent.conf or the singleton's fields.
 */
package net.cysadex.sbc;

import static net.cysadex.sbc.TestSupport.await;
import static net.cysadex.sbc.TestSupport.button;
import static net.cysadex.sbc.TestSupport.click;
import static net.cysadex.sbc.TestSupport.press;
import static net.cysadex.sbc.TestSupport.readFile;
import static net.cysadex.sbc.TestSupport.writeConf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// CryptAgentInstallService's window, opened by its main under Xvfb, with CryptAgent running in this JVM
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CryptAgentInstallServiceTest extends TestSupport.WithStandIns {

	static CryptAgentInstallService window;

	@BeforeAll
	static void start() throws Exception {
		// These two addresses are the ones the first test expects in the status as Primary and
		// Secondary.
		writeConf("CryptAgent.conf", "PrimarySBC=127.0.0.1", "SecondarySBC=127.0.0.2");
		CAServiceStart2.main(new String[0]);
		// The key is awaited before the window opens, so the window's first query finds an agent
		// that is ready.
		await("the key", 20, () -> CryptAgent.getInstance().encryptorAESIRTP != null);
		CryptAgentInstallService.main(new String[0]);
		await("the window", 10, () -> (window = TestSupport.window(CryptAgentInstallService.class)) != null);
	}

	@AfterAll
	static void stop() throws Exception {
		window.dispose();
	}

	static String status() {
		return window._lStatus.getText();
	}

	@Test
	@Order(1)
	void asksTheServiceOnStart() {
		// the status is written before the buttons, on the window's own thread: wait for both
		await("the running service", 10, () -> status().contains("Service installed/started")
				&& status().contains("<b>Primary</b>:127.0.0.1 <b>Secondary</b>:127.0.0.2")
				&& window.cbDebug.isVisible() && window.desinstall.isEnabled() && !window.install.isEnabled());
	}

	@Test
	void debugCheckBoxTogglesTheServicesDebug() throws Exception {
		await("the debug check box", 10, () -> window.cbDebug.isVisible());
		// The expected message and conf value come from the box's current state, not from a fixed
		// one. For example, an unchecked box should give "Debug mode enabled" and debug=true.
		boolean debug = window.cbDebug.isSelected();
		click(window.cbDebug);
		await("debug " + !debug, 10, () -> status().contains(debug ? "Debug mode disabled" : "Debug mode enabled"));
		assertTrue(readFile("CryptAgent.conf").contains("debug=" + !debug));
		assertEquals(!debug, CryptAgent.getInstance()._debug);
	}

	@Test
	void authBridgeDialogEnablesAndDisablesTheBridge() throws Exception {
		await("the bridge check box", 10, () -> window.cbAuthBridge.isVisible());
		click(window.cbAuthBridge);
		await("the setup dialog", 10, () -> window._authBridgeDialog != null && window._authBridgeDialog.isShowing());
		window._txAuthBridgeDID.setText("300");
		window._txAuthBridgeAuth.setText("300");
		window._txAuthBridgePW.setText("secret");
		click(button(window._authBridgeDialog.getContentPane(), "Enable"));
		await("the bridge enabled", 10, () -> status().contains("Authentication bridge enabled"));
		assertTrue(CAcmd.sendMessageToCryptAgent("debug check", 3000).contains(" true 300 300 secret 127.0.0.1 5060"));

		click(window.cbAuthBridge);
		await("the setup dialog", 10, () -> window._authBridgeDialog != null && window._authBridgeDialog.isShowing());
		click(button(window._authBridgeDialog.getContentPane(), "Disable"));
		await("the bridge disabled", 10, () -> status().contains("Authentication bridge disabled"));
		// After Disable the flag reads false, while DID, auth ID and password stay in the reply.
		assertTrue(CAcmd.sendMessageToCryptAgent("debug check", 3000).contains(" false 300 300 secret"));
	}

	@Test
	void primaryAndSecondaryChecksEndOk() throws Exception {
		await("the check buttons", 10, () -> window.validator.isVisible());
		press(window.primaryS);
		await("the primary's checks", 20, () -> window.rtpCheck.getText().equals(window.rtpOK));
		// The key and SIP labels are asserted without waiting, so the window must have written
		// them by the time the RTP label shows OK.
		assertEquals(window.keyOK, window.keyCheck.getText());
		assertEquals(window.sipOK, window.sipCheck.getText());
		await("the secondary's button", 10, () -> window.secondaryS.isEnabled());
		press(window.secondaryS);
		await("the secondary's checks", 20, () -> window.rtpCheck2.getText().equals(window.rtpOK));
		assertEquals(window.keyOK, window.keyCheck2.getText());
		assertEquals(window.sipOK, window.sipCheck2.getText());
	}

	// checkStarted (after Install) and checkStoped (after Uninstall) read the reply as checkIfAvailable does
	@Test
	void readsTheDebugCheckReplyAsCryptAgentWritesIt() throws Exception {
		// The values are set through CAcmd and not through the window, so each check can only
		// learn them from the agent's reply.
		assertEquals("ok", CAcmd.sendMessageToCryptAgent("authbridge 301 302 pw 127.0.0.1 5099", 3000));
		try {
			for (Runnable check : new Runnable[] { window::checkStarted, window::checkStoped }) {
				// The fields are reset to "??" and false before each check, so a value can pass
				// only if that check wrote it again.
				window._primaryHost = "??";
				window._secondaryHost = "??";
				window._authBridge = false;
				window.cbAuthBridge.setSelected(false);
				check.run();
				// the check box is set last, after the fields
				await("the reply read", 10, () -> window.cbAuthBridge.isSelected());
				assertEquals("127.0.0.1 127.0.0.2", window._primaryHost + " " + window._secondaryHost);
				assertEquals("301 302 pw 127.0.0.1 5099", window._authBridgeDID + " " + window._authBridgeAuth + " "
						+ window._authBridgePW + " " + window._authBridgeIP + " " + window._authBridgePORT);
			}
		} finally {
			// The bridge is disabled even if an assertion fails, which leaves the agent as the
			// other tests expect it.
			CAcmd.sendMessageToCryptAgent("authbridge disabled", 3000);
		}
	}
}
