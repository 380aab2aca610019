package com.obredor.modeling.client.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Downloads through a proxy that wants credentials, which the user enters in the proxy dialog.
 */
class ProxyTest {
	@TempDir
	Path work;

	@Test
	void downloadsThroughTheProxyWithTheCredentialsOfTheDialogAndPassesItOn() throws Exception {
		try (StandIn standIn = new StandIn(work, false)) {
			Path proxyLog = standIn.proxy();
			String output = standIn.launcherJar("User=u,Password=p>OK").finish(0);
			assertTrue(Files.exists(standIn.localDir().resolve("lib/y-aris-client-webstart.jar")), output);
			assertTrue(Files.readString(proxyLog).contains("GET " + standIn.base + "lib/client.zip"));
			assertTrue(StandIn.command(output).contains(" -Dcom.obredor.modeling.client.useProxy=true"
				+ " -Dcom.obredor.modeling.client.proxyHost=127.0.0.1 -Dcom.obredor.modeling.client.proxyPort="
				+ standIn.options.get(1).substring(17) + " -Dcom.obredor.modeling.client.proxyAuthorization=dTpw "), output);
		}
	}

	@Test
	void aWrongPasswordAsksAgainAndCancelEndsTheLoader() throws Exception {
		try (StandIn standIn = new StandIn(work, false)) {
			standIn.proxy();
			String output = standIn.launcherJar("User=u,Password=x>OK;Cancel").finish(1);
			assertEquals(2, output.split("driver: pressing").length - 1, output);
			assertTrue(output.contains("driver: pressing Cancel in Unable to connect to the server using these proxy settings."),
				output);
			assertTrue(output.contains("\nUnable to connect to the server using these proxy settings."), output);
		}
	}
}
