/*
 * Brings the local client installation up to date with the server and chooses the Java runtime the
 * client will start with. The constructor picks the dialog locale, shows the download dialog,
 * checks the connection and reads the client configuration, and it exits the process when either
 * of the last two fails. update then compares the build number in the local loader JAR before and
 * after downloading that JAR again, and decides whether the full client must be fetched. A full
 * download fetches config files, a client archive and optionally a JRE archive, checks the
 * archive's first bytes, extracts its entries on up to 16 worker threads (unpacking Pack200
 * entries into JARs), and deletes JARs in the lib directory that the archive no longer contains.
 * The download dialog, the local file cache and the lib directory under the cache's local dir are
 * shared by all steps, and m_config must be read by the constructor before update runs.
 */
package com.obredor.modeling.client.loader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * It is derived from {@link AAbstactUpdate}
 * This class is responsible to fully update the ARIS client.
 */
public class AArisAppletUpdate extends AAbstactUpdate
{
    /**
     * Suffix of packed archive entries, stored without its leading dot; code that strips it
     * removes one more character, so "x.jar.pack.gz" becomes "x.jar".
     */
    private final static String PACK_GZ = "pack.gz";
    private final static String APPLET = "applet";
    private final static String CONFIG_FOLDER = "/config/";
    public static final String JAR = ".jar";
    /**
     * Number of semaphore permits in extractZip, which is the largest number of extraction threads
     * running at the same time.
     */
    public static final int PARALLEL_THREAD_COUNT = 16;
    /**
     * Assigned by readClientConfig from the constructor; update reads the private JRE setting and
     * the client archive URL from it.
     */
    private AConfig m_config = null;
    public static final String IMPLEMENTATION_VERSION = "Implementation-Version";
    /**
     * Read from the stub once; it selects the dialog type, whether the language parameter is
     * parsed, whether the please-update notice is logged and whether a corrupt client archive is
     * written to disk.
     */
    private final boolean m_isAppletReplacementJAR;

    public AArisAppletUpdate(String platform, AArisLoader stub, URL appletConfigURL)
    {
        // The constructor prepares the dialog and configuration that update relies on; a failed
        // connection check exits with status 1 and an unreadable configuration exits with status
        // 0, so a constructor that returns normally has assigned m_config.
        super(platform, stub);
        this.m_isAppletReplacementJAR = stub.isAppletReplacementJAR();
        Locale locDialog = Locale.getDefault();
        if (this.m_isAppletReplacementJAR)
        {
            String language = stub.getParameter("language");
            if (language != null)
            {
                // The language parameter is used only when it splits into exactly two parts, e.g.
                // "de-DE" gives Locale("de", "DE"); "de" or "de-DE-x" keep the default locale.
                String[] split = language.split("-");
                if (split != null && split.length == 2)
                {
                    locDialog = new Locale(split[0], split[1]);
                }
            }
        }

        // The dialog is created and shown before the connection check, so the checking status text
        // is visible while the check runs.
        m_downloadDialog = DownloadBaseDialog.createDownloadDialog(m_platform, m_isAppletReplacementJAR, locDialog);
        m_downloadDialog.setVisible(true);
        m_downloadDialog.setStatusText(AProxyUserDialog.getPropertyFile(locDialog).getProperty("ARIS_IS_CHECKING.STR"));
        DownloadInfo infoLoaderJar = this.getDownloadInfoForARISLoaderJAR();
        final AProxyProvider proxyProvider = stub.getProxyProvider();
        // The loader JAR's download info is passed with the proxy provider; a false result ends
        // the process before any configuration is read.
        final boolean isConnectSuccessful = this.getLocalFileCache().checkConnection(infoLoaderJar, this.m_downloadDialog,
            this.m_isAppletReplacementJAR, locDialog, proxyProvider);
        if (!isConnectSuccessful)
        {
            System.exit(1);
        }

        if (!this.m_isAppletReplacementJAR)
        {
            // Only the dialog of the non-replacement mode is kept on top of other windows.
            this.m_downloadDialog.setAlwaysOnTop(true);
        }
        try
        {
            this.readClientConfig(appletConfigURL, proxyProvider);
        }
        catch (IOException e)
        {
            // The IOException from reading the configuration is logged first, then an error dialog
            // naming the host of the configuration URL blocks until it is dismissed.
            this.m_downloadDialog.logMessage(e.getMessage(), e);
            JOptionPane.showMessageDialog(this.m_downloadDialog.getDialog(),
                AArisAppletUpdate.format(this.m_downloadDialog.getStringFromLoaderProperties("UNABLE_TO_CONTACT_SERVER.DBI"),
                    appletConfigURL.getHost()),
                this.m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_NOT_SUCCESSFULL.DBT"),
                JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
    }

    private void readClientConfig(URL appletConfigURL, AProxyProvider proxyProvider) throws IOException
    {
        // AConfig does the reading; its IOException propagates to the constructor's handler, which
        // ends the process.
        this.m_config = new AConfig(appletConfigURL, proxyProvider);
    }

    /**
     * Return cached config
     */
    @Override
    protected AConfig getConfig()
    {
        return this.m_config;
    }

    /**
     * Create file cache
     */
    @Override
    protected ALocalFileCache createFileCache()
    {
        // The cache is built from the stub's local and remote directories.
        return new ALocalFileCache(this.m_stub.getLocalDir(), this.m_stub.getRemoteDir());
    }

    /**
     * This method performs the update of the ARIS client
     */
    @Override
    public boolean update(boolean usePrivateJRE)
    {
        // Returns false when the config directory cannot be set up or any step throws
        // ALoaderException, and true otherwise.
        final String sConfigDir = this.getLocalDir() + CONFIG_FOLDER;
        final File configDir = new File(sConfigDir);
        // When checkDir reports false the method returns before the try block, so nothing is
        // downloaded and the cache write in the finally block does not run.
        if (!ALoaderHelper.checkDir(sConfigDir))
        {
            this.ReportError(
                AArisAppletUpdate.format(this.m_downloadDialog.getStringFromLoaderProperties("UNABLE_TO_CREATE_DIRECTORY.STR"),
                    configDir.getAbsolutePath()),
                this.m_downloadDialog);
            return false;
        }
        try
        {
            ALoaderHelper.checkDir(this.getLocalDir());
            final DownloadInfo infoLoaderJar = this.getDownloadInfoForARISLoaderJAR();
            // buildNumber is read before the loader JAR is downloaded again and newBuildNumber
            // afterwards; a changed loader JAR makes them differ, e.g. 100 locally and 101 after
            // the download, which triggers the full download.
            final int buildNumber = this.getBuildNumber();
            final ALocalFileCache localFileCache = this.getLocalFileCache();
            localFileCache.download(infoLoaderJar, this.m_downloadDialog);
            // Both this JAR and the loader JAR are requested on every update, independent of the
            // download decision below.
            localFileCache.download(new DownloadInfo("/lib/sapjco3.jar", true), this.m_downloadDialog);
            final int newBuildNumber = this.getBuildNumber();
            boolean downloadFilesDueToPrivateJRE = false;
            if (usePrivateJRE)
            {
                this.m_downloadDialog.logResource("DOWNLOAD_USING_PRIVATE_JRE.DBI");
                // The comparison ignores case; when the cache already records the configured JRE,
                // nothing changes and no download is forced for this reason.
                if (!localFileCache.getPrivateJRE().equalsIgnoreCase(this.m_config.getPrivateJRE()))
                {
                    downloadFilesDueToPrivateJRE = true;
                    localFileCache.setPrivateJRE(this.m_config.getPrivateJRE());
                    this.m_downloadDialog.logMessage(this.m_downloadDialog.getStringFromLoaderProperties("USING_PRIVATE_JRE_TAG.DBI")
                        + " " + this.m_config.getPrivateJRE());
                }
            }
            if (this.m_isAppletReplacementJAR)
            {
                // -1 stands for an unknown build, so the notice is logged only when both numbers
                // are known and differ; it only informs, and the update continues.
                if (newBuildNumber != -1 && buildNumber != -1)
                {
                    if (newBuildNumber != buildNumber)
                    {
                        this.m_downloadDialog.logMessage("---------------------------- >");
                        this.m_downloadDialog.logResource("PLEASE_UPDATE_LOADER.DBI");
                        this.m_downloadDialog.logMessage("< ----------------------------");
                    }
                }
            }
            if (this.isDownloadNeeded(buildNumber, newBuildNumber, downloadFilesDueToPrivateJRE))
            {
                final String strClientZIPDownloadURL = this.m_config.getClientZIPDownloadURL();
                // With a configured URL the archive is stored as "/client.zip" under the local
                // dir, otherwise as "/lib/client.zip"; setRemoteURL receives null in the second
                // case.
                final DownloadInfo clientZip = new DownloadInfo((strClientZIPDownloadURL != null ? "/" : "/lib/")
                    + "client.zip", false);
                clientZip.setRemoteURL(strClientZIPDownloadURL);

                this.m_downloadDialog.setStatusText(this.m_downloadDialog.getStringFromLoaderProperties("DOWNLOADING_FILES.DBI"));
                // The download must finish first, because extractClientArchive reads the archive
                // from the file it was stored in.
                this.downloadClientJars(clientZip, usePrivateJRE);
                this.extractClientArchive(clientZip);
                if (usePrivateJRE)
                {
                    this.m_downloadDialog.setStatusText(this.m_downloadDialog.getStringFromLoaderProperties("EXTRACTING_PRIVATE_JRE.DBI"));
                    // The jre.zip requested by downloadClientJars is extracted into "jre/" under
                    // the local dir; extractJre deletes the zip afterwards.
                    this.extractJre(localFileCache.getLocalDir() + "/lib/" + "jre" + ".zip",
                        localFileCache.getLocalDir() + "/" + "jre" + "/");
                    final String extractedJRE = localFileCache.getLocalDir() + "/" + "jre" + "/" + "bin";
                    ALoaderHelper.setExtractedJRE(extractedJRE);
                    this.m_downloadDialog.logMessage(this.m_downloadDialog.getStringFromLoaderProperties("EXTRACTED_PRIVATE_JRE.DBI")
                        + " " + extractedJRE);
                }
            }
            else
            {
                // Without a download a previously extracted JRE is reused: first jre/bin, then
                // jre/jre/bin; when neither holds javaw.exe the extracted JRE is not set and only
                // a message is logged.
                if (usePrivateJRE)
                {
                    File javaw = new File(localFileCache.getLocalDir() + "/" + "jre" + "/" + "bin" + "/" + "javaw"
                        + ".exe");
                    if (javaw.exists())
                    {
                        this.m_downloadDialog.logMessage(this.m_downloadDialog.getStringFromLoaderProperties("USING_PRIVATE_JRE.DBI")
                            + "  " + localFileCache.getLocalDir() + "/" + "jre" + "/" + "bin");
                        ALoaderHelper.setExtractedJRE(localFileCache.getLocalDir() + "/" + "jre" + "/" + "bin");
                    }
                    else
                    {
                        this.m_downloadDialog.logMessage(AArisAppletUpdate.format(
                            this.m_downloadDialog.getStringFromLoaderProperties("UNABLE_TO_USE_PRIVATE_JRE.STR"),
                            this.m_config.getPrivateJRE(), javaw.getAbsolutePath()));
                        javaw = new File(
                            localFileCache.getLocalDir() + "/" + "jre" + "/jre" + "/" + "bin" + "/" + "javaw" + ".exe");
                        this.m_downloadDialog.logMessage(this.m_downloadDialog
                            .getStringFromLoaderProperties("TRY_TO_SEARCH_FOR_JRE_IN_PATH.STR") + " "
                            + javaw.getAbsolutePath());
                        if (javaw.exists())
                        {
                            this.m_downloadDialog.logMessage(this.m_downloadDialog.getStringFromLoaderProperties("USING_EXISTING_JRE.STR")
                                + " " + localFileCache.getLocalDir() + "/" + "jre" + "/jre" + "/" + "bin");
                            ALoaderHelper.setExtractedJRE(localFileCache.getLocalDir() + "/" + "jre" + "/jre" + "/" + "bin");
                        }
                        else
                        {
                            this.m_downloadDialog.logResource("NO_APPROPRIATE_JRE_FOUND.STR");
                        }
                    }
                }
            }
            // download the SSO plugin
            localFileCache.download(new DownloadInfo("/plugins/" + "ssocltplugin" + JAR, true), this.m_downloadDialog);
        }
        catch (ALoaderException ex)
        {
            // Any ALoaderException from the steps above is reported, the dialog is hidden and the
            // update fails.
            this.ReportError(ex, this.m_downloadDialog);
            m_downloadDialog.setVisible(false);
            return false;
        }
        finally
        {
            // Runs after success, after an ALoaderException and after any other exception, so the
            // cache state is written once downloads have been attempted.
            this.getLocalFileCache().writeFile(this.m_downloadDialog);
        }

        this.m_downloadDialog.setStatusText(this.m_downloadDialog.getStringFromLoaderProperties("PREPARE_START_COMMAND.STR"));
        return true;
    }

    private boolean isDownloadNeeded(int buildNumber, int newBuildNumber, boolean downloadFilesDueToPrivateJRE)
    {
        // The loader's debug download flag alone is enough to force a full download.
        final boolean debugDownloadClientPerIDE = AArisLoader.isDebugDownloadClientPerIDE();
        final boolean newBuildNumberUnequalExistingOne = newBuildNumber != buildNumber;
        final boolean existingBuildNumberUndefined = buildNumber == -1;

        if (debugDownloadClientPerIDE)
        {
            this.m_downloadDialog.setStatusText("download starts because debugging in Idea");
        }
        // The three reason lines appear only when the old build is known and differs; with an
        // unknown old build, e.g. -1 and 101, only the not-detected line is shown, although the
        // numbers also differ.
        if (newBuildNumberUnequalExistingOne && !existingBuildNumberUndefined)
        {
            this.m_downloadDialog.setStatusText(
                this.m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_REASON_BUILDNUMBER_UNEQUAL.STR"));
            this.m_downloadDialog
                .setStatusText(this.m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_REASON_BUILDNUMBER_EXISTING.STR")
                    + " " + buildNumber);
            this.m_downloadDialog
                .setStatusText(this.m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_REASON_BUILDNUMBER_NEW.STR")
                    + " " + newBuildNumber);
        }
        if (existingBuildNumberUndefined)
        {
            this.m_downloadDialog.setStatusText(
                this.m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_REASON_BUILDNUMBER_NOT_DETECTED.STR"));
        }
        if (downloadFilesDueToPrivateJRE)
        {
            this.m_downloadDialog.setStatusText(
                this.m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_REASON_DOWNLOAD_DUE_TO_PRIVATE_JRE.STR"));
        }
        // The OR short-circuits, so neededFilesDoNotExist runs, and logs missing files, only when
        // all other reasons are false; e.g. with builds 100 and 100, no debug flag and no JRE
        // change, the three config files decide.
        return debugDownloadClientPerIDE || downloadFilesDueToPrivateJRE
            || newBuildNumberUnequalExistingOne || existingBuildNumberUndefined
            || this.neededFilesDoNotExist(this.m_downloadDialog);
    }

    private DownloadInfo getDownloadInfoForARISLoaderJAR()
    {
        // This is the same file under the lib directory that getBuildNumber reads the version
        // from.
        return new DownloadInfo("/lib/" + "y-aris-client-loader" + AArisAppletUpdate.JAR, false);
    }

    /**
     * Returns -1 when either the loader or the webstart JAR is missing or the loader JAR has no
     * version, which forces a download. Returns 0 when a JAR cannot be read.
     */
    private int getBuildNumber()
    {
        try
        {
            final File loaderJar = new File(this.getDirectoryForDownloadedJARs() + "y-aris-client-loader" + JAR);
            final File webstartJar = new File(this.getDirectoryForDownloadedJARs() + "y-aris-client-webstart" + JAR);
            // The webstart JAR is only checked for existence; the version comes from the loader
            // JAR alone.
            if (!loaderJar.exists() || !webstartJar.exists())
            {
                return -1;
            }
            try (JarFile jf = new JarFile(loaderJar))
            {
                Manifest mf = jf.getManifest();
                // A JAR without a manifest gives null here and so -1. An IOException gives 0,
                // which counts as a known build, so two unreadable reads compare equal and do not
                // force a download by themselves.
                String version = mf == null ? null : mf.getMainAttributes().getValue(AArisAppletUpdate.IMPLEMENTATION_VERSION);
                return this.getBuildVersionFromImplementationVersionInManifest(version);
            }
        }
        catch (IOException e)
        {
            return 0;
        }
    }

    private boolean neededFilesDoNotExist(IDownloadDialog downloadDialog)
    {
        // These are the same three config files that downloadClientJars fetches.
        final String sConfigDir = this.getLocalDir() + CONFIG_FOLDER;
        // All three files are checked without stopping at the first missing one, so every missing
        // file is logged and reported.
        final boolean existsArisClientCFG = this.existsNecessaryFile(new File(sConfigDir + "arisclient.cfg"), downloadDialog);
        final boolean existsApplicationContextXML = this.existsNecessaryFile(new File(sConfigDir + "applicationContext.xml"), downloadDialog);
        final boolean existsLog4jCFG = this.existsNecessaryFile(new File(sConfigDir + "log4j.cfg"), downloadDialog);
        if (!existsArisClientCFG)
        {
            this.m_downloadDialog.setStatusText(
                this.m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_REASON_FILE_MISSING.STR") + " " + "arisclient.cfg");
        }
        if (!existsApplicationContextXML)
        {
            this.m_downloadDialog.setStatusText(
                this.m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_REASON_FILE_MISSING.STR") + " "
                    + "applicationContext.xml");
        }
        if (!existsLog4jCFG)
        {
            this.m_downloadDialog.setStatusText(
                this.m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_REASON_FILE_MISSING.STR") + " " + "log4j.cfg");
        }
        return !existsArisClientCFG || !existsApplicationContextXML || !existsLog4jCFG;
    }

    private boolean existsNecessaryFile(File necessaryFile, IDownloadDialog downloadDialog)
    {
        // A missing file is logged with its absolute path.
        final boolean exists = necessaryFile.exists();
        if (!exists)
        {
            downloadDialog.logMessage(
                this.m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_NECESSARY_FILE_DOES_NOT_EXIST.DBI")
                    + " " + necessaryFile.getAbsolutePath());
        }
        return exists;
    }

    /**
     * A missing or empty version gives -1. A non-numeric last segment is logged and also gives -1.
     */
    private int getBuildVersionFromImplementationVersionInManifest(String version)
    {
        if (version == null || version.length() == 0)
        {
            return -1;
        }
        // The build is the part after the last dot, e.g. "10.0.12345" gives "12345" and 12345;
        // without a dot, lastIndexOf gives -1 and the whole string is parsed, so "abc" is logged
        // and gives -1.
        final int index = version.lastIndexOf(".");
        version = version.substring(index + 1);
        int buildNumber = -1;
        try
        {
            buildNumber = Integer.valueOf(version);
            return buildNumber;
        }
        catch (NumberFormatException e)
        {
            if (this.m_downloadDialog != null)
            {
                this.m_downloadDialog.logResource("DOWNLOAD_CLIENT_UNABLE_TO_GET_BUILD_NUMBER_FROM_JAR.ERR", e);
            }
        }
        return buildNumber;
    }

    private String getDirectoryForDownloadedJARs()
    {
        return this.getLocalFileCache().getLocalDir() + "/" + "lib" + "/";
    }

    private void extractJre(String zipFile, String target)
    {
        // Unpacks the JRE archive entry by entry into the target directory, then deletes the
        // archive.
        final File zip = new File(zipFile);

        try
        {
            // A missing archive is only logged; the method returns without an error and the update
            // continues.
            if (!zip.exists())
            {
                this.m_downloadDialog.logMessage(
                    this.m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_UNABLE_TO_EXTRACT_PRIVATE_JRE.STR")
                        + " " + zipFile);
                return;
            }

            final FileInputStream fis = new FileInputStream(zipFile);
            final ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry ze = null;

            while ((ze = zis.getNextEntry()) != null)
            {
                // The entry name is appended to target, which ends with a slash, so "bin/x"
                // becomes ".../jre/bin/x".
                final String sFileOrDir = target + ze.getName();
                // An entry resolving outside target throws an IOException, caught below, which
                // stops the loop; files written before stay and the archive is still deleted.
                AArisAppletUpdate.checkInsideDirectory(target, sFileOrDir);
                if (ze.isDirectory())
                {
                    this.m_downloadDialog.logMessage(
                        this.m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_EXTRACT_PRIVATE_JRE_CREATE_DIR.STR")
                            + " " + sFileOrDir);
                    File dir = new File(sFileOrDir);
                    // Directory entries only create folders; file entries also create their
                    // parents in extractFile.
                    dir.mkdirs();
                }
                else
                {
                    this.m_downloadDialog.logMessage(
                        this.m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_EXTRACT_PRIVATE_JRE_EXTRACT_FILE.STR")
                            + " " + sFileOrDir);
                    AArisAppletUpdate.extractFile(sFileOrDir, zis);
                }
            }
            zis.close();
            fis.close();
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is caught before IOException, which is its superclass; this
            // order is required to log it with its stack trace.
            this.m_downloadDialog.logMessage(e.getLocalizedMessage(), e);
        }
        catch (IOException e)
        {
            this.m_downloadDialog.logMessage(e.getLocalizedMessage());
        }
        // The archive is deleted both after a complete extraction and after extraction stopped on
        // an IOException.
        zip.delete();
    }

    /**
     * Canonical paths resolve ".." and links, and Path.startsWith compares whole name elements;
     * with base "/c/jre/" the entry "../x" resolves to "/c/x" and throws, and "/c/jre2/a" is not
     * inside "/c/jre" either.
     */
    private static void checkInsideDirectory(String baseDir, String path) throws IOException
    {
        final File base = new File(baseDir).getCanonicalFile();
        final File target = new File(path).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath()))
        {
            throw new IOException("Archive entry is outside of the target directory: " + path);
        }
    }

    private static void extractFile(String target, ZipInputStream zis) throws IOException
    {
        final File f = new File(target);
        final File parent = new File(f.getParent());
        // Parent folders are created here, so a file entry works even when no directory entry for
        // its folder came first.
        parent.mkdirs();

        try (FileOutputStream fos = new FileOutputStream(target))
        {
            byte[] buf = new byte[4096];
            int bytesRead;
            // ZipInputStream returns -1 at the end of the current entry, so the copy stops at the
            // entry boundary and the stream is ready for the next getNextEntry call.
            while ((bytesRead = zis.read(buf)) > 0)
            {
                fos.write(buf, 0, bytesRead);
            }
        }
    }

    private void extractClientArchive(DownloadInfo clientZip) throws ALoaderException
    {
        // These in-memory bytes are used only to write a copy of the archive when the signature
        // check fails.
        final byte[] bytes = clientZip.getBytes();
        try
        {
            final String strCompleteFileNameClientZip = this.getLocalFileCache().getLocalDir() + clientZip.getFilename();
            // This stream serves only the signature check; extraction opens a fresh stream below
            // because the check has consumed the first bytes.
            InputStream inputStreamForClientZIP = new FileInputStream(new File(strCompleteFileNameClientZip));
            final boolean isCheckedSuccessfully = this.checkClientZIPFormat(bytes, inputStreamForClientZIP,
                    this.getDirectoryForDownloadedJARs());

            try
            {
                inputStreamForClientZIP.close();
            }
            catch (IOException ignore)
            {

            }

            // A failed check returns without extracting and without throwing, so the update
            // continues with the lib directory unchanged.
            if (isCheckedSuccessfully)
            {
                final File fileClientZip = new File(strCompleteFileNameClientZip);

                InputStream inputStreamForClientZIPAsFile;
                inputStreamForClientZIPAsFile = new FileInputStream(fileClientZip);
                this.extractZip(inputStreamForClientZIPAsFile);

                try
                {
                    inputStreamForClientZIPAsFile.close();
                }
                catch (IOException e)
                {
                    m_downloadDialog.logMessage("", e);
                }

                // The archive file is deleted only after extractZip returns normally; when
                // extractZip throws, the file stays on disk.
                fileClientZip.delete();
            }
        }
        catch (FileNotFoundException e)
        {
            // A FileNotFoundException from either stream is logged and the update continues
            // without extraction.
            this.m_downloadDialog.logResource("DOWNLOAD_CLIENT_EXTRACT_ERROR_CLIENT_ZIP.STR", e);
        }
    }

    private void extractZip(InputStream inputStreamForClientZIP) throws ALoaderException
    {
        // Extracts every archive entry into the lib directory, in two phases: all entries are read
        // on this thread, then written in parallel.
        final String directoryForDownloadedJARs = this.getDirectoryForDownloadedJARs();

        final ConcurrentLinkedQueue<MyRunnable> lstRunnablesWithErrors = new ConcurrentLinkedQueue<>();
        this.m_downloadDialog.setStatusText(
            this.m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_EXTRACT_PREPARE.STR"));

        ZipInputStream zis = null;
        try
        {
            zis = new ZipInputStream(inputStreamForClientZIP);
            ZipEntry ze = null;
            final ConcurrentLinkedQueue<MyRunnable> lstRunnables = new ConcurrentLinkedQueue<>();
            final List<String> lstNamesExtractedFiles = new ArrayList<>();
            final Semaphore available = new Semaphore(PARALLEL_THREAD_COUNT, true);
            // Each MyRunnable constructor reads its entry's bytes from zis, so all entries are
            // held in memory before any thread starts and the threads never touch the stream.
            while ((ze = zis.getNextEntry()) != null)
            {
                String strFileName = ze.getName();
                // Each entry gets its own Pack200 unpacker, so no unpacker is shared between
                // threads.
                lstRunnables.add(new MyRunnable(available, lstRunnables, zis, strFileName,
                        Pack200.newUnpacker(), lstRunnablesWithErrors));
                if (strFileName.endsWith(PACK_GZ))
                {
                    // Names are stored after stripping, e.g. "a.jar.pack.gz" as "a.jar", so
                    // tidyupDownloadDir recognises the JARs unpacked from packed entries.
                    strFileName = strFileName.substring(0, strFileName.length() - PACK_GZ.length() - 1);
                }
                lstNamesExtractedFiles.add(strFileName);
            }

            final long nBegin = System.currentTimeMillis();
            for (final MyRunnable run : lstRunnables)
            {
                // acquire blocks while 16 jobs hold permits; each job releases its permit when it
                // ends, so at most 16 threads run at once.
                available.acquire();
                new Thread(run, "Extracting: " + run.getFileName()).start();
            }

            // Polls every 500 ms until every job has removed itself, whether it succeeded or
            // failed; the logged count is the number of jobs still pending.
            while (!lstRunnables.isEmpty())
            {
                this.m_downloadDialog.logMessage(
                    AArisAppletUpdate.format(
                        this.m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_EXTRACTING.STR"),
                        lstRunnables.size()));
                Thread.sleep(500);
            }
            // The elapsed time is reported in whole seconds, truncated, e.g. 2700 ms gives 2.
            this.m_downloadDialog.logMessage(
                AArisAppletUpdate.format(
                    this.m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_EXTRACTING_SUCCEEDED.STR"),
                    (int) ((System.currentTimeMillis() - nBegin) / 1000.0)));

            // Tidy-up runs only after all threads have finished, so it sees the final set of JARs.
            tidyupDownloadDir(lstNamesExtractedFiles, directoryForDownloadedJARs);
            zis.close();
        }
        catch (Exception e)
        {
            // Any exception while reading entries, waiting or tidying up leads to the error
            // dialog, which throws ALoaderException and skips the per-entry error check below.
            this.m_downloadDialog.logResource("DOWNLOAD_CLIENT_EXTRACT_ERROR_CLIENT_ZIP.STR", e);
            this.showExtractionOrDownloadErrorMessageAndGiveUp(directoryForDownloadedJARs);
        }
        finally
        {
            // The finally block closes the stream when an exception leaves the try block.
            if (zis != null)
            {
                try
                {
                    zis.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Failures of single entries are reported only after all threads have finished and the
        // stream is closed. The call below throws ALoaderException, which ends the update with an
        // error.
        if (!lstRunnablesWithErrors.isEmpty())
        {
            // Every failed entry is logged with its own error before the single error dialog is
            // shown.
            for (final MyRunnable runnableWithError : lstRunnablesWithErrors)
            {
                this.m_downloadDialog.logMessage(
                    this.m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_ERROR_EXTRACTING_FILE.STR") + " "
                        + runnableWithError.getFileName(), runnableWithError.getError());
            }
            this.showExtractionOrDownloadErrorMessageAndGiveUp(directoryForDownloadedJARs);
        }
    }

    /**
     * Reads the first four bytes as one big-endian int and compares them with a fixed signature; a
     * file shorter than four bytes throws EOFException and gives false.
     */
    private boolean checkClientZIPFormat(byte[] bytes, InputStream inputStreamForClientZIP,
                                         String directoryForDownloadedJARs)
    {
        try
        {
            final DataInputStream in = new DataInputStream(inputStreamForClientZIP);
            final int signature = in.readInt();
            if (signature == 0x504B0304)
            {
                // Closing the DataInputStream also closes the caller's stream.
                in.close();
                return true;
            }

            //file corrupt
            final String stringFromLoaderProperties = this.m_downloadDialog
                .getStringFromLoaderProperties("DOWNLOAD_CLIENT_ERROR_CLIENT_ZIP_CORRUPT.STR");

            // In non-replacement mode the in-memory bytes are written to "clientzipstream.file" in
            // the lib directory, replacing an earlier copy; in replacement mode only the directory
            // is logged.
            if (!this.m_isAppletReplacementJAR)
            {
                final File file = new File(directoryForDownloadedJARs + "clientzipstream.file");
                this.m_downloadDialog.logMessage(stringFromLoaderProperties + " " + file.getAbsolutePath());

                if (file.exists())
                {
                    file.delete();
                }
                final FileOutputStream fos = new FileOutputStream(file);
                fos.write(bytes);
                fos.close();
                return false;
            }

            this.m_downloadDialog.logMessage(stringFromLoaderProperties + " " + directoryForDownloadedJARs);
            return false;
        }
        catch (Exception e)
        {
            // Any failure of the check itself is logged and treated as a failed check.
            this.m_downloadDialog.logResource("DOWNLOAD_CLIENT_ERROR_COULD_NOT_CHECK.STR", e);
            return false;
        }
    }

    /**
     * Deletes each file in the lib directory whose name ends in ".jar" (ignoring case) and is not
     * among the extracted names, except the loader and webstart JARs; e.g. an "old.jar" no longer
     * in the archive is deleted. Every Throwable is caught and logged, so tidy-up never fails the
     * update.
     */
    private void tidyupDownloadDir(List<String> lstNamesExtractedFiles, String directoryForDownloadedJARs)
    {
        try
        {
            this.m_downloadDialog.logMessage(this.m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_TIDY_UP.STR")
                + " " + directoryForDownloadedJARs);
            final File dirDownload = new File(directoryForDownloadedJARs);
            if (dirDownload.exists() && dirDownload.isDirectory())
            {
                File[] files = dirDownload.listFiles();
                if (files != null)
                {
                    for (File file : files)
                    {
                        String nameFileInDir = file.getName();
                        if (nameFileInDir != null && nameFileInDir.toLowerCase().endsWith(JAR))
                        {
                            if (nameFileInDir.equalsIgnoreCase("y-aris-client-loader" + JAR))
                            {
                                continue;
                            }
                            if (nameFileInDir.equalsIgnoreCase("y-aris-client-webstart" + JAR))
                            {
                                continue;
                            }
                            // contains needs an exact, case-sensitive match with an entry name
                            // collected in extractZip.
                            if (!lstNamesExtractedFiles.contains(nameFileInDir))
                            {
                                this.m_downloadDialog
                                    .logMessage(this.m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_TIDY_UP_DELETE.STR") + " "
                                        + nameFileInDir);
                                file.delete();
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            this.m_downloadDialog.logMessage(this.m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_TIDY_UP_ERROR.STR")
                + " " + directoryForDownloadedJARs, t);
        }
    }

    private void showExtractionOrDownloadErrorMessageAndGiveUp(String directoryForDownloadedJARs) throws ALoaderException
    {
        // The modal dialog blocks until it is dismissed, and names the lib directory.
        JOptionPane.showMessageDialog(this.m_downloadDialog.getDialog(),
            AArisAppletUpdate.format(this.m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_NOT_SUCCESSFULL.DBI"),
                directoryForDownloadedJARs),
            this.m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_NOT_SUCCESSFULL.DBT"),
            JOptionPane.ERROR_MESSAGE);
        // Exit with status 0 is queued on the Swing event thread rather than called here; the
        // method then always throws ALoaderException, so the caller never continues normally.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                System.exit(0);
            }
        });

        throw new ALoaderException(
            this.m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_GENERAL_ERROR.STR"));
    }

    public void updateLocalFileCacheLocalDir(String localDir)
    {
        // The same cache object is handed to the dialog, so the updater and the dialog both use
        // the new directory.
        final ALocalFileCache localFileCache = this.getLocalFileCache();
        localFileCache.setLocalDir(localDir);
        this.m_downloadDialog.setLocalFileCache(localFileCache);
    }

    /**
     * One extraction job per archive entry; it owns the entry's bytes and shares the pending
     * queue, the error queue and the semaphore with extractZip.
     */
    class MyRunnable implements Runnable
    {
        private final Semaphore m_available;
        private String m_strFileName;
        private Pack200.Unpacker m_unpacker;
        private ConcurrentLinkedQueue<MyRunnable> m_lstRunnables;
        private byte[] m_bytes;
        private ConcurrentLinkedQueue<MyRunnable> m_lstRunnablesWithErrors;
        /**
         * Set only when run fails; extractZip reads it after all jobs have finished.
         */
        private Throwable m_error = null;

        MyRunnable(Semaphore available, ConcurrentLinkedQueue<MyRunnable> lstRunnables,
                   ZipInputStream zis, String strFileName, Pack200.Unpacker unpacker,
                   ConcurrentLinkedQueue<MyRunnable> lstRunnablesWithErrors) throws IOException
        {
            this.m_lstRunnables = lstRunnables;
            this.m_lstRunnablesWithErrors = lstRunnablesWithErrors;
            // The entry is read in the constructor, on the thread walking the archive, so the job
            // must be created while zis is positioned at this entry.
            this.m_bytes = readEntryForParallel(zis);
            this.m_strFileName = strFileName;
            this.m_unpacker = unpacker;
            this.m_available = available;
        }

        @Override
        public void run()
        {
            try
            {
                m_downloadDialog.setStatusText(
                    m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_EXTRACT_SINGLE_FILE.STR")
                        + " " + this.m_strFileName);
                extractEntryForParallel(this.m_bytes, this.m_strFileName, this.m_unpacker);
                // The progress bar advances by the stored entry size, the number of bytes read
                // from the archive, not by the size written.
                m_downloadDialog.updateProgressBar(this.m_bytes.length);
            }
            catch (Throwable e)
            {
                // Throwable is caught so that Errors are recorded too and the code after the catch
                // always runs.
                this.m_error = e;
                // The job joins the error queue before it leaves the pending queue, so when
                // extractZip sees the pending queue empty, every failure is already in the error
                // queue.
                this.m_lstRunnablesWithErrors.add(this);
            }
            this.m_lstRunnables.remove(this);
            // The permit is released last; without it the loop that starts threads would block
            // once 16 jobs had run.
            this.m_available.release();
        }

        public Throwable getError()
        {
            return m_error;
        }

        public String getFileName()
        {
            return m_strFileName;
        }
    }

    private void extractEntryForParallel(final byte[] data, final String fileName, final Pack200.Unpacker unpacker)
            throws IOException
    {
        // Each failed attempt is logged and the extraction is repeated, up to 20 attempts in
        // total. When all of them fail, the entry fails.
        final int TRY_COUNT = 20;

        // Every attempt works on the same bytes and the same unpacker.
        int i = 0;
        while (i < TRY_COUNT)
        {
            try
            {
                extractEntryForParallelInternal(data, fileName, unpacker);
                return;
            }
            catch (Throwable t)
            {
                m_downloadDialog.logMessage(m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_ERROR_SINGLE_EXTRACTING_FILE.STR") + " " + fileName, t);
            }
            i++;
        }
        // The exception message is only the file name; the causes were logged per attempt.
        throw new IOException(fileName);
    }

    private void extractEntryForParallelInternal(byte[] data, String fileName, final Pack200.Unpacker unpacker)
            throws IOException
    {
        final String directoryForDownloadedJARs = getDirectoryForDownloadedJARs();
        // Entries are written relative to the lib directory.
        fileName = directoryForDownloadedJARs + fileName;
        // An entry resolving outside the lib directory throws an IOException, which is retried
        // like other failures and then reported for the entry.
        AArisAppletUpdate.checkInsideDirectory(directoryForDownloadedJARs, fileName);
        // contains is used here, endsWith in extractZip. For "a.jar.pack.gz" the bytes are
        // gunzipped, unpacked with Pack200 into JAR bytes and written as "lib/a.jar"; other
        // entries are written unchanged.
        if (fileName.contains(PACK_GZ))
        {
            data = unzip(data);
            if(data == null)
            {
                this.m_downloadDialog.logResource("DOWNLOAD_CLIENT_ERROR_EXTRACTING_NO_DATA_FILE.STR");
                return;
            }

            data = unpack(unpacker, data);
            if(data == null)
            {
                this.m_downloadDialog.logResource("DOWNLOAD_CLIENT_ERROR_EXTRACTING_NOT_POSSIBLE.STR");
                return;
            }

            this.m_downloadDialog.logMessageToLogFile("    " + AArisAppletUpdate.format(
                    this.m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_INFO_EXTRACTING.STR"),
                    fileName));
            // Strips ".pack.gz", the suffix plus its dot.
            fileName = fileName.substring(0, fileName.length() - PACK_GZ.length() - 1);
        }
        // The file is created or truncated and the bytes are written in full.
        writeFile(fileName, data);
    }

    private byte[] readEntryForParallel(ZipInputStream zis) throws IOException
    {
        // Reads the current entry until read returns 0 or -1; the whole entry is held in memory,
        // whatever its size.
        byte[] buffer = new byte[AArisLoader.BUF_SIZE];
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int bytesRead = -1;
        while (0 < (bytesRead = zis.read(buffer)))
        {
            bos.write(buffer, 0, bytesRead);
        }
        return bos.toByteArray();
    }

    private byte[] unzip(byte[] input) throws IOException
    {
        // Create the streams
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(input));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Transfer the decompressed bytes to the output buffer
        byte[] buf = new byte[AArisLoader.BUF_SIZE];

        int len = -1;
        // The whole decompressed content is collected in memory before it is returned.
        while (0 < (len = in.read(buf)))
        {
            out.write(buf, 0, len);
        }

        // Close the streams
        in.close();
        final byte[] bytes = out.toByteArray();
        out.close();
        return bytes;
    }

    private byte[] unpack(Pack200.Unpacker unpacker, byte[] input) throws IOException
    {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the JarOutputStream writes the archive's closing records, so toByteArray after
        // close returns a complete JAR.
        JarOutputStream jostream = new JarOutputStream(bos);

        unpacker.unpack(new ByteArrayInputStream(input), jostream);
        jostream.close();
        return bos.toByteArray();
    }

    private void writeFile(String fileName, byte[] data) throws IOException
    {
        File output = new File(fileName);
        // Any existing file of that name is overwritten.
        FileOutputStream fos = new FileOutputStream(output);
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        int bytesRead;
        while (0 < (bytesRead = bis.read(data)))
        {
            fos.write(data, 0, bytesRead);
        }
        fos.close();
    }

    private void downloadClientJars(DownloadInfo clientZip, boolean usePrivateJRE) throws ALoaderException
    {
        // Requests, in this order, three config files, the OEM profile's user.cfg, the client
        // archive and, with a private JRE, jre.zip; an ALoaderException from downloadFiles
        // propagates to update.
        final List<DownloadInfo> downloadInfos = new ArrayList<DownloadInfo>();
        downloadInfos.add(new DownloadInfo(CONFIG_FOLDER + "arisclient.cfg", false));
        downloadInfos.add(new DownloadInfo(CONFIG_FOLDER + "applicationContext.xml", false));
        downloadInfos.add(new DownloadInfo(CONFIG_FOLDER + "log4j.cfg", false));
        // ALoaderHelper.getOEMProfile chooses the config subfolder holding user.cfg.
        downloadInfos.add(new DownloadInfo(CONFIG_FOLDER +
            ALoaderHelper.getOEMProfile() + "/" + "user.cfg", true));
        downloadInfos.add(clientZip);
        if (usePrivateJRE)
        {
            this.m_downloadDialog.logResource("DOWNLOADING_JRE.DBI");
            downloadInfos.add(new DownloadInfo("/lib/" + "jre" + ".zip", false));
        }
        this.downloadFiles(downloadInfos);

        // In applet mode the webstart JAR is added to the class path
        if (APPLET.equalsIgnoreCase(this.m_stub.getParameter("appletmode")))
        {
            // appletmode is compared with "applet" ignoring case; only then is the webstart JAR
            // added to the class path.
            AClassPathAppender.addURL(this.getLocalDir() + "/lib/" + "y-aris-client-webstart" + JAR);
        }
        // downloadProfiles catches its own exceptions, so failures here do not stop the update.
        this.downloadProfiles("BO");
        this.downloadProfiles("SmartInput");
    }

    public static String format(String formatString, Object... args)
    {
        // Uses java.util.Formatter syntax with the default locale, e.g. "%1$s of %2$s" with "a"
        // and "b" gives "a of b"; a bad format throws an unchecked IllegalFormatException.
        final StringBuilder builder = new StringBuilder();
        final Formatter f = new Formatter(builder, Locale.getDefault());
        f.format(formatString, args);
        return builder.toString();
    }

    private Set<String> parseListFile(String helpListFileName, boolean helpFile) throws ALoaderException
    {
        // The list file is looked up under the local dir, joined with a backslash.
        File file = new File(this.getLocalDir() + "\\" + helpListFileName);
        if (!file.exists())
        {
            // A missing list gives an empty set and no error.
            return new HashSet<String>();
        }

        Set<String> helpFiles = new HashSet<String>();
        try
        {
            BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
            InputStreamReader streamReader = new InputStreamReader(is);
            BufferedReader in = new BufferedReader(streamReader);
            String line;
            while ((line = in.readLine()) != null)
            {
                line = line.trim();
                if (helpFile)
                {
                    // With helpFile true the last 12 characters of each trimmed line are dropped;
                    // a shorter line throws StringIndexOutOfBoundsException, which this catch does
                    // not handle. downloadProfiles passes false.
                    String baseName = line.substring(0, line.length() - 12);
                    helpFiles.add(baseName);
                }
                else
                {
                    // The set drops duplicate lines; an empty line is kept as an empty name.
                    helpFiles.add(line);
                }
            }

            in.close();
            // The list file is deleted after reading, so a second call without a new download
            // returns an empty set.
            file.delete();
        }
        catch (IOException e)
        {
            // The IOException is replaced by an ALoaderException naming only the list file.
            throw new ALoaderException("File not found: " + helpListFileName);
        }

        return helpFiles;
    }

    private void downloadProfiles(String profileType) throws ALoaderException
    {
        try
        {
            // For profileType "BO" the list is "/profiles/BO/profiles.txt" and an entry "x.jar" is
            // "/profiles/BO/x.jar".
            final String PROFILES_TXT = "/profiles/%1$s/profiles.txt";
            final String PROFILE = "/profiles/%1$s/%2$s";

            final String profileFileName = AArisAppletUpdate.format(PROFILES_TXT, profileType);
            DownloadInfo info = new DownloadInfo(profileFileName, true);
            info.setCompressed(false);
            ALocalFileCache localFileCache = this.getLocalFileCache();
            // The list is downloaded uncompressed with the dialog, and parseListFile then reads it
            // under the same name relative to the local dir.
            localFileCache.download(info, this.m_downloadDialog);
            Set<String> profileFiles = parseListFile(profileFileName, false);
            for (String helpFile : profileFiles)
            {
                final String fileName = AArisAppletUpdate.format(PROFILE, profileType, helpFile);
                info = new DownloadInfo(fileName, true);
                info.setCompressed(false);
                // Each listed file is downloaded uncompressed and without a dialog.
                localFileCache.download(info, null);
                String jarFileName = localFileCache.getLocalDir() + File.separator + fileName;
                File jarFile = new File(jarFileName);

                // The downloaded ".jar" is renamed to ".profile", for example "/profiles/BO/x.jar"
                // becomes "/profiles/BO/x.profile". A name without ".jar", such as an empty line,
                // is not renamed.
                int index = jarFileName.lastIndexOf(".jar");
                if (index < 0)
                {
                    continue;
                }
                jarFileName = jarFileName.substring(0, index) + ".profile";
                File profileFile = new File(jarFileName);

                // An existing ".profile" file is deleted first, since File.renameTo may fail when
                // the target exists on some platforms; the result of renameTo is not checked.
                profileFile.delete();

                jarFile.renameTo(profileFile);
            }
        }
        catch (Exception e)
        {
            // Any exception ends this profile type's remaining entries; it is only printed, and
            // the update continues with the next type.
            e.printStackTrace();
        }
    }
}
