/*
 * Calls the loader as a host would, through the applet life cycle and through startARIS, and
 * checks the result in the output and the local dir. The startARIS test first lays out an
 * installed loader JAR and a localcache.dat, runs once to update the loader JAR, then runs again
 * to start the client.
 */
package com.obredor.modeling.client.loader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The entry points that a host calls: the applet life cycle and startARIS.
 */
class HostEntryPointsTest
{
    @TempDir
    Path work;

    @Test
    void appletDownloadsAndBuildsTheCommandOfTheCodeParameter() throws Exception
    {
        try (StandIn standIn = new StandIn(work, false))
        {
            String output = standIn.host(work, "", "applet", standIn.base + "download/", "configuration=demo",
                "language=en-US").finish(0);
            assertTrue(Files.exists(standIn.localDir().resolve("lib/y-aris-client-webstart.jar")));
            String command = StandIn.command(output);
            assertTrue(command.contains(" " + StandIn.LOADER + " configuration demo language en-US appserver "
                + standIn.base.substring(7, standIn.base.indexOf("/aris")) + " usessl false codebase " + standIn.base
                + "download/"), command);
            // The applet life cycle has to reach destroy after the command is built.
            assertTrue(output.contains("applet host: destroy"), output);
        }
    }

    @Test
    void startArisInLauncherModeUpdatesTheLoaderJarThenStartsTheClient() throws Exception
    {
        try (StandIn standIn = new StandIn(work, false))
        {
            Path installed = Files.createDirectories(work.resolve("installed/lib"));
            // An empty JAR whose manifest carries only version 1.0.0 serves as the installed
            // loader, so the first startARIS has a loader JAR to replace.
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "1.0.0");
            new JarOutputStream(Files.newOutputStream(installed.resolve("y-aris-client-loader.jar")), manifest).close();
            writeLocalCache(installed.getParent().resolve("localcache.dat"), standIn.base);

            String output = standIn.host(installed.getParent(), "OK", "startARIS", "appletmode", "launcherapp").finish(0);
            assertTrue(output.contains("updated successfully"), output);
            // The replaced JAR must equal the served aris/lib/y-aris-client-loader.jar byte for
            // byte.
            assertArrayEquals(Files.readAllBytes(standIn.served.resolve("aris/lib/y-aris-client-loader.jar")),
                Files.readAllBytes(installed.resolve("y-aris-client-loader.jar")));

            // with the same build on both sides the client starts
            standIn.host(installed.getParent(), "close:Client container stand-in", "startARIS", "appletmode", "launcherapp");
            assertTrue(standIn.container().contains("parameter appletmode=launcherapp"));
        }
    }

    /**
     * localcache.dat as an installer writes it: no proxy, automatic update, the server.
     */
    private static void writeLocalCache(Path file, String remoteDir) throws IOException
    {
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file)))
        {
            // DataOutputStream writes each int as four bytes and each char of writeChars as two,
            // so the length is a count of characters. A remote dir of 20 characters gives the int
            // 20 followed by 40 bytes.
            out.writeInt(1165501217);
            out.writeInt(2);
            out.writeBoolean(false);
            out.writeInt(0);
            out.writeInt(0);
            out.writeBoolean(true);
            out.writeInt(remoteDir.length());
            out.writeChars(remoteDir);
            out.writeBoolean(false);
            out.writeInt(0);
        }
    }
}
