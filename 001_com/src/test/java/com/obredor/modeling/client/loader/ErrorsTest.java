/*
 * Drives the loader into failures, one StandIn check per case, and tests that each failure is
 * reported and that a broken run leaves nothing to start.
 */
package com.obredor.modeling.client.loader;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the user sees when the server or the client fails.
 */
class ErrorsTest {
	@TempDir
	Path work;

	@Test
	void anUnreachableServerIsNamedAndTheLoaderEnds() throws Exception {
		try (StandIn standIn = new StandIn(work, false)) {
			standIn.checkUnreachableServer();
		}
	}

	@Test
	void aMissingClientIsReportedAndNothingIsStarted() throws Exception {
		try (StandIn standIn = new StandIn(work, false)) {
			standIn.checkMissingClient();
		}
	}

	@Test
	void aClientArchiveThatBreaksOffIsReportedNothingIsStartedAndTheNextStartDownloadsItAgain() throws Exception {
		try (StandIn standIn = new StandIn(work, false)) {
			standIn.checkTruncatedClientArchive();
			// The loader jar must be absent after the truncated archive, so the next start finds
			// no installed client and downloads it again.
			assertFalse(Files.exists(standIn.localDir().resolve("lib/y-aris-client-loader.jar")));
		}
	}

	@Test
	void aFailingStartIsLoggedInTheTempDir() throws Exception {
		try (StandIn standIn = new StandIn(work, false)) {
			standIn.checkFailingStartLogged();
		}
	}
}
