/*
 * Covers loader jobs besides the plain client download, each through a check method of StandIn in
 * its own temp dir.
 */
package com.obredor.modeling.client.loader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The private JRE, endorsed jars, closing the download dialog and the debug log.
 */
class LoaderJobsTest {
	@TempDir
	Path work;

	@Test
	void thePrivateJreIsFetchedOnceAndAgainWhenItsTagChanges() throws Exception {
		try (StandIn standIn = new StandIn(work, false)) {
			// Both the JRE archive and the java it must produce under the local dir are the Linux
			// ones.
			standIn.checkPrivateJre("jre_linux.zip", standIn.localDir().resolve("jre/bin/java"));
			// The container must still have shown its GUI after the JRE step.
			assertTrue(standIn.container().contains("showGUI"));
		}
	}

	@Test
	void endorsedJarsHoldTheContainerOfTheInProcessStart() throws Exception {
		try (StandIn standIn = new StandIn(work, false)) {
			standIn.checkEndorsedContainer();
		}
	}

	@Test
	void closingTheDialogDuringTheExtractionWarnsButBeforeItEndsTheLoader() throws Exception {
		try (StandIn standIn = new StandIn(work, false)) {
			standIn.checkClosingTheDownloadDialog();
		}
	}

	@Test
	void theDebugLogNamesTheCallersOfItsTimingLines() throws Exception {
		try (StandIn standIn = new StandIn(work, false)) {
			standIn.checkDebugLog();
		}
	}
}
