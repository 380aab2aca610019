package com.obredor.modeling.client.loader;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the user sees when the server or the client fails.
 */
class ErrorsTest
{
  @TempDir
  Path work;

  @Test
  void anUnreachableServerIsNamedAndTheLoaderEnds() throws Exception
  {
    try (StandIn standIn = new StandIn(work, false))
    {
      // The server is stopped first; the loader still exits with 0 once OK is pressed in the
      // message naming the host.
      standIn.checkUnreachableServer();
    }
  }

  @Test
  void aMissingClientIsReportedAndNothingIsStarted() throws Exception
  {
    try (StandIn standIn = new StandIn(work, false))
    {
      standIn.checkMissingClient();
    }
  }

  @Test
  void aClientArchiveThatBreaksOffIsReportedAndNothingIsStarted() throws Exception
  {
    try (StandIn standIn = new StandIn(work, false))
    {
      // Halving the served client.zip makes extraction fail, and then no start command may be
      // logged.
      standIn.checkTruncatedClientArchive();
    }
  }

  @Test
  void aPackedJarThatCannotBeUnpackedIsReportedAndNothingIsStarted() throws Exception
  {
    try (StandIn standIn = new StandIn(work, false))
    {
      standIn.checkCorruptPackedJar();
    }
  }

  @Test
  void aFailingStartIsLoggedInTheTempDir() throws Exception
  {
    try (StandIn standIn = new StandIn(work, false))
    {
      standIn.checkFailingStartLogged();
    }
  }
}
