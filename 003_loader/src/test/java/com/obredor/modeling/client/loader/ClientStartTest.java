/*
 * Each test starts its own StandIn on a fresh temp work dir with a plain HTTP server, and
 * try-with-resources closes it, which stops the server and every process whose command line
 * contains the work dir. The first test downloads and checks the install, then runs again; the
 * others leave the whole check to a StandIn helper.
 */
package com.obredor.modeling.client.loader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The two main jobs: update and start from the launcher JAR, and the in-process start.
 */
class ClientStartTest
{
  @TempDir
  Path work;

  @Test
  void launcherJarDownloadsTheClientOnceAndStartsItWithThePrivateJre() throws Exception
  {
    try (StandIn standIn = new StandIn(work, false))
    {
      // A null answers string runs launcher.jar with -jar directly, without the dialog driver;
      // finish(0) requires exit code 0 within 120 seconds.
      String output = standIn.launcherJar(null).finish(0);
      Path local = standIn.localDir();
      for (String file : new String[] { "lib/y-aris-client-loader.jar", "lib/y-aris-client-webstart.jar", "lib/y-standin-packed.jar",
          "config/arisclient.cfg", "config/applicationContext.xml", "config/log4j.cfg", "config/oem01/user.cfg", "localcache.dat" })
      {
        assertTrue(Files.exists(local.resolve(file)), file);
      }
      // The logged start command must call the private JRE's java under the install dir.
      assertTrue(output.contains(local.resolve("jre/bin/java") + " -Xmx256m"), output);
      assertTrue(standIn.container().contains("getLocalDir=" + local));

      // The pattern is split as a regular expression, so the alternation counts requests for both
      // archives, and neither count may grow on the second run.
      standIn.checkSecondRunFetchesNo("client.zip|jre_linux.zip");
      // Split gives one more piece than there are matches when text follows the last one, so three
      // pieces means both runs showed the container window.
      StandIn.await(work.resolve("container.log"), log -> log.split("showGUI").length == 3, 60);
    }
  }

  @Test
  void anInstallDirWithASpaceStartsTheClient() throws Exception
  {
    StandIn.checkInstallDirWithASpace(work);
  }

  @Test
  void aLoaderJarWithoutManifestMakesEachStartDownloadTheClient() throws Exception
  {
    try (StandIn standIn = new StandIn(work, false))
    {
      standIn.checkLoaderJarWithoutManifest();
    }
  }

  @Test
  void inProcessStartFetchesTheUserConfigurationAndStartsTheContainer() throws Exception
  {
    try (StandIn standIn = new StandIn(work, false))
    {
      standIn.checkInProcessStart();
    }
  }
}
