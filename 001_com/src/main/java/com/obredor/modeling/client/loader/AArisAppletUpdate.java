/*
 * Brings a local client installation up to date with a server and prepares a private Java runtime
 * before the client starts. The constructor shows a progress dialog, logs the running JAR's
 * version and Java details, checks the connection with the loader JAR's download info and reads
 * the remote configuration into m_config, exiting the process on failure. update() must run after
 * that: it fetches the certificate store, adds user-accepted certificates to it, downloads the
 * loader JAR, and compares build numbers from before and after that download to decide whether
 * config files, client.zip and a runtime archive are fetched and extracted. Extraction sets
 * m_strVersionWith, which update() reads right afterwards. Fatal extraction problems show a
 * message, schedule process exit and surface as ALoaderException.
 */
package com.obredor.modeling.client.loader;

import com.obredor.modeling.client.loader.ssl.AImportSSLCertificateTrustManager;
import com.obredor.modeling.client.loader.ssl.AImportSSLCertificates;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class AArisAppletUpdate extends AAbstactUpdate {
    /**
     * Suffix stripped from entry names before they are recorded for tidy-up and from the version
     * suffix taken from the core library entry.
     */
    private static final String PACK_GZ            = ".pack.gz";
    public static final String  JAR                = ".jar";
    private static final String IMPLEMENTATION_VERSION = "Implementation-Version";
    private static final String JRE_ZIP_NAME       = "jre.zip";
    private static final String JRE_ZIP_LINUX_NAME = "jre_linux.zip";
    /**
     * Number of attempts extractEntry makes per archive entry before recording it as failed.
     */
    public static final int     TRY_COUNT_UNPACK   = 100;

    /**
     * Filled by readClientConfig in the constructor; update() dereferences it, so the constructor
     * must have completed normally first.
     */
    private AConfig             m_config           = null;
    /**
     * Read once from the stub; it decides the dialog locale source, manifest logging, the version
     * mismatch notice, always-on-top, the needed-files check and whether the webstart JAR is added
     * to the class path.
     */
    private final boolean m_isAppletReplacementJAR;
    /**
     * Part of the core library entry name after its prefix, minus .pack.gz: an entry
     * "y-aris-common-core-1.2.jar.pack.gz" gives "-1.2.jar". It stays null unless extractZip sees
     * such an entry in this run.
     */
    private String m_strVersionWith;
    /**
     * Build number of the running JAR read from its own manifest; stays -1 when it is not a
     * replacement JAR or the value cannot be read.
     */
    private int     m_thisJarFilesVersion                   = -1;

    /**
     * The dialog is created and shown before the connection check so the user sees progress; a
     * failed connection exits with status 1, a failed config read shows an error naming the host
     * and exits with status 0.
     */
    AArisAppletUpdate( String p_platform, AArisLoader p_stub, URL appletConfigURL ) {
        super(p_platform, p_stub);
        m_isAppletReplacementJAR = p_stub.isAppletReplacementJAR();
        Locale locDialog = Locale.getDefault();
        // Only a replacement JAR takes its dialog locale from the "language" parameter; otherwise
        // the default locale is used.
        if (m_isAppletReplacementJAR) {
            String language = p_stub.getAppParameter("language");
            if (language != null) {
                String[] split = language.split("-");
                // Only a value with exactly one hyphen is used: "de-DE" gives language "de" and
                // country "DE", while "de" or "de-DE-x" keeps the default locale.
                if (split.length == 2) {
                    locDialog = new Locale(
                            split[0], split[1]);
                }
            }
        }

        // Must exist before logJARVersionAndJRE and the connection check, both of which report
        // through it.
        m_downloadDialog = DownloadBaseDialog.createDownloadDialog(m_platform,
                m_isAppletReplacementJAR, locDialog);
        m_downloadDialog.setVisible(true);

        m_downloadDialog.setStatusText(
                AProxyUserDialog.getPropertyFile(locDialog).getProperty("ARIS_IS_CHECKING.STR"));

        logJARVersionAndJRE();

        DownloadInfo infoLoaderJar = getDownloadInfoForARISLoaderJAR();

        AProxyProvider proxyProvider = p_stub.getProxyProvider();

        // createFileCache also stores the new cache in m_fileCache, so the cache used later by
        // update() is the one created here.
        final boolean isConnectSuccessful = createFileCache(
                proxyProvider).checkConnection(infoLoaderJar,
                    m_downloadDialog, m_isAppletReplacementJAR,
                    locDialog, p_stub);

        if( !isConnectSuccessful )
            System.exit(1);

        // A replacement JAR's dialog is left as a normal window; otherwise the dialog is kept
        // above other windows.
        if( !m_isAppletReplacementJAR )
            m_downloadDialog.setAlwaysOnTop(true);

        try {
            // Read only after the connection check has passed, so a server that cannot be reached
            // ends the process before this point.
            readClientConfig( appletConfigURL, proxyProvider );
        } catch ( final IOException e ) {
            m_downloadDialog.logMessage( e.getMessage(), e );
            JOptionPane.showMessageDialog(
                    m_downloadDialog.getDialog(),
                    format(
                            m_downloadDialog.getStringFromLoaderProperties("UNABLE_TO_CONTACT_SERVER.DBI"),
                            appletConfigURL.getHost() ),
                    m_downloadDialog .getStringFromLoaderProperties("DOWNLOAD_CLIENT_NOT_SUCCESSFULL.DBT"),
                    JOptionPane.ERROR_MESSAGE );
            System.exit( 0 );
        }
    }

    /**
     * Scans the manifest line list for an entry starting with Implementation-Version and takes the
     * element following it as the value, then stops at the first match. Any failure is only
     * logged, leaving m_thisJarFilesVersion at -1, which disables the later mismatch notice.
     */
    private void logJARVersionAndJRE() {
        if (m_isAppletReplacementJAR) {
            final String manifestPath = AArisLoader.getURLToResourceInMetaInfAsString("MANIFEST.MF");
            if ( manifestPath != null ) {
                try {
                    final List<String> colArgumentsFromManifest = AArisLoader.getPropertiesMapFromFile( manifestPath );
                    if( colArgumentsFromManifest != null) {
                        if( !colArgumentsFromManifest.isEmpty() ) {
                            for(int i = 0; i < colArgumentsFromManifest.size(); i++) {
                                String s = colArgumentsFromManifest.get( i );
                                if( s.startsWith( IMPLEMENTATION_VERSION ) ) {
                                    // A key found as the last element has no following value and
                                    // is skipped.
                                    if( i < colArgumentsFromManifest.size()-1 ) { // make sure that I never get an index of bounds
                                        final String downloaderVersion = colArgumentsFromManifest.get( i+1 );
                                        // m_downloadDialog is already set here, so a non-numeric
                                        // value is logged by the parsing method.
                                        m_thisJarFilesVersion = getBuildVersionFromImplementationVersionInManifest( downloaderVersion );
                                        m_downloadDialog.logMessage(
                                                m_downloadDialog.getStringFromLoaderProperties("DOWNLOADER_VERSION_JAR.STR")
                                                        + " " + downloaderVersion );
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable e){
                    // catch errors, because it's sufficient when this information cannot be distilled.
                    m_downloadDialog.logMessage(e.getMessage(), e);
                }
            }
        }

        // Java version and installation path are logged for every kind of launch, independent of
        // the manifest lookup.
        m_downloadDialog.logMessage(
                m_downloadDialog.getStringFromLoaderProperties("JAVA_VERSION.DBI") + " "
                        + AArisLoader.getJavaVersion() );
        m_downloadDialog.logMessage(
                m_downloadDialog.getStringFromLoaderProperties("JAVA_INSTALLATION_PATH.DBI") + " "
                        + ALoaderHelper.getJrePath());
    }

    /**
     * An IOException from the config constructor propagates to the class constructor, which shows
     * the error and exits.
     */
    private void readClientConfig( final URL appletConfigURL, final AProxyProvider proxyProvider )
            throws IOException {
        m_config = new AConfig( appletConfigURL, proxyProvider, m_downloadDialog );
    }

    @Override
    protected AConfig getConfig() {
        return m_config;
    }

    @Override
    protected ALocalFileCache createFileCache( AProxyProvider proxyProvider ) {
        m_fileCache = new ALocalFileCache( m_stub.getLocalDir(), m_stub.getRemoteDir(),
                proxyProvider);
        return m_fileCache;
    }

    @Override
    public boolean update( boolean usePrivateJRE ) {
        final String sConfig = AArisLoader.addSlashIfNecessary( getLocalDir() ) + getConfigPath();
        final File configDir = new File( sConfig );
        // Nothing is downloaded unless the config directory exists or can be created.
        if( !ALoaderHelper.checkDir( sConfig ) ) {
            ReportError(
            	    format(
                            m_downloadDialog.getStringFromLoaderProperties("UNABLE_TO_CREATE_DIRECTORY.STR"),
                            configDir.getAbsolutePath() ),
                    m_downloadDialog, false );
            return false;
        }

        try{
            // The result is ignored; a missing local directory shows up later as a download
            // failure.
            ALoaderHelper.checkDir( getLocalDir() );

            //Download the cacerts file with the accepted SSL certificates first!
            downloadCertificateStore();

            //Now import the accepted SSL certificates into the downloaded cacerts file.
            manipulateDownloadedCertificateStoreWithAcceptedCertificates();

            // The local loader JAR's build number is read before and after downloading it, so a
            // changed server build shows as two different values, for example 345 before and 346
            // after.
            DownloadInfo infoLoaderJar = getDownloadInfoForARISLoaderJAR();
            int buildNumber = getBuildNumber();

            ALocalFileCache localFileCache = getLocalFileCache();
            localFileCache.download( infoLoaderJar, m_downloadDialog );

            int newBuildNumber = getBuildNumber();

            boolean downloadFilesDueToPrivateJRE = false;

            String privateJREFromConfig = m_config.getPrivateJRE();
            // When the config names no runtime but the caller wants one, a fixed tag is used in
            // its place.
            if( privateJREFromConfig == null && usePrivateJRE )
                privateJREFromConfig = "OBLIGATORY17";

            String targetDirForJRE = localFileCache.getLocalDir() + "/jre";

            // 1. download prvate jre if once used
            // 2. if anyhow download private jre if private jre tag changed or jre doesn't exist
            if( usePrivateJRE ) {
                m_downloadDialog.logResource( "DOWNLOAD_USING_PRIVATE_JRE.DBI" );
                final String cachePrivateJre = localFileCache.getPrivateJRE();
                // A changed tag (compared ignoring case) or a missing runtime directory deletes
                // the old runtime, forces a download and records the new tag in the cache.
                if( !cachePrivateJre.equalsIgnoreCase( privateJREFromConfig )
                        || !JREExists( targetDirForJRE ) ) {
                    deleteExistingPrivateJre( targetDirForJRE );
                    downloadFilesDueToPrivateJRE = true;
                    localFileCache.setPrivateJRE( privateJREFromConfig );
                    m_downloadDialog.logMessage(
                            m_downloadDialog.getStringFromLoaderProperties("USING_PRIVATE_JRE_TAG.DBI" ) 
                            + " " + privateJREFromConfig );
                }
            }


            if(m_isAppletReplacementJAR) {
                // The notice needs both build numbers; it is only logged and the update goes on.
                if( newBuildNumber != -1 && m_thisJarFilesVersion != -1 ) {
                    if( newBuildNumber != m_thisJarFilesVersion ) {
                        m_downloadDialog.logMessage(
                                "---------------------------- >" );
                        m_downloadDialog.logResource( "PLEASE_UPDATE_LOADER.DBI" );
                        m_downloadDialog.logMessage(
                                "< ----------------------------" );
                    }
                }
            }
            // Closing the dialog deletes the webstart JAR; getBuildNumber then returns -1 on the
            // next run, which forces a full download so a half-finished update is redone.
            m_downloadDialog.setCloseCallbackHandler( () -> {
                File webStartFile = getWebStartFile();
                if( webStartFile.exists() ) {
                    webStartFile.delete();
                }
            } );

            if(     isDownloadNeeded(buildNumber, newBuildNumber, downloadFilesDueToPrivateJRE) ) {
                String strClientZIPDownloadURL = m_config.getClientZIPDownloadURL();
                // With an explicit download URL from the config the lib directory prefix is left
                // out of the local name; without one, setRemoteURL below receives null.
                DownloadInfo clientZip = new DownloadInfo(
                        (AArisLoader.addSlashIfNecessary( strClientZIPDownloadURL != null?"":getLibPath() )
                                + "client.zip") , false );
                clientZip.setRemoteURL( strClientZIPDownloadURL );
                m_downloadDialog.setStatusText(
                        m_downloadDialog.getStringFromLoaderProperties("DOWNLOADING_FILES.DBI") );

                // download needed files, extract JRE if needed and extract all JAR files
                downloadClientJars(clientZip, downloadFilesDueToPrivateJRE );
                
                // in case of JRE and JARs extraction the dialog can no longer be closed
                // while that operation is working
                m_downloadDialog.setUnclosable();

                if( usePrivateJRE ) {
                    m_downloadDialog.setStatusText(
                            m_downloadDialog.getStringFromLoaderProperties("EXTRACTING_PRIVATE_JRE.DBI") );
                    // The runtime is unpacked from the downloaded archive under the local lib
                    // directory; extractJre deletes that archive afterwards whether or not
                    // unpacking succeeded.
                    extractJre(localFileCache.getLocalDir() + "/lib/" + getJREFileName(), targetDirForJRE + "/" );
                    checkExtractedJREPath( localFileCache, privateJREFromConfig );
                    String executablePath = localFileCache.getLocalDir() + "/jre/bin";
                    m_downloadDialog.logMessage(
                            m_downloadDialog.getStringFromLoaderProperties("EXTRACTED_PRIVATE_JRE.DBI") + " "
                                    + executablePath );
                }
                // Must run before the check below because extraction is what fills
                // m_strVersionWith.
                extractClientArchive( clientZip );
                // The integration tests JAR is fetched with the same suffix as the core library,
                // e.g. "-1.2.jar" gives "/lib/y-aris-client-integration-tests-1.2.jar".
                if( m_strVersionWith != null ) 
                	localFileCache.download( new DownloadInfo(
                        "/lib/y-aris-client-integration-tests"+m_strVersionWith,
                        true ), m_downloadDialog );
            } else {
                // Even without a download, an existing runtime still has to be located and
                // registered for the start command.
                if( usePrivateJRE )
                    checkExtractedJREPath( localFileCache, privateJREFromConfig );
            }

            // download the SSO client plugin
            localFileCache.download( new DownloadInfo(
                    "/plugins/ssocltplugin.jar",
                    true ), m_downloadDialog );

        } catch ( final ALoaderException ex ) {
            // The dialog is hidden here only; the finally block below still writes the cache file.
            ReportError( ex, m_downloadDialog );
            m_downloadDialog.setVisible( false );
            return false;
        } finally {
            // write the cache file in any case
            getLocalFileCache().writeFile( m_downloadDialog );
        }

        m_downloadDialog.setStatusText(
                m_downloadDialog.getStringFromLoaderProperties("PREPARE_START_COMMAND.STR") );

        return true;
    }

    /**
     * Failures while deleting are only logged, so a half-removed runtime is overwritten by the
     * following download instead of stopping the update.
     */
    private void deleteExistingPrivateJre(String targetDirForJRE) {
        File targetDir = new File( targetDirForJRE );
        if( targetDir.isDirectory() && targetDir.exists() ) {
            try {
                m_downloadDialog.setStatusText(
                        m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_REMOVING_OLD_PRIVATE_JRE.STR") );
                deleteDirectory( targetDir );
            } catch ( Throwable t ) {
                m_downloadDialog.logMessage( t.getLocalizedMessage(), t );
            }
        }
    }

    /**
     * Only the directory is checked, not whether an executable lies inside it.
     */
    private boolean JREExists( String pathJavaDir ) {
        File dir = new File( pathJavaDir );
        return dir.isDirectory() && dir.exists();
    }

    private String getConfigPath() {
        // The fallback names are used only when the stub is not an AArisLoader.
        return m_stub instanceof AArisLoader ?
                ( (AArisLoader) m_stub).getConfigDir() : "config";
    }

    private String getLibPath() {
        return m_stub instanceof AArisLoader ? ( (AArisLoader) m_stub)
                .getLibDir() : "lib";
    }

    private String getClassPathJARFileName() {
        return m_stub instanceof AArisLoader ? ( (AArisLoader) m_stub)
                .getClassPathJARFileName() : "y-aris-client-webstart.jar";
    }

    /**
     * Returns without action when there is no trust manager, no accepted certificates or no
     * downloaded cacerts file, so it must run after downloadCertificateStore. Import errors are
     * logged only and the update continues.
     */
    private void manipulateDownloadedCertificateStoreWithAcceptedCertificates() {
        final ALocalFileCache localFileCache = getLocalFileCache();
        final AProxyProvider proxyProvider = localFileCache.getProxyProvider();
        final AX509TrustManager trustManager = proxyProvider.getTrustManager();
        if( trustManager == null )
            return;
        X509Certificate[] certificatesToStore = trustManager.getCertificatesToStore();
        if( certificatesToStore == null || certificatesToStore.length <= 0 )
            return;

        File fileDownloadedCacertsFile = new File( AArisLoader.addSlashIfNecessary(
                localFileCache.getLocalDir() ) + getConfigPath() + "/" + "cacerts");
        if( !fileDownloadedCacertsFile.exists() )
            return;

        try {
            // The keystore password comes from the stub's configuration and the remote directory
            // is passed as the URL the certificates belong to.
            AImportSSLCertificateTrustManager.importCertificatesIntoCacertsFile(
                    certificatesToStore, AProxyProvider.getSSLPasswordFromConfig(
                            m_stub).toCharArray(), fileDownloadedCacertsFile,
                            new URL(localFileCache.getRemoteDir()),
                            createLoggerForImport(), false);
        } catch ( Exception e ) {
            m_downloadDialog.logMessage(
                    m_downloadDialog.getStringFromLoaderProperties("LOGGING.SSL.EXCEPTION.STR"), e );
        }
    }

    private AImportSSLCertificates.LoggerForImport createLoggerForImport() {
        // Adapts the import routine's callbacks to the progress dialog: log lines, error logging
        // and the dialog used as parent and title for its read-only message.
        return new AImportSSLCertificates.LoggerForImport() {
            @Override
            public void logThrowable(Throwable e) {
                m_downloadDialog.logMessage(
                        m_downloadDialog.getStringFromLoaderProperties(
                                "LOGGING.SSL.EXCEPTION.STR" ), e );
            }

            @Override
            public void log(String textToLog) {
                m_downloadDialog.logMessage(textToLog);
            }

            @Override
            public String getMessageCertificateFileReadOnly(String fileName) {
                return format(
                        m_downloadDialog.getStringFromLoaderProperties(
                                "ID_UNABLE_TO_IMPORT_CERTIFICATE.DBI" ), fileName );
            }

            @Override
            public String getMessageTitle() {
                return m_downloadDialog .getStringFromLoaderProperties(
                        "ID_UNABLE_TO_IMPORT_CERTIFICATE.DBT" );
            }

            @Override
            public Component getParent() {
                return m_downloadDialog.getDialog();
            }
        };
    }

    private void downloadCertificateStore() throws ALoaderException {
        // Fetched into the config directory; the following certificate import works on this
        // downloaded copy.
        DownloadInfo downloadInfo = new DownloadInfo( getConfigPath() + "/"
                + "cacerts", true );
        getLocalFileCache().download( downloadInfo, m_downloadDialog );
    }

    /**
     * Looks first for the executable under jre/bin, then under jre/jre/bin, and registers the
     * first directory found with ALoaderHelper. On Linux the executable is "java", on any other
     * system "javaw.exe". When neither exists, only a message is logged and no runtime is
     * registered.
     */
    private void checkExtractedJREPath(ALocalFileCache localFileCache, String privateJREFromConfig) {
        String standardSubPath = "/jre/bin";
        String javaEXESubPath = isUnixFileSystem() ? standardSubPath + "/java" : standardSubPath + "/javaw.exe";
        File javaExecutable = new File( localFileCache.getLocalDir() + javaEXESubPath );
        if( javaExecutable.exists() ) {
            m_downloadDialog.logMessage(
                    m_downloadDialog.getStringFromLoaderProperties("USING_PRIVATE_JRE.DBI") + "  "
                            + localFileCache.getLocalDir() + standardSubPath );
            ALoaderHelper.setExtractedJRE( localFileCache.getLocalDir()
                    + standardSubPath );
        } else {
            m_downloadDialog.logMessage(
                    format(
                            m_downloadDialog.getStringFromLoaderProperties("UNABLE_TO_USE_PRIVATE_JRE.STR"),
                            privateJREFromConfig, javaExecutable.getAbsolutePath() ) );
            // fall back to the JRE inside a JDK layout
            javaExecutable = new File( localFileCache.getLocalDir() + ( isUnixFileSystem() ? "/jre/jre/bin/java"
                            : "/jre/jre/bin/javaw.exe" ));
            m_downloadDialog.logMessage(
                    m_downloadDialog.getStringFromLoaderProperties("TRY_TO_SEARCH_FOR_JRE_IN_PATH.STR") + " "
                            + javaExecutable.getAbsolutePath() );
            if( javaExecutable.exists() ) {
                m_downloadDialog.logMessage(
                        m_downloadDialog.getStringFromLoaderProperties("USING_EXISTING_JRE.STR") + " "
                                + localFileCache.getLocalDir()
                                + "/jre/jre/bin" );
                ALoaderHelper.setExtractedJRE( localFileCache.getLocalDir()
                        + "/jre/jre/bin" );
            } else {
                m_downloadDialog.logResource( "NO_APPROPRIATE_JRE_FOUND.STR" );
            }
        }
    }

    /**
     * Each reason is reported through the status text, and any one of them triggers a download.
     * Example: stored 345, new 346 logs the unequal reason with both numbers; stored -1 logs only
     * the not-detected reason. The file check comes last and, by short-circuit evaluation, runs
     * and logs only when no earlier reason applies.
     */
    private boolean isDownloadNeeded(int buildNumber, int newBuildNumber, boolean downloadFilesDueToPrivateJRE) {
        boolean debugDownloadClientPerIDE = AArisLoader.isDebugDownloadClientPerIDE();
        boolean newBuildNumberUnequalExistingOne = newBuildNumber != buildNumber;
        boolean existingBuildNumberUndefined = buildNumber == -1;
        if( debugDownloadClientPerIDE )
            m_downloadDialog.setStatusText( "download starts because debugging in Idea" );
        // A stored value of -1 is excluded here because it has its own message below.
        if( newBuildNumberUnequalExistingOne && !existingBuildNumberUndefined ) {
            m_downloadDialog.setStatusText(
                    m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_REASON_BUILDNUMBER_UNEQUAL.STR") );
            m_downloadDialog.setStatusText(
                    m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_REASON_BUILDNUMBER_EXISTING.STR")
                            + " " + buildNumber );
            m_downloadDialog.setStatusText(
                    m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_REASON_BUILDNUMBER_NEW.STR")
                            + " " + newBuildNumber );
        }
        if( existingBuildNumberUndefined )
            m_downloadDialog.setStatusText(
                    m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_REASON_BUILDNUMBER_NOT_DETECTED.STR") );
        if( downloadFilesDueToPrivateJRE )
            m_downloadDialog.setStatusText(
                    m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_REASON_DOWNLOAD_DUE_TO_PRIVATE_JRE.STR") );
        return debugDownloadClientPerIDE || downloadFilesDueToPrivateJRE
                || newBuildNumberUnequalExistingOne
                || existingBuildNumberUndefined
                || neededFilesDoNotExist(m_downloadDialog);
    }

    private DownloadInfo getDownloadInfoForARISLoaderJAR() {
        // Marked false, like client.zip and the runtime archive, while the config files,
        // certificate store and plugins are marked true.
        return new DownloadInfo( AArisLoader.addSlashIfNecessary( getLibPath() )
                + "y-aris-client-loader.jar", false );
    }

    /**
     * Returns -1 when the loader JAR or the webstart JAR is missing or the loader JAR has no
     * version, and 0 when the loader JAR cannot be read. Both values differ from a real build
     * number, so either one forces a download.
     */
    private int getBuildNumber() {
        try {
            final File loaderJar = new File( getDirectoryForDownloadedJARs()
                    + "y-aris-client-loader.jar" );
            final File webstartJar = getWebStartFile();
            if( !loaderJar.exists() || !webstartJar.exists() ) {
                return -1;
            }
            // The JAR is closed by try-with-resources; a JAR without a manifest gives a null
            // version and therefore -1.
            try( final JarFile jf = new JarFile( loaderJar ) ) {
                final Manifest mf = jf.getManifest();
                final String version = mf == null ? null : mf.getMainAttributes().getValue(IMPLEMENTATION_VERSION);
                return getBuildVersionFromImplementationVersionInManifest(version);
            }
        } catch( final IOException e ) {
            return 0;
        }
    }

    private File getWebStartFile() {
        // Also used by the dialog's close callback, which deletes this file.
        return new File( getDirectoryForDownloadedJARs() + getClassPathJARFileName() );
    }

    /**
     * A replacement JAR whose stub says no check is needed reports nothing missing. Both file
     * checks always run, so each missing file is logged on its own line.
     */
    private boolean neededFilesDoNotExist(IDownloadDialog downloadDialog) {
        if( m_isAppletReplacementJAR ) {
            if(m_stub instanceof AArisLoader) {
                AArisLoader arisLoader = (AArisLoader) m_stub;
                if(!arisLoader.isCheckForARISClientFilesNeeded())
                    return false;
            }
        }
        final String sConfig = AArisLoader.addSlashIfNecessary(
                AArisLoader.addSlashIfNecessary( getLocalDir() ) + getConfigPath() );
        final boolean existsArisClientCFG = existsNecessaryFile( new File( sConfig
                + "arisclient.cfg" ), downloadDialog );
        final boolean existsApplicationContextXML = existsNecessaryFile( new File( sConfig
                + "applicationContext.xml" ), downloadDialog );
        if( !existsArisClientCFG )
            m_downloadDialog.setStatusText(
                    m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_REASON_FILE_MISSING.STR") + " "
                            + "arisclient.cfg" );
        if( !existsApplicationContextXML )
            m_downloadDialog.setStatusText(
                    m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_REASON_FILE_MISSING.STR") + " "
                            + "applicationContext.xml" );
        return !existsArisClientCFG || !existsApplicationContextXML;
    }

    private boolean existsNecessaryFile(File necessaryFile, IDownloadDialog downloadDialog) {
        // The absence is logged through the passed dialog, while the text comes from
        // m_downloadDialog.
        boolean exists = necessaryFile.exists();
        if( !exists )
            downloadDialog.logMessage(
                    m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_NECESSARY_FILE_DOES_NOT_EXIST.DBI") + " "
                            + necessaryFile.getAbsolutePath() );
        return exists;
    }

    /**
     * Takes the text after the last dot: "1.2.345" gives 345. Without a dot, lastIndexOf gives -1
     * and the whole string is parsed. A missing, empty or non-numeric value gives -1.
     * m_downloadDialog is checked because this method also runs during construction.
     */
    private int getBuildVersionFromImplementationVersionInManifest(String version) {
        if( version == null || version.length() == 0 ) {
            return -1;
        }
        final int index = version.lastIndexOf( "." );
        version = version.substring( index + 1 );
        try {
            return Integer.parseInt( version );
        } catch( final NumberFormatException e ) {
            if( m_downloadDialog != null ) {
                m_downloadDialog
                        .logResource( "DOWNLOAD_CLIENT_UNABLE_TO_GET_BUILD_NUMBER_FROM_JAR.ERR",
                                e );
            }
            return -1;
        }
    }

    private String getDirectoryForDownloadedJARs() {
        // Local directory plus lib directory, joined with addSlashIfNecessary so callers can
        // append file names directly.
        return AArisLoader.addSlashIfNecessary( AArisLoader.addSlashIfNecessary( getLocalFileCache().getLocalDir() )
                + getLibPath() );
    }

    /**
     * A missing archive is logged and the method returns without error. Every entry is checked
     * against the target before anything is written, and any failure becomes an ALoaderException
     * that update() reports. The archive is deleted in the finally block after each attempt.
     */
    private void extractJre(String zipFile, String target) throws ALoaderException {
        File zip = new File( zipFile );

        try {
            if( !zip.exists() ) {
                m_downloadDialog.logMessage(
                        m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_UNABLE_TO_EXTRACT_PRIVATE_JRE.STR") + " "
                                + zipFile );
                return;
            }

            FileInputStream fis = new FileInputStream( zipFile );
            ZipInputStream zis = new ZipInputStream( fis );
            ZipEntry ze = null;

            while( (ze = zis.getNextEntry()) != null ) {
                String sFileOrDir = target + ze.getName();
                // Checked before creating directories or writing, so no entry name can place
                // output outside the target directory.
                ensureInsideDirectory( target, sFileOrDir );
                if( ze.isDirectory() ) {
                    m_downloadDialog.logMessage(
                            m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_EXTRACT_PRIVATE_JRE_CREATE_DIR.STR") + " "
                                    + sFileOrDir );
                    new File( sFileOrDir ).mkdirs();
                } else {
                    m_downloadDialog.logMessage(
                            m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_EXTRACT_PRIVATE_JRE_EXTRACT_FILE.STR")
                                    + " " + sFileOrDir );
                    extractFile( sFileOrDir, zis );
                }
            }
            zis.close();
            fis.close();
        } catch ( Exception e ) {
            m_downloadDialog.logMessage(  e.getLocalizedMessage(), e );
            throw new ALoaderException(
                    m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_EXTRACT_UNABLE_TO_EXTRACT_PRIVATE_JRE.WRG")
                            + "\n"
                            + m_downloadDialog.getStringFromLoaderProperties("ID_CLIENT_APROXYUSER_DIALOG_NOT_ABLE_TO_CONNECT_WITH_THESE_SETTINGS_3.WRG"),
                    true );
        } finally {
            // Also runs when the archive was missing; delete then simply has nothing to remove.
            zip.delete();
        }
    }

    /**
     * Depth-first: children are removed before their parent. listFiles returns null for a plain
     * file, which ends the recursion; failed deletions are not reported.
     */
    private void deleteDirectory(File directoryToBeDeleted) {
        File[] allContents = directoryToBeDeleted.listFiles();
        if(allContents != null) {
            for(File file : allContents) {
                deleteDirectory( file );
            }
        }
        directoryToBeDeleted.delete();
    }

    /**
     * Canonical paths resolve ".." and links: with base "/c/jre", an entry "../x" resolves to
     * "/c/x" and raises an IOException. Path.startsWith compares whole name elements, so
     * "/c/jre2/a" is not counted as inside "/c/jre".
     */
    private static void ensureInsideDirectory(String baseDir, String path) throws IOException {
        final File base = new File( baseDir ).getCanonicalFile();
        final File file = new File( path ).getCanonicalFile();
        if( !file.toPath().startsWith( base.toPath() ) ) {
            throw new IOException( "Entry is outside of the target directory: " + path );
        }
    }

    private static void extractFile(String target, ZipInputStream zis) throws IOException {

        File f = new File( target );
        // Parent directories are created because archive file entries may come before or without
        // their directory entries.
        File parent = new File( f.getParent() );
        parent.mkdirs();

        try( FileOutputStream fos = new FileOutputStream( target ) ) {
            byte[] buf = new byte[4096];
            int bytesRead;
            // read returns -1 at the end of the current entry, which ends the copy for this file
            // only.
            while( (bytesRead = zis.read( buf )) > 0 ) {
                fos.write( buf, 0, bytesRead );
            }

            // On Linux extracted files are made executable and readable by every user, since the
            // second argument false extends the permission beyond the owner.
            if(isUnixFileSystem()){
                f.setExecutable( true, false );
                f.setReadable( true, false );
            }
        }
    }

    /**
     * Opens the archive twice: once to check its signature and once to extract it. The archive is
     * deleted only after a successful check and extraction; a missing file is logged, while
     * ALoaderException from extraction propagates to update().
     */
    private void extractClientArchive(DownloadInfo clientZip) throws ALoaderException {
        try {
            final String strCompleteFileNameClientZip = AArisLoader
                    .addSlashIfNecessary( getLocalFileCache().getLocalDir() )
                    + clientZip.getFilename();
            final InputStream inputStreamForClientZIP = new FileInputStream(
                    strCompleteFileNameClientZip );
            final boolean isCheckedSuccessfully = checkClientZIPFormat(
                    inputStreamForClientZIP, getDirectoryForDownloadedJARs() );
            try {
                inputStreamForClientZIP.close();
            } catch( final IOException e ) {
                // can be ignored as it was checked read with success
            }
            if( isCheckedSuccessfully ) {
                final File fileClientZip = new File(
                        strCompleteFileNameClientZip );
                final FileInputStream inputStreamForClientZIPAsFile = new FileInputStream(
                        fileClientZip );
                extractZip( inputStreamForClientZIPAsFile );
                try {
                    inputStreamForClientZIPAsFile.close();
                } catch( final IOException e ) {
                    m_downloadDialog.logMessage( "", e );
                }
                fileClientZip.delete();
            }
        } catch( final FileNotFoundException e ) {
            m_downloadDialog.logResource(
                    "DOWNLOAD_CLIENT_EXTRACT_ERROR_CLIENT_ZIP.STR", e );
        }
    }

    /**
     * Each entry is read completely into memory before it is written, which is why
     * OutOfMemoryError is tracked separately. An entry that cannot be read is recorded and
     * skipped. The loop goes on with the remaining entries. When the archive itself cannot be read
     * further, the loader JAR is deleted as well and the extraction gives up at once.
     */
    private void extractZip(InputStream inputStreamForClientZIP) throws ALoaderException {
        final String directoryForDownloadedJARs = getDirectoryForDownloadedJARs();
        m_downloadDialog
                .setStatusText(m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_EXTRACT_PREPARE.STR") );
        ZipInputStream zis = null;
        List<String> lstFilesWithErrors = new ArrayList<>();
        boolean determinedOutOfMemoryError = false;
        try {
            zis = new ZipInputStream( inputStreamForClientZIP );
            List<String> lstNamesExtractedFiles = new ArrayList<>();
            long nBegin = System.currentTimeMillis();
            ZipEntry ze;
            while( (ze = zis.getNextEntry()) != null ) {
                String strFileName = ze.getName();
                // The version suffix is taken from whichever core library entry is seen last in
                // the archive.
                if (strFileName.startsWith( "y-aris-common-core" )) {
                    m_strVersionWith = strFileName.substring( "y-aris-common-core".length() );
                    if (m_strVersionWith.endsWith( PACK_GZ ))
                        m_strVersionWith = m_strVersionWith.substring( 0, m_strVersionWith.length() - PACK_GZ.length() );
                }
                m_downloadDialog.setStatusText(
                        m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_EXTRACT_SINGLE_FILE.STR") 
                        	+ " " + strFileName);

                byte[] data;
                try {
                    data = readEntry( zis );
                } catch ( Throwable t ) {
                    // OutOfMemoryError is remembered so the final error message can point to
                    // memory limits.
                    determinedOutOfMemoryError |= t instanceof OutOfMemoryError;
                    m_downloadDialog
                            .logMessage( 
                                    m_downloadDialog.getStringFromLoaderProperties(
                                            "DOWNLOAD_CLIENT_ERROR_SINGLE_EXTRACTING_FILE.STR") 
                                    	+ " " + strFileName + ": " + t.getMessage(), t );
                    lstFilesWithErrors.add( strFileName );
                    continue;
                }

                // Progress advances by the entry's uncompressed size in bytes.
                m_downloadDialog.updateProgressBar( data.length );
                determinedOutOfMemoryError |= extractEntry( data,
                        strFileName,
                        lstFilesWithErrors );

                // The name is recorded without .pack.gz so tidy-up compares it with the plain JAR
                // name.
                if( strFileName.endsWith( PACK_GZ ) ) {
                    strFileName = strFileName.substring( 0, strFileName.length()
                            - PACK_GZ.length() );
                }
                lstNamesExtractedFiles.add( strFileName );
            }
            if( lstFilesWithErrors.isEmpty() ) {
                m_downloadDialog
                        .logMessage( format(
                                m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_EXTRACTING_SUCCEEDED.STR" ),
                                ( (int) ( (System.currentTimeMillis() - nBegin) / 1000.0 ) ) ) );
            } else {
                final File fileLoader = new File( directoryForDownloadedJARs
                        + File.separator + "y-aris-client-loader.jar" );
                // Deleting the loader JAR makes getBuildNumber return -1 next time, so the next
                // start downloads everything again.
                fileLoader.delete();
            }
            // Runs even when some entries failed, removing JARs that the archive did not contain.
            tidyupDownloadDir( lstNamesExtractedFiles, directoryForDownloadedJARs );

            zis.close();
        } catch( final Exception e ) {
            m_downloadDialog.logResource(
                    "DOWNLOAD_CLIENT_EXTRACT_ERROR_CLIENT_ZIP.STR", e );
            new File( directoryForDownloadedJARs + File.separator + "y-aris-client-loader.jar" ).delete();
            // This call always throws, so the failure leaves the method through the exception
            // after the finally block closes the stream.
            showExtractionOrDownloadErrorMessageAndGiveUp( directoryForDownloadedJARs, determinedOutOfMemoryError );
        } finally {
            if( zis != null ) {
                try {
                    zis.close();
                } catch( IOException e ) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when no exception escaped above; each failed entry is logged before the
        // process is given up.
        if( !lstFilesWithErrors.isEmpty() ) {
            for( String fileWithError : lstFilesWithErrors ) {
                m_downloadDialog.logMessage(    m_downloadDialog.getStringFromLoaderProperties(
                        "DOWNLOAD_CLIENT_ERROR_EXTRACTING_FILE.STR") + " " + fileWithError, null);
            }
            showExtractionOrDownloadErrorMessageAndGiveUp(directoryForDownloadedJARs, determinedOutOfMemoryError );
        }
    }

    private boolean checkClientZIPFormat(
            final InputStream inputStreamForClientZIP,
            final String directoryForDownloadedJARs) {
        try {
            // readInt reads the first four bytes big-endian; an archive shorter than four bytes
            // throws EOFException, which the outer catch logs before returning false.
            final DataInputStream in = new DataInputStream( inputStreamForClientZIP );
            final int signature = in.readInt();
            try {
                // ZIP local file header signature "PK\3\4"
                if( signature == 0x504B0304 ) {
                    return true;
                }
                final String stringFromLoaderProperties = 
                        m_downloadDialog.getStringFromLoaderProperties(
                                "DOWNLOAD_CLIENT_ERROR_CLIENT_ZIP_CORRUPT.STR")
                        + "\n"
                        + directoryForDownloadedJARs
                        + "client.zip"
                        + "\n\n"
                        + m_downloadDialog.getStringFromLoaderProperties(
                        		"DOWNLOAD_CLIENT_ERROR_CLIENT_ZIP_CORRUPT_2.STR");
                m_downloadDialog.logMessage( stringFromLoaderProperties );
                JOptionPane.showMessageDialog(
                        m_downloadDialog.getDialog(),
                        stringFromLoaderProperties,
                        m_downloadDialog
                                .getStringFromLoaderProperties(
                                        "AUTOMATIC_UPDATE.STR"),
                        JOptionPane.ERROR_MESSAGE );
                return false;
            } finally {
                // Closing the wrapper also closes the caller's stream; the caller's own close
                // afterwards has nothing more to release.
                in.close();
            }
        } catch( final Exception e ) {
            m_downloadDialog.logResource(
                    "DOWNLOAD_CLIENT_ERROR_COULD_NOT_CHECK.STR", e );
            return false;
        }
    }

    /**
     * Deletes every file whose name ends in .jar, ignoring case, unless it is the loader JAR, the
     * class path JAR or named in the extracted list. Example: a.jar and b.jar present, list
     * holding "a.jar", so b.jar is deleted. The list match is case-sensitive. Errors are logged
     * only.
     */
    private void tidyupDownloadDir( List<String> lstNamesExtractedFiles,
            String directoryForDownloadedJARs ) {
        try {
            m_downloadDialog.logMessage(
                    m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_TIDY_UP.STR") + " "
                            + directoryForDownloadedJARs );
            File dirDownload = new File( directoryForDownloadedJARs );
            if( dirDownload.exists() && dirDownload.isDirectory() ) {
                File[] files = dirDownload.listFiles();
                if( files != null ) {
                    for( File file : files ) {
                        String nameFileInDir = file.getName();
                        if( nameFileInDir.toLowerCase().endsWith( JAR )
                                && !nameFileInDir.equalsIgnoreCase( "y-aris-client-loader.jar" )
                                && !nameFileInDir.equalsIgnoreCase( getClassPathJARFileName() )
                                && !lstNamesExtractedFiles
                                        .contains( nameFileInDir ) ) {
                            m_downloadDialog.logMessage(
                                    m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_TIDY_UP_DELETE.STR") + " "
                                            + nameFileInDir );
                            file.delete();
                        }
                    }
                }
            }
        } catch( Throwable t ) {
            m_downloadDialog.logMessage(
                    m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_TIDY_UP_ERROR.STR") + " "
                            + directoryForDownloadedJARs, t );
        }
    }

    /**
     * Always ends by throwing. The memory message depends on sun.arch.data.model: "32" picks the
     * 32-bit text, any other value or a missing property the 64-bit text. Process exit is queued
     * on the event thread after the modal message closes, and the exception lets callers unwind
     * meanwhile.
     */
    private void showExtractionOrDownloadErrorMessageAndGiveUp(
            String directoryForDownloadedJARs, boolean determinedOutOfMemoryError)
            throws ALoaderException {
        String message;
        if( determinedOutOfMemoryError ) {
            message = "32".equals( System.getProperty( "sun.arch.data.model" ) )
                    ? m_downloadDialog
                        .getStringFromLoaderProperties("JRE_32_BIT_OUT_OF_MEMORY.ERR")
                    : m_downloadDialog
                            .getStringFromLoaderProperties("JRE_64_BIT_OUT_OF_MEMORY.ERR");
        } else {
            message = format(
                    m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_NOT_SUCCESSFULL.DBI"),
                    directoryForDownloadedJARs );
        }
        JOptionPane.showMessageDialog(
                m_downloadDialog.getDialog(),
                message,
                m_downloadDialog .getStringFromLoaderProperties(
                        "DOWNLOAD_CLIENT_NOT_SUCCESSFULL.DBT"),
                JOptionPane.ERROR_MESSAGE );
        SwingUtilities.invokeLater( () -> { System.exit( 0 ); } );
        throw new ALoaderException(m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_GENERAL_ERROR.STR" ));
    }

    void updateLocalFileCacheLocalDir( String localDir ) {
        // Points the existing cache at a new local directory and hands that cache to the dialog
        // again.
        ALocalFileCache localFileCache = getLocalFileCache();
        localFileCache.setLocalDir( localDir );
        m_downloadDialog.setLocalFileCache(localFileCache);
    }

    static String getJREFileName() {
        // Linux gets its own runtime archive name; all other systems use jre.zip.
        if(isLinux())
            return JRE_ZIP_LINUX_NAME;
        return JRE_ZIP_NAME;
    }

    public static boolean isUnixFileSystem() {
        // Same test as isLinux, so only Linux counts as a Unix file system here.
        return isLinux();
    }

    static boolean isLinux() {
        return getOSName().contains( "linux" );
    }

    public static boolean isWindows() {
        return getOSName().contains( "windows" );
    }

    private static String getOSName() {
        // Lower-cased so the contains checks in isLinux and isWindows match any capitalisation.
        return System.getProperty( "os.name" ).toLowerCase();
    }

    /**
     * Returns false at the first successful attempt, even when earlier attempts hit
     * OutOfMemoryError. After all attempts fail the name is added to the error list and the result
     * tells whether any attempt ran out of memory. The log numbers the next attempt as i+2, so the
     * first failure announces "#2".
     */
    private boolean extractEntry( byte[] data,
                                  String fileName,
                                  List<String> lstFilesWithErrors ) {
        boolean determinedOutOfMemoryError = false;

        for( int i = 0; i < TRY_COUNT_UNPACK; i++ ) {
            try {
                extractEntryUncatched( data, fileName );
                return false;
            } catch ( Throwable t ) {
                determinedOutOfMemoryError |= t instanceof OutOfMemoryError;
                m_downloadDialog.logMessage(
                        m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_ERROR_SINGLE_EXTRACTING_FILE.STR")
                                + " " + fileName + ": " + t.getMessage()
                                + ". Initiating another try: #" + ( i + 2 ),
                        t);
            }
        }

        lstFilesWithErrors.add( fileName );
        return determinedOutOfMemoryError;
    }

    /**
     * The entry name from the archive is appended to the JAR directory and checked for containment
     * before the file is written.
     */
    private void extractEntryUncatched( byte[] data, String fileName )
            throws IOException {

        m_downloadDialog.logMessageToLogFile(
                "    "
                        + format( m_downloadDialog
                        .getStringFromLoaderProperties("DOWNLOAD_CLIENT_INFO_EXTRACTING.STR" ),
                        fileName ) );

        final String directoryForDownloadedJARs = getDirectoryForDownloadedJARs();
        ensureInsideDirectory( directoryForDownloadedJARs, directoryForDownloadedJARs + fileName );
        writeFile( directoryForDownloadedJARs + fileName, data );
    }

    private byte[] readEntry( ZipInputStream zis ) throws IOException {
        // The whole entry is collected in memory, so a very large entry can raise OutOfMemoryError
        // here; extractZip tracks that case.
        byte[] buffer = new byte[AArisLoader.BUF_SIZE];
        int bytesRead;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while( ( bytesRead = zis.read( buffer ) ) > 0 ) {
            bos.write( buffer, 0, bytesRead );
        }
        return bos.toByteArray();
    }

    /**
     * Creates or overwrites the file with all bytes of data; the stream reads into the same array
     * it wraps, so the first read copies everything and the next returns -1. An empty array gives
     * an empty file.
     */
    private void writeFile( String fileName, byte[] data ) throws IOException {
        int bytesRead;
        File output = new File( fileName );
        FileOutputStream fos = new FileOutputStream( output );

        ByteArrayInputStream bis = new ByteArrayInputStream( data );

        while( ( bytesRead = bis.read( data ) ) > 0 ) {
            fos.write( data, 0, bytesRead );
        }
        fos.close();
    }

    /**
     * Config files, client.zip and, when requested, the runtime archive are downloaded together.
     * update() passes downloadFilesDueToPrivateJRE as usePrivateJRE, so the runtime archive is
     * fetched only when the tag changed or the runtime directory was missing.
     */
    private void downloadClientJars(DownloadInfo clientZip, boolean usePrivateJRE) throws ALoaderException {
        List<DownloadInfo> downloadInfos = new ArrayList<>();
        downloadInfos.add( new DownloadInfo( getConfigPath() + "/"
                + "arisclient.cfg", true ) );
        downloadInfos.add( new DownloadInfo( getConfigPath() + "/"
                + "applicationContext.xml", true ) );
        downloadInfos.add( new DownloadInfo( getConfigPath() + "/"
                + "logging.cfg", true ) );
        downloadInfos.add( new DownloadInfo( getConfigPath() + "/oem01/"
                + "user.cfg", true ) );

        downloadInfos.add( clientZip );

        if( usePrivateJRE ) {
            m_downloadDialog.logResource( "DOWNLOADING_JRE.DBI" );
            downloadInfos.add( new DownloadInfo( getLibPath() + "/"
                    + getJREFileName(), false ) );
        }
        downloadFiles( downloadInfos );

        //if necessary, add downloaded webstart jar to the classpath
        if( !m_isAppletReplacementJAR ) {
            // Without a replacement JAR the freshly downloaded webstart JAR has to be on the class
            // path of the running process.
            AClassPathAppender.addURL( AArisLoader.addSlashIfNecessary( getLocalDir() )
                    + getLibPath()
                    + "/" + getClassPathJARFileName() );
        }
    }

    /**
     * Formats with the default locale into a StringBuilder, so numbers follow local conventions,
     * e.g. "%d s" with 12 gives "12 s".
     */
    public static String format( String formatString, Object... args )
    {
        StringBuilder builder = new StringBuilder();
        new Formatter( builder, Locale.getDefault() ).format( formatString, args );
        return builder.toString();
    }
}
