package com.obredor.modeling.client.loader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The private JRE, endorsed jars and the debug log.
 */
class LoaderJobsTest
{
    @TempDir
    Path work;

    @Test
    void thePrivateJreIsFetchedOnceAndAgainWhenItsTagChanges() throws Exception
    {
        try (StandIn standIn = new StandIn(work, false))
        {
            standIn.configure("PrivateJRE=standin-1");
            String output = standIn.launcherJar(null).finish(0);
            Path local = standIn.localDir();
            assertTrue(StandIn.command(output).startsWith("\"" + local.resolve("jre/bin/javaw.exe") + "\" "), output);
            assertTrue(new String(Files.readAllBytes(local.resolve("localcache.dat")), StandardCharsets.ISO_8859_1)
                .replace("\0", "").contains("standin-1"));

            standIn.checkSecondRunFetchesNo("jre.zip");
            standIn.configure("PrivateJRE=standin-2");
            int fetched = standIn.requests().split("jre.zip").length;
            standIn.launcherJar(null).finish(0);
            assertTrue(standIn.requests().split("jre.zip").length > fetched);
        }
    }

    @Test
    void endorsedJarsHoldTheContainerOfTheInProcessStart() throws Exception
    {
        try (StandIn standIn = new StandIn(work, false))
        {
            standIn.checkEndorsedContainer();
        }
    }

    @Test
    void theDebugLogNamesTheCallersOfItsTimingLines() throws Exception
    {
        try (StandIn standIn = new StandIn(work, false))
        {
            standIn.checkDebugLog();
        }
    }
}
