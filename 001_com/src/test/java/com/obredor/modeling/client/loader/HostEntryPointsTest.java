/*
 * Calls the loader the way a host does, through StandIn.host with the name of an entry point and
 * its arguments. The tests then check the command that was started and the parameters that the
 * container received.
 */
package com.obredor.modeling.client.loader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The entry points that a host calls: the applet life cycle, Java Web Start and startARIS.
 */
class HostEntryPointsTest {
	@TempDir
	Path work;

	@Test
	void appletStartsTheClassOfTheCodeParameterWithTheAppletParameters() throws Exception {
		try (StandIn standIn = new StandIn(work, false)) {
			// The second argument is empty here, while the startARIS test passes a close: entry.
			String output = standIn.host(work, "", "applet", standIn.base + "download/", "configuration=demo",
					"language=en-US").finish(0);
			String command = StandIn.command(output);
			// Each name=value pair must arrive in the command as two separate words, in the same
			// order, followed by appserver; configuration=demo, for example, becomes configuration
			// demo.
			assertTrue(command.contains(" " + StandIn.LOADER + " configuration demo language en-US appserver "), command);
			assertTrue(output.contains("applet host: destroy"), output);
			// Over plain HTTP the container sees usessl=false; SslTest checks for usessl=true.
			assertTrue(standIn.container().contains("parameter usessl=false"));
		}
	}

	@Test
	void jnlpPassesItsParametersOnToTheClient() throws Exception {
		try (StandIn standIn = new StandIn(work, false)) {
			standIn.host(work, "", "jnlp", standIn.base + "download/", "appletmode=jnlp", "language=en-US",
					"configuration=demo", "tenant=default").finish(0);
			String container = standIn.container();
			// All four pairs must reach the container unchanged, each as its own parameter line.
			for (String parameter : new String[] { "appletmode=jnlp", "language=en-US", "configuration=demo",
					"tenant=default" }) {
				assertTrue(container.contains("parameter " + parameter), container);
			}
		}
	}

	@Test
	void startArisTakesTheParametersOfAnApplicationProtocolUrl() throws Exception {
		try (StandIn standIn = new StandIn(work, false)) {
			// The protocol URL carries two pairs separated by #, and each pair must arrive as its
			// own parameter.
			standIn.host(work, "close:Client container stand-in", "startARIS", "aris:configuration=demo#language=de")
					.finish(0);
			String container = standIn.container();
			assertTrue(container.contains("parameter configuration=demo"), container);
			assertTrue(container.contains("parameter language=de"), container);
		}
	}
}
