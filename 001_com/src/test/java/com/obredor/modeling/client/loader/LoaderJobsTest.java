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
			standIn.configure("PrivateJRE=standin-1");
			String output = standIn.launcherJar(null).finish(0);
			assertTrue(StandIn.command(output).startsWith(standIn.localDir().resolve("jre/bin/java") + " "), output);
			assertTrue(standIn.container().contains("showGUI"));

			standIn.checkSecondRunFetchesNo("jre_linux.zip");
			standIn.configure("PrivateJRE=standin-2");
			int fetched = standIn.requests().split("jre_linux.zip").length;
			standIn.launcherJar(null).finish(0);
			assertTrue(standIn.requests().split("jre_linux.zip").length > fetched);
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
