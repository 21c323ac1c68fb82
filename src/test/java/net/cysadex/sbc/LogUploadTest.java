package net.cysadex.sbc;

import static net.cysadex.sbc.TestSupport.await;
import static net.cysadex.sbc.TestSupport.readFile;
import static net.cysadex.sbc.TestSupport.writeConf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

// CryptAgent's log upload, which the code makes first two minutes after the start
class LogUploadTest {

	@Test
	void uploadsItsLogEncryptedToTheUploadUrl() throws Exception {
		String log = "CryptAgentProcess." + new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis()) + ".log";
		File uploaded = new File(TestSupport.BASEDIR, "target/sbc-standin/uploads/" + log);
		uploaded.delete();
		try (TestSupport.StandIn sbc = new TestSupport.StandIn("127.0.0.1")) {
			writeConf("CryptAgent.conf", "PrimarySBC=127.0.0.1", "SecondarySBC=127.0.0.2", "fallbackEnabled=false",
					"uploadLogPeriodURL=http://127.0.0.1:8088/upload");
			CAServiceStart2.main(new String[0]);
			await("the upload", 150, () -> sbc.output.indexOf("[upload] " + log) >= 0);
			// the stand-in decrypted it with the upload key: it is the log as it was then
			String content = new String(Files.readAllBytes(uploaded.toPath()), "UTF-8");
			assertTrue(content.contains("uploadLogTimer started") && readFile("logs/" + log).startsWith(content));
		}
	}
}
