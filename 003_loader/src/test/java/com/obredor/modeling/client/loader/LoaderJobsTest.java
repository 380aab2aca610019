package com.obredor.modeling.client.loader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The private JRE, endorsed jars, closing the download dialog, profiles and the debug log.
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
      // The JRE archive name is the pattern whose request count must stay the same on a second run
      // and grow when the PrivateJRE tag changes; the expected java is under the install dir's
      // jre/bin.
      standIn.checkPrivateJre("jre_linux.zip", standIn.localDir().resolve("jre/bin/java"));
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
  void closingTheDialogDuringTheExtractionWarnsButBeforeItEndsTheLoader() throws Exception
  {
    try (StandIn standIn = new StandIn(work, false))
    {
      standIn.checkClosingTheDownloadDialog();
    }
  }

  @Test
  void theListedProfilesAreFetched() throws Exception
  {
    try (StandIn standIn = new StandIn(work, false))
    {
      standIn.launcherJar(null).finish(0);
      // After a single start the profile must be fetched into profiles/BO, while profiles.txt must
      // not appear there.
      Path profiles = standIn.localDir().resolve("profiles/BO");
      assertTrue(Files.exists(profiles.resolve("bo-standin.profile")));
      assertFalse(Files.exists(profiles.resolve("profiles.txt")));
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
