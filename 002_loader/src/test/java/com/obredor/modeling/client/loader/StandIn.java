package com.obredor.modeling.client.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.ServedTree;

/**
 * Test helper: the stand-in download server with the served tree of the module under test, and
 * programs run as child processes against it. Each child gets the environment of the served
 * arisloader.cfg (install dir and user home under the work dir), its own temp dir and the log file
 * of the client container stand-in.
 */
final class StandIn implements AutoCloseable
{
    static final String LOADER = "com.obredor.modeling.client.loader.AArisLoader";

    final Path work;
    final Path served;
    final String base;
    final Path install;
    final Path home;
    final Path tmp;
    private final Path serverLog;
    private final Process server;
    private int runs = 0;

    /**
     * JVM options of the programs started from now on.
     */
    final List<String> options = new ArrayList<>();

    /**
     * Makes the served tree of the module (the current dir) in the work dir and starts the server.
     */
    StandIn(Path work, boolean https) throws Exception
    {
        this.work = work.toRealPath();
        int port = freePort();
        base = (https ? "https://localhost:" : "http://127.0.0.1:") + port + "/aris/";
        served = ServedTree.make(Paths.get(""), this.work, base);
        install = this.work.resolve("install");
        home = this.work.resolve("home");
        tmp = Files.createDirectories(this.work.resolve("tmp"));
        serverLog = this.work.resolve("server.log");
        List<String> command = new ArrayList<>(Arrays.asList("python3", "../stubs/serve.py", "--dir", served.toString(),
            "--host", https ? "localhost" : "127.0.0.1", "--port", Integer.toString(port)));
        if (https)
        {
            command.add("--https");
        }
        server = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(serverLog.toFile()).start();
        await(serverLog, log -> log.contains("serving"), 30);
    }

    private static int freePort() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts the proxy stand-in (stubs/tinyproxy.conf: user u, password p) and points the programs
     * started from now on at it.
     * 
     * @return the log of the proxy
     */
    Path proxy() throws Exception
    {
        int port = freePort();
        Path config = work.resolve("tinyproxy.conf");
        Files.writeString(config, Files.readString(Paths.get("../stubs/tinyproxy.conf")).replace("Port 8888", "Port " + port));
        Path log = work.resolve("proxy.log");
        new ProcessBuilder("tinyproxy", "-d", "-c", config.toString()).redirectErrorStream(true)
            .redirectOutput(log.toFile()).start();
        await(log, text -> text.contains("listening"), 30);
        // loopback addresses bypass the proxy unless no host is excluded
        options.addAll(Arrays.asList("-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port, "-Dhttp.nonProxyHosts="));
        return log;
    }

    /**
     * Writes a jar of the client container stand-in.
     */
    static void containerJar(Path jar) throws IOException
    {
        Path classes = Paths.get("target/test-classes");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar));
            Stream<Path> files = Files.walk(classes.resolve("com/obredor/modeling/client/container")))
        {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
            {
                zip.putNextEntry(new ZipEntry(classes.relativize(file).toString()));
                zip.write(Files.readAllBytes(file));
            }
        }
    }

    /**
     * Stops the download server.
     */
    void stopServer() throws InterruptedException
    {
        server.destroy();
        server.waitFor();
    }

    /**
     * Adds the line to the served arisloader.cfg.
     */
    void configure(String line) throws IOException
    {
        Path config = served.resolve("aris/config/arisloader.cfg");
        Files.writeString(config, Files.readString(config) + line + "\n");
    }

    /**
     * @return the install dir of the client that the served arisloader.cfg names
     */
    Path localDir()
    {
        return install.resolve("DownloadClient/" + base.replaceAll("^https?://([^:/]+):(\\d+)/.*", "$1_$2"));
    }

    /**
     * Starts java with the given arguments in the given dir.
     */
    Run java(Path dir, String... args) throws IOException
    {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-Djava.io.tmpdir=" + tmp);
        command.addAll(options);
        command.addAll(Arrays.asList(args));
        Path output = work.resolve("run" + ++runs + ".log");
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(output.toFile());
        builder.environment().put("LOADER_INSTALL_DIR", install.toString());
        builder.environment().put("LOADER_USER_HOME", home.toString());
        builder.environment().put("STANDIN_CONTAINER_LOG", work.resolve("container.log").toString());
        return new Run(builder.start(), output);
    }

    /**
     * Runs the launcher JAR, optionally through the dialog driver with the given answers.
     */
    Run launcherJar(String answers, String... args) throws IOException
    {
        if (answers == null)
        {
            List<String> all = new ArrayList<>(Arrays.asList("-jar", work.resolve("launcher.jar").toString()));
            all.addAll(Arrays.asList(args));
            return java(work, all.toArray(new String[0]));
        }
        return driven(work, work.resolve("launcher.jar"), answers, LOADER, "main", args);
    }

    /**
     * Runs the example host (examples/AppletHost) in the given dir; its dialogs get the answers.
     */
    Run host(Path dir, String answers, String... args) throws IOException
    {
        return driven(dir, work.resolve("webstart.jar"), answers, "AppletHost", "main", args);
    }

    /**
     * Runs a static method (String[]) in the given dir through the dialog driver, which gives the
     * answers to the dialogs (see {@link DialogDriver}).
     */
    Run driven(Path dir, Path classPath, String answers, String className, String method, String... args)
        throws IOException
    {
        List<String> all = new ArrayList<>(Arrays.asList("-Dstandin.answers=" + answers, "-cp",
            classPath + File.pathSeparator + System.getProperty("java.class.path"), DialogDriver.class.getName(),
            className, method));
        all.addAll(Arrays.asList(args));
        return java(dir, all.toArray(new String[0]));
    }

    /**
     * @return the start command of the client that the loader logged
     */
    static String command(String output)
    {
        return output.lines().filter(l -> l.contains(" " + LOADER + " ")).findFirst().orElseThrow(() -> new AssertionError(output));
    }

    /**
     * Starts the loader in-process: main with the module's classes and the client container
     * stand-in on the class path, the server as remote dir; its dialogs get the answers.
     */
    Run inProcess(String answers, String... args) throws IOException
    {
        List<String> all = new ArrayList<>(Arrays.asList("-Daris.remote.dir=" + base, "-DARISuser.home=" + home,
            "-Dstandin.answers=" + answers, "-cp",
            work.resolve("webstart.jar") + File.pathSeparator + System.getProperty("java.class.path"),
            DialogDriver.class.getName(), LOADER, "main"));
        all.addAll(Arrays.asList(args));
        return java(work, all.toArray(new String[0]));
    }

    /**
     * Checks the in-process start: it fetches the user configuration into the user profile dir and
     * starts the container, which gets the loader's dirs and parameters; closing it ends the
     * program.
     */
    void checkInProcessStart() throws Exception
    {
        Run run = inProcess("close:Client container stand-in", "configuration", "demo");
        String container = container();
        Path profile = home.resolve("ARIS");
        assertTrue(container.contains("getLocalDir=" + work), container);
        assertTrue(container.contains("getRemoteDir=" + base), container);
        assertTrue(container.contains("getUserProfileDir=" + profile), container);
        assertTrue(container.contains("parameter configuration=demo"), container);
        Path config = served.resolve("aris/config");
        assertEquals(Files.readString(config.resolve("demo.cfg")), Files.readString(profile.resolve("user.cfg")));
        assertEquals(Files.readString(config.resolve("bpprofile.cfg")), Files.readString(profile.resolve("bpprofile.cfg")));
        run.finish(0);
    }

    /**
     * Checks the private JRE: with PrivateJRE in arisloader.cfg the launcher JAR fetches the JRE
     * zip, records its tag in localcache.dat and starts the client with its java; a second run
     * fetches no JRE, another tag fetches it again.
     * 
     * @return the output of the first run
     */
    String checkPrivateJre(String zip, Path java) throws Exception
    {
        configure("PrivateJRE=standin-1");
        String output = launcherJar(null).finish(0);
        assertTrue(command(output).replace("\"", "").startsWith(java + " "), output);
        assertTrue(new String(Files.readAllBytes(localDir().resolve("localcache.dat")), StandardCharsets.ISO_8859_1)
            .replace("\0", "").contains("standin-1"));

        checkSecondRunFetchesNo(zip);
        configure("PrivateJRE=standin-2");
        int fetched = requests().split(zip).length;
        launcherJar(null).finish(0);
        assertTrue(requests().split(zip).length > fetched);
        return output;
    }

    /**
     * Checks that the launcher JAR downloads through the proxy with the credentials entered in
     * the proxy dialog, which reach the proxy alone, and passes the proxy on to the client.
     */
    void checkProxyDownload() throws Exception
    {
        Path proxyLog = proxy();
        String output = launcherJar("User=u,Password=p>OK").finish(0);
        assertTrue(Files.exists(localDir().resolve("lib/y-aris-client-webstart.jar")), output);
        assertTrue(Files.readString(proxyLog).contains("GET " + base + "lib/client.zip"));
        assertFalse(requests().contains("Authorization"), requests());
        assertTrue(command(output).contains(" -Dcom.obredor.modeling.client.useProxy=true"
            + " -Dcom.obredor.modeling.client.proxyHost=127.0.0.1 -Dcom.obredor.modeling.client.proxyPort="
            + options.get(1).substring(17) + " -Dcom.obredor.modeling.client.proxyAuthorization=dTpw "), output);
    }

    /**
     * Checks that a wrong proxy password brings the proxy dialog again, and that Cancel, or
     * closing the dialog, ends the loader with its message.
     */
    void checkWrongProxyPassword() throws Exception
    {
        proxy();
        String output = launcherJar("User=u,Password=x>OK;Cancel").finish(1);
        assertEquals(2, output.split("driver: pressing").length - 1, output);
        assertTrue(output.contains("driver: pressing Cancel in Unable to connect to the server using these proxy settings."),
            output);
        assertTrue(output.contains("\nUnable to connect to the server using these proxy settings."), output);
        output = launcherJar("close:@Unable to connect to the server using these proxy settings.").finish(1);
        assertTrue(output.contains("\nUnable to connect to the server using these proxy settings."), output);
    }

    /**
     * Checks that an endorsed jar, which alone holds the client container, gives the container to
     * the in-process start.
     */
    void checkEndorsedContainer() throws Exception
    {
        containerJar(Files.createDirectories(work.resolve("endorsed")).resolve("container.jar"));
        java(work, "-cp", served.resolve("aris/lib/y-aris-client-loader.jar").toString(), "-Daris.remote.dir=" + base, LOADER);
        assertTrue(container().contains("getLocalDir=" + work));
    }

    /**
     * Checks that the launcher JAR with the parameter logfile writes its timing lines, which name
     * their callers, into arislog.txt there.
     */
    void checkDebugLog() throws Exception
    {
        launcherJar(null, "logfile", work.resolve("log").toString()).finish(0);
        String log = Files.readString(work.resolve("log/arislog.txt"));
        assertTrue(log.contains("@init:"), log);
        assertFalse(log.contains("@printTime:"), log);
    }

    /**
     * Checks closing the download dialog: once the client is being extracted, closing only warns;
     * when the client is not downloaded, closing deletes the class path jar and ends the loader.
     */
    void checkClosingTheDownloadDialog() throws Exception
    {
        String closing = "close:Automatic update@The client is being started";
        String output = launcherJar(closing + ";OK").finish(0);
        assertTrue(output.contains("driver: pressing OK in Please do not close this window"), output);
        Path classPathJar = localDir().resolve("lib/y-aris-client-webstart.jar");
        assertTrue(Files.exists(classPathJar));
        launcherJar(closing).finish(1);
        assertFalse(Files.exists(classPathJar));
    }

    /**
     * Checks that the launcher JAR names the server it cannot reach, then ends.
     */
    void checkUnreachableServer() throws Exception
    {
        stopServer();
        String output = launcherJar("OK").finish(0);
        assertTrue(output.contains("driver: pressing OK in Unable to contact the server " + base.replaceAll(".*//([^:]+):.*", "$1")),
            output);
    }

    /**
     * Checks that the launcher JAR reports a client missing on the server and starts nothing.
     */
    void checkMissingClient() throws Exception
    {
        Files.delete(served.resolve("aris/lib/client.zip"));
        String output = launcherJar("OK").finish(0);
        assertTrue(output.contains("driver: pressing OK in An error occurred during the automatic update of the client."
            + " Unable to download "), output);
        assertTrue(output.contains("client.zip"), output);
        assertFalse(output.contains(" " + LOADER + " "), output);
    }

    /**
     * Checks that a client archive that breaks off is reported and that nothing is started.
     */
    void checkTruncatedClientArchive() throws Exception
    {
        Path zip = served.resolve("aris/lib/client.zip");
        byte[] bytes = Files.readAllBytes(zip);
        Files.write(zip, Arrays.copyOf(bytes, bytes.length / 2));
        checkExtractionErrorReported();
    }

    /**
     * Checks that a packed jar of the client archive that cannot be unpacked is reported and that
     * nothing is started.
     */
    void checkCorruptPackedJar() throws Exception
    {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(served.resolve("aris/lib/client.zip"))))
        {
            zip.putNextEntry(new ZipEntry("y-aris-client-webstart.jar"));
            zip.write(Files.readAllBytes(work.resolve("webstart.jar")));
            zip.putNextEntry(new ZipEntry("y-standin-packed.jar.pack.gz"));
            zip.write("not packed".getBytes(StandardCharsets.UTF_8));
        }
        checkExtractionErrorReported();
    }

    private void checkExtractionErrorReported() throws Exception
    {
        String output = launcherJar("OK").finish(0);
        assertTrue(output.contains("driver: pressing OK in The client could not be extracted completely"), output);
        assertFalse(output.contains(" " + LOADER + " "), output);
    }

    /**
     * Checks that the launcher JAR starts the client from an install dir whose path has a space.
     */
    static void checkInstallDirWithASpace(Path work) throws Exception
    {
        try (StandIn standIn = new StandIn(Files.createDirectories(work.resolve("with space")), false))
        {
            standIn.launcherJar(null).finish(0);
            assertTrue(standIn.container().contains("getLocalDir=" + standIn.localDir()));
        }
    }

    /**
     * Checks that a loader jar of the server without a manifest, which has no build number,
     * makes each start of the launcher JAR download the client again, and start it.
     */
    void checkLoaderJarWithoutManifest() throws Exception
    {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(served.resolve("aris/lib/y-aris-client-loader.jar"))))
        {
            zip.putNextEntry(new ZipEntry("standin/empty.txt"));
        }
        launcherJar(null).finish(0);
        int fetched = requests().split("client.zip").length;
        String output = launcherJar(null).finish(0);
        assertTrue(requests().split("client.zip").length > fetched, output);
        command(output);
    }

    /**
     * Checks that a start that fails (here: without the client container) is logged in the temp
     * dir.
     */
    void checkFailingStartLogged() throws Exception
    {
        java(work, "-cp", served.resolve("aris/lib/y-aris-client-loader.jar").toString(), LOADER).finish(0);
        try (Stream<Path> logs = Files.list(tmp))
        {
            assertTrue(logs.filter(f -> f.getFileName().toString().startsWith("StartARISFailed_")).anyMatch(
                f -> readLines(f).get(0).equals("class java.lang.ClassNotFoundException")));
        }
    }

    private static List<String> readLines(Path file)
    {
        try
        {
            return Files.readAllLines(file);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Checks that a second run of the launcher JAR with the same served build fetches none of the
     * files that the pattern matches.
     */
    void checkSecondRunFetchesNo(String pattern) throws Exception
    {
        int requests = requests().split(pattern).length;
        launcherJar(null).finish(0);
        assertEquals(requests, requests().split(pattern).length, requests());
    }

    /**
     * @return the lines the client container stand-in wrote, once it shows its window
     */
    String container() throws Exception
    {
        return await(work.resolve("container.log"), log -> log.contains("container: showGUI"), 60);
    }

    /**
     * @return the request lines of the server
     */
    String requests() throws IOException
    {
        return Files.readString(serverLog);
    }

    /**
     * Waits until the file's text fulfills the condition.
     */
    static String await(Path file, Predicate<String> condition, int seconds) throws Exception
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end)
        {
            if (Files.exists(file))
            {
                String text = Files.readString(file, StandardCharsets.UTF_8);
                if (condition.test(text))
                {
                    return text;
                }
            }
            Thread.sleep(200);
        }
        fail("timed out waiting for " + file + ":\n" + (Files.exists(file) ? Files.readString(file) : ""));
        return null;
    }

    /**
     * Stops the server and every process started with the work dir in its command line.
     */
    @Override
    public void close()
    {
        server.destroy();
        ProcessHandle.allProcesses()
            .filter(p -> p.info().commandLine().map(c -> c.contains(work.toString())).orElse(false))
            .forEach(ProcessHandle::destroyForcibly);
    }

    /**
     * A child process and the file of its output.
     */
    static final class Run
    {
        final Process process;
        final Path output;

        Run(Process process, Path output)
        {
            this.process = process;
            this.output = output;
        }

        /**
         * Waits for the end of the process.
         * 
         * @return its output
         */
        String finish(int expectedExitCode) throws Exception
        {
            assertTrue(process.waitFor(120, TimeUnit.SECONDS), "still running: " + output);
            String text = output();
            if (process.exitValue() != expectedExitCode)
            {
                fail("exit code " + process.exitValue() + ":\n" + text);
            }
            return text;
        }

        String output() throws IOException
        {
            return Files.readString(output, StandardCharsets.UTF_8);
        }
    }
}
