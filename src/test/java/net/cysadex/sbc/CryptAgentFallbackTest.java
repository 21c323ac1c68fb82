package net.cysadex.sbc;

import static net.cysadex.sbc.TestSupport.await;
import static net.cysadex.sbc.TestSupport.writeConf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// the primary SBC is down: CryptAgent, started by CAServiceStart in a process of its own, works through the secondary
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CryptAgentFallbackTest {

	static TestSupport.StandIn secondary;
	static Process agent;

	@BeforeAll
	static void start() throws Exception {
		secondary = new TestSupport.StandIn("127.0.0.2");
		writeConf("CryptAgent.conf", "PrimarySBC=127.0.0.1", "SecondarySBC=127.0.0.2");
		// The child runs from target/classes with stderr merged into fallback-agent.out, so its
		// output can be read after a failure.
		agent = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				new File(TestSupport.BASEDIR, "target/classes").getPath(), "net.cysadex.sbc.CAServiceStart")
				.redirectErrorStream(true).redirectOutput(new File("fallback-agent.out")).start();
		// The hook kills the child if the JVM exits without reaching the teardown, so no agent is
		// left holding its ports.
		Runtime.getRuntime().addShutdownHook(new Thread(agent::destroyForcibly));
	}

	@AfterAll
	static void stop() throws Exception {
		agent.destroy();
		secondary.close();
	}

	@Test
	@Order(1)
	void takesTheKeyFromTheSecondaryWhenThePrimaryFails() throws Exception {
		await("the key from the secondary", 20, () -> secondary.output.indexOf("GET AESKEY") >= 0);
		try (TestSupport.Phone phone = new TestSupport.Phone()) {
			// Registration is polled because the agent may not yet relay through the secondary
			// when the key request first appears.
			await("the phone registered through the secondary", 20, () -> phone.register().startsWith("SIP/2.0 200"));
		}
		assertTrue(secondary.output.indexOf("REGISTER sip:300@sip.carrier.example") >= 0);
	}

	@Test
	@Order(2)
	void exitFromTheCurrentSbcEndsTheProcess() throws Exception {
		secondary.command("exit");
		assertTrue(agent.waitFor(10, TimeUnit.SECONDS));
		// The process must end within 10 seconds with exit code 0.
		assertEquals(0, agent.exitValue());
	}
}
