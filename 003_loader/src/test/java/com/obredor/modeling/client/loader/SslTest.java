package com.obredor.modeling.client.loader;

import static org.junit.jupiter.api.Assertions.assertFalse;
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
class SslTest
{
  @TempDir
  Path work;

  @Test
  void proceedKeepsTheCertificateInTheDownloadedTrustStoreOfTheClient() throws Exception
  {
    try (StandIn standIn = new StandIn(work, true))
    {
      // After Proceed, the client's downloaded config/cacerts must load as a JKS store with the
      // password changeit and hold the server's certificate under the alias aris_localhost_0.
      String output = standIn.launcherJar("Proceed").finish(0);
      Path cacerts = standIn.localDir().resolve("config/cacerts");
      KeyStore keyStore = KeyStore.getInstance("JKS");
      try (InputStream in = Files.newInputStream(cacerts))
      {
        keyStore.load(in, "changeit".toCharArray());
      }
      X509Certificate certificate = (X509Certificate) keyStore.getCertificate("aris_localhost_0");
      assertTrue(certificate.getSubjectX500Principal().getName().contains("CN=localhost"), output);
      // The start command must point the client at that store, and the container must see
      // usessl=true.
      assertTrue(StandIn.command(output).contains(" -Djavax.net.ssl.trustStore=" + cacerts + " "), output);
      assertTrue(standIn.container().contains("parameter usessl=true"));
    }
  }

  @Test
  void cancelEndsTheLoader() throws Exception
  {
    try (StandIn standIn = new StandIn(work, true))
    {
      // Cancel makes the loader exit with 255 and leaves no install dir behind.
      standIn.launcherJar("Cancel").finish(255);
      assertFalse(Files.exists(standIn.localDir()));
    }
  }
}
