/*
 * Starts the loader against an HTTPS server whose certificate no trust store knows and answers the
 * certificate dialog with Proceed. Afterwards the test opens the trust stores to find the server's
 * certificate in them.
 */
package com.obredor.modeling.client.loader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Downloads from an HTTPS server whose certificate the trust store does not know.
 */
class SslTest {
	@TempDir
	Path work;

	@Test
	void proceedKeepsTheCertificateInTheDownloadedTrustStoreOfTheClient() throws Exception {
		// The true argument is the only difference from the HTTP tests, which pass false.
		try (StandIn standIn = new StandIn(work, true)) {
			String output = standIn.launcherJar("Proceed").finish(0);
			Path cacerts = standIn.localDir().resolve("config/cacerts");
			assertTrue(serverCertificate(cacerts).getSubjectX500Principal().getName().contains("CN=localhost"), output);
			// The client command must point javax.net.ssl.trustStore at the cacerts file that was
			// downloaded into the local config dir.
			assertTrue(StandIn.command(output).contains(" -Djavax.net.ssl.trustStore=" + cacerts + " "), output);
			assertTrue(standIn.container().contains("parameter usessl=true"));
		}
	}

	@Test
	void withoutATrustStoreTheCertificateIsImportedIntoTheOneOfTheJre() throws Exception {
		try (StandIn standIn = new StandIn(work, true)) {
			Path jreTrustStore = work.resolve("jre-cacerts");
			// This option gives the loader's JVM a trust store under the temp dir; the certificate
			// must later be found in that file.
			standIn.options.add("-Djavax.net.ssl.trustStore=" + jreTrustStore);
			String output = standIn.launcherJar("Proceed").finish(0);
			assertTrue(output.contains("driver: pressing Proceed in The certificate of the server is not trusted by this Java"),
					output);
			assertTrue(serverCertificate(jreTrustStore).getSubjectX500Principal().getName().contains("CN=localhost"));
			// The download must go on after the import, so the client jar has to exist.
			assertTrue(Files.exists(standIn.localDir().resolve("lib/y-aris-client-webstart.jar")), output);
		}
	}

	private static X509Certificate serverCertificate(Path trustStore) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = Files.newInputStream(trustStore)) {
			// The store is opened with changeit, the same default password that AProxyProvider
			// falls back to.
			keyStore.load(in, "changeit".toCharArray());
		}
		// The server's certificate is expected under this alias in both stores.
		return (X509Certificate) keyStore.getCertificate("aris_localhost_0");
	}
}
