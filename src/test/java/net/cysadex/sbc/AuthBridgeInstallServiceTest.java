/*
 * Drives the AuthBridgeInstallService window against an AuthBridge started in this same JVM. Setup
 * writes AuthBridge.conf, starts the bridge singleton, opens the window through its main and then
 * looks the window up, so every test shares one window and one AuthBridge. Only
 * asksTheServiceOnStart is ordered first. Each later test waits for its own controls before using
 * them, and they all act on the shared status label and conf file.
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

// AuthBridgeInstallService's window, opened by its main under Xvfb, with AuthBridge running in this JVM
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AuthBridgeInstallServiceTest extends TestSupport.WithStandIns {

	static AuthBridgeInstallService window;

	@BeforeAll
	static void start() throws Exception {
		// The conf is written before start so that the bridge begins with debug off. The debug
		// test then expects its first click to turn debug on.
		writeConf("AuthBridge.conf", "debug=false");
		AuthBridge.getInstance().start();
		// main does not return the window, so it is found afterwards through TestSupport.window
		// and kept in the static field that the tests and the teardown read.
		AuthBridgeInstallService.main(new String[0]);
		await("the window", 10, () -> (window = TestSupport.window(AuthBridgeInstallService.class)) != null);
	}

	@AfterAll
	static void stop() throws Exception {
		window.dispose();
	}

	/**
	 * Each test matches this label's text by substring only, because the window puts more than one
	 * message into it.
	 */
	static String status() {
		return window._lStatus.getText();
	}

	@Test
	@Order(1)
	void asksTheServiceOnStart() {
		// the status is written before the buttons, on the window's own thread: wait for both
		await("the running service", 10, () -> status().contains("Service installed/started")
				&& window.cbDebug.isVisible() && window.desinstall.isEnabled() && !window.install.isEnabled());
	}

	@Test
	void debugCheckBoxTogglesTheServicesDebug() throws Exception {
		await("the debug check box", 10, () -> window.cbDebug.isVisible());
		click(window.cbDebug);
		await("debug on", 10, () -> status().contains("Debug mode enabled"));
		// Both the saved conf and the running singleton's flag are checked, since the window
		// changes the live service as well as the file.
		assertTrue(readFile("AuthBridge.conf").contains("debug=true") && AuthBridge.getInstance()._debug);
		// The second click turns debug off again, which leaves the conf and the bridge as setup
		// made them.
		click(window.cbDebug);
		await("debug off", 10, () -> status().contains("Debug mode disabled"));
	}

	@Test
	void authBridgeDialogShowsEveryFieldAndEnablesTheBridge() throws Exception {
		await("the bridge check box", 10, () -> window.cbAuthBridge.isVisible());
		click(window.cbAuthBridge);
		await("the setup dialog", 10, () -> window._authBridgeDialog != null && window._authBridgeDialog.isShowing());
		// the client's IP and port are on screen, as in CryptAgent's dialog
		assertTrue(window._txAuthBridgeIP.isShowing() && window._txAuthBridgePORT.isShowing());
		// DID, auth ID and password are typed into the dialog's fields. Port 5098 is typed too, so
		// the assertion after Enable shows that the typed port reached AuthBridge.
		window._txAuthBridgeDID.setText("300");
		window._txAuthBridgeAuth.setText("300");
		window._txAuthBridgePW.setText("secret");
		window._txAuthBridgePORT.setText("5098");
		click(button(window._authBridgeDialog.getContentPane(), "Enable"));
		await("the bridge enabled", 10, () -> status().contains("Authentication bridge enabled"));
		assertEquals("5098", AuthBridge.getInstance()._authBridgePORT);

		// Clicking the check box again reopens the setup dialog, and this time its Disable button
		// turns the bridge off.
		click(window.cbAuthBridge);
		await("the setup dialog", 10, () -> window._authBridgeDialog != null && window._authBridgeDialog.isShowing());
		click(button(window._authBridgeDialog.getContentPane(), "Disable"));
		await("the bridge disabled", 10, () -> status().contains("Authentication bridge disabled"));
		assertTrue(!AuthBridge.getInstance()._authBridge);
	}

	@Test
	void primaryAndSecondaryChecksEndOk() throws Exception {
		await("the check buttons", 10, () -> window.validator.isVisible());
		press(window.primaryS);
		// Only the RTP label is awaited. The SIP label is asserted at once, so the window must
		// have written it by the time RTP shows OK.
		await("the primary's checks", 20, () -> window.rtpCheck.getText().equals(window.rtpOK));
		assertEquals(window.sipOK, window.sipCheck.getText());
		// The secondary's button is awaited rather than pressed straight away, after the primary's
		// checks end.
		await("the secondary's button", 10, () -> window.secondaryS.isEnabled());
		press(window.secondaryS);
		await("the secondary's checks", 20, () -> window.rtpCheck2.getText().equals(window.rtpOK));
		assertEquals(window.sipOK, window.sipCheck2.getText());
	}
}
