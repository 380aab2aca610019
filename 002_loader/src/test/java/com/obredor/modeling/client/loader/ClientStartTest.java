/*
 * Runs the launcher JAR and the in-process start against a StandIn built in a fresh temporary
 * directory, then checks the files left in the local dir, the start command and a second run. Each
 * test closes its StandIn through try-with-resources, so nothing carries over to the next test.
 */
package com.obredor.modeling.client.loader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The two main jobs: update and start from the launcher JAR, and the in-process start.
 */
class ClientStartTest
{
    /**
     * JUnit gives each test its own empty directory here.
     */
    @TempDir
    Path work;

    @Test
    void launcherJarDownloadsTheClientOnceAndBuildsItsWindowsCommand() throws Exception
    {
        try (StandIn standIn = new StandIn(work, false))
        {
            // finish(0) hands back the output of the run as text; the start command is searched
            // for in it below.
            String output = standIn.launcherJar(null).finish(0);
            Path local = standIn.localDir();
            // Each listed path must exist under the local dir after one run; the path is also the
            // assertion message, so a failure names the missing file.
            for (String file : new String[] { "lib/y-aris-client-loader.jar", "lib/y-aris-client-webstart.jar",
                "lib/y-standin-packed.jar", "config/arisclient.cfg", "config/applicationContext.xml", "config/log4j.cfg",
                "config/oem01/user.cfg" })
            {
                assertTrue(Files.exists(local.resolve(file)), file);
            }

            // the command is made for Windows: the quoted java of the JRE, then the client's class
            String command = output.lines().filter(l -> l.startsWith("\"")).findFirst().orElseThrow();
            // Splitting on single spaces turns the command into words; the first word is the
            // quoted java, which ends in java.exe followed by the closing quote.
            List<String> words = new ArrayList<>(Arrays.asList(command.trim().split(" ")));
            assertTrue(words.get(0).endsWith("java.exe\""), command);
            assertTrue(words.contains("-Daris.remote.dir=" + standIn.base), command);
            // The loader class must come after -cp, so it follows the class path and is taken as
            // the main class.
            assertTrue(words.indexOf(StandIn.LOADER) > words.indexOf("-cp"), command);
            // its class and arguments, run with this machine's java, start the client
            words.removeIf(w -> w.startsWith("\"") || w.startsWith("-X"));
            // What remains (the -D properties, -cp and its path, the class and its arguments) is
            // passed on as the arguments of this run.
            standIn.java(local, words.toArray(new String[0]));
            // The container reports the local dir it was given, which shows that the command
            // points the client at the same install.
            assertTrue(standIn.container().contains("getLocalDir=" + local));

            // A second run must not fetch client.zip again, because the client is already in the
            // local dir.
            standIn.checkSecondRunFetchesNo("client.zip");
        }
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
