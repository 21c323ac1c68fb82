/*
 * Runs the install and uninstall paths of both installer windows in one test. The state one window
 * leaves behind is what the other window sees next: the running CryptAgent service makes the
 * AuthBridge window report another version, and that service is uninstalled before AuthBridge's
 * own install. Setup writes both confs and copies the built jars to names that contain a
 * backslash.
 */
package net.cysadex.sbc;

import static net.cysadex.sbc.TestSupport.await;
import static net.cysadex.sbc.TestSupport.click;
import static net.cysadex.sbc.TestSupport.writeConf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Install/Run Service and Uninstall of both installers, their .bat files run by stubs/cmd.exe (first on PATH)
class InstallServiceTest extends TestSupport.WithStandIns {

	@BeforeAll
	static void start() throws Exception {
		writeConf("CryptAgent.conf", "PrimarySBC=127.0.0.1", "SecondarySBC=127.0.0.2");
		writeConf("AuthBridge.conf", "debug=false");
		// where the installers' Windows path <working dir>\<jar> points on Linux
		for (String jar : new String[] { "CryptAgentService.jar", "AuthBridgeService.jar" })
			Files.copy(new File(TestSupport.BASEDIR, "target/" + jar).toPath(),
					new File(System.getProperty("user.dir") + "\\" + jar).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@Test
	void installRunsTheServiceAndItsChecksThenUninstallStopsIt() throws Exception {
		CryptAgentInstallService.main(new String[0]);
		CryptAgentInstallService ca = TestSupport.window(CryptAgentInstallService.class);
		// Before any install, the status invites the user to click Install/Run Service.
		await("not running", 10, () -> ca._lStatus.getText().startsWith("<html>Click on Install/Run Service"));

		click(ca.install);
		// Up to 60 seconds are allowed, since install runs the .bat file and then the checks
		// against both SBC addresses.
		await("installed, checked", 60, () -> ca._lStatus.getText().contains("Communication to the secure SBC(127.0.0.1/127.0.0.2): Validated"));
		for (String label : new String[] { ca.keyCheck.getText(), ca.keyCheck2.getText() })
			assertEquals(ca.keyOK, label);
		assertEquals(ca.rtpOK, ca.rtpCheck2.getText());

		// the other installer sees a service of another version
		AuthBridgeInstallService.main(new String[0]);
		AuthBridgeInstallService ab = TestSupport.window(AuthBridgeInstallService.class);
		// With CryptAgent's v2.2 service answering, the AuthBridge window reports that the version
		// differs.
		await("another version", 10, () -> ab._lStatus.getText().contains("The version(v2.2) of your AuthBridge service is not the same"));

		click(ca.desinstall);
		await("uninstalled", 20, () -> ca._lStatus.getText().equals("<html>Service uninstalled"));
		// After uninstall the agent no longer answers, so `debug check` fails within 1000 ms.
		assertThrows(Exception.class, () -> CAcmd.sendMessageToCryptAgent("debug check", 1000));

		// what the window's focus does: it asks again
		ab.checkIfAvailable();
		// The AuthBridge window now reports no service and enables its install button.
		await("not running", 10, () -> ab._lStatus.getText().startsWith("<html>Click on Install/Run Service") && ab.install.isEnabled());
		click(ab.install);
		await("installed, checked", 60, () -> ab._lStatus.getText().contains("Communication to the SBC: Validated")
				&& ab._lStatus.getText().contains("You can now close this window"));
		assertEquals(ab.sipOK, ab.sipCheck2.getText());
		// The installed AuthBridge answers with debug false and v1.4.6, as set in AuthBridge.conf.
		assertTrue(ABcmd.sendMessageToAuthBridge("debug check", 3000).startsWith("false v1.4.6"));
		click(ab.desinstall);
		await("uninstalled", 20, () -> ab._lStatus.getText().equals("<html>Service uninstalled"));
		// Both windows are closed only at the end, after the AuthBridge service has been
		// uninstalled.
		ca.dispose();
		ab.dispose();
	}
}
