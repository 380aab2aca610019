/*
 * Checks the private JRE, the container held in endorsed jars, and the debug log, each through a
 * StandIn on a new temporary directory.
 */
package com.obredor.modeling.client.loader;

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
            // The JRE comes as jre.zip and must unpack to jre/bin/javaw.exe in the local dir.
            standIn.checkPrivateJre("jre.zip", standIn.localDir().resolve("jre/bin/javaw.exe"));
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
