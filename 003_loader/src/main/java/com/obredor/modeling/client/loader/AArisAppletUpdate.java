/*
 * Checks for, downloads and installs client updates. The constructor opens the download dialog,
 * logs version details, checks the server connection through a new local file cache and reads the
 * client configuration, and it exits the process if the check or the read fails. update() then
 * refreshes the certificate store and downloads the loader jar. It compares the build numbers read
 * from jar manifests before and after that download to decide whether to fetch client.zip, the
 * config files and, if asked for, a private JRE. The archive's zip signature is checked, its
 * entries are read one by one into memory and written by at most eight worker threads, and
 * afterwards stale jars are removed.
 */
package com.obredor.modeling.client.loader;

import com.obredor.modeling.client.loader.ssl.AImportSSLCertificateTrustManager;
import com.obredor.modeling.client.loader.ssl.AImportSSLCertificates;

import java.awt.Component;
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
import java.security.cert.X509Certificate;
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
 * Keeps two pieces of state between steps: m_config, which the constructor sets before update()
 * runs, and m_strVersionWith, which extractZip sets and update() reads once extraction has
 * returned.
 */
public class AArisAppletUpdate extends AAbstactUpdate {

    /**
     * Marks entries that are gzip-compressed Pack200 archives; removing it gives the output jar
     * name, e.g. "a.jar.pack.gz" becomes "a.jar".
     */
    private static final String PACK_GZ = ".pack.gz";
    public static final String JAR = ".jar";
    /**
     * Becomes the number of permits in extractZip's semaphore, so at most this many extraction
     * threads run at once.
     */
    private static final int PARALLEL_THREAD_COUNT = 8;
    /**
     * Manifest attribute whose last dot-separated segment
     * getBuildVersionFromImplementationVersionInManifest turns into the build number.
     */
    private static final String IMPLEMENTATION_VERSION = "Implementation-Version";
    /**
     * Name of the JRE archive that getJREFileName returns for every system that isn't detected as
     * Linux.
     */
    private static final String JRE_ZIP_NAME = "jre.zip";
	/**
	 * Name of the JRE archive that getJREFileName returns when os.name contains "linux".
	 */
	private static final String JRE_ZIP_LINUX_NAME = "jre_linux.zip";

    /**
     * Stays null until readClientConfig succeeds; the constructor exits when it fails, so update()
     * can use it without a null check.
     */
    private AConfig m_config = null;
    
    /**
     * Fixed at construction from the stub; it decides the dialog language, manifest logging,
     * always-on-top, appending to the class path and whether the check for required config files
     * can be skipped.
     */
    private final boolean m_isAppletReplacementJAR;

    /**
     * Text that follows the common-core jar prefix in the archive, minus any ".pack.gz"; it stays
     * null unless such an entry was extracted.
     */
    private String m_strVersionWith;

    /**
     * The order matters: the dialog has to exist before anything is logged, and the connection is
     * checked with the loader jar entry before the config is read from appletConfigURL.
     */
    AArisAppletUpdate(String p_platform, AArisLoader p_stub, URL appletConfigURL) {
        super(p_platform, p_stub);
        m_isAppletReplacementJAR = p_stub.isAppletReplacementJAR();

        // The "language" parameter is only used for the replacement jar and has to be "xx-YY":
        // "de-DE" gives Locale("de","DE"), while "de" or "de-DE-x" keeps the default locale.
        Locale locDialog = Locale.getDefault();

        if (m_isAppletReplacementJAR){
            final String language = p_stub.getParameter("language");
            if (language != null){
                final String[] split = language.split("-");
                if (split.length == 2){
                    locDialog = new Locale(split[0], split[1]);
                }
            }
        }

        // Created and shown first because every later status, log and error message goes through
        // this dialog.
        m_downloadDialog = DownloadBaseDialog.createDownloadDialog(m_platform, m_isAppletReplacementJAR, locDialog);
        m_downloadDialog.setVisible(true);

        m_downloadDialog.setStatusText(AProxyUserDialog.getPropertyFile(locDialog).getProperty("ARIS_IS_CHECKING.STR"));

        logJARVersion();

        m_downloadDialog.logMessageToLogFile(m_downloadDialog.getStringFromLoaderProperties("JAVA_VERSION.DBI") + " " + AArisLoader.getJavaVersion());
        m_downloadDialog.logMessageToLogFile(m_downloadDialog.getStringFromLoaderProperties("JAVA_INSTALLATION_PATH.DBI") + " " + ALoaderHelper.getJrePath());

        // The loader jar entry serves as the probe for the connection check below.
        DownloadInfo infoLoaderJar = getDownloadInfoForARISLoaderJAR();

        AProxyProvider proxyProvider = p_stub.getProxyProvider();

        // Besides returning it, createFileCache stores the new cache in m_fileCache, so the cache
        // exists before the connection check uses it.
        boolean isConnectSuccessful = createFileCache(proxyProvider).checkConnection(infoLoaderJar, m_downloadDialog, m_isAppletReplacementJAR, locDialog, p_stub);

        // An unreachable server ends the process with status 1 before any configuration is read.
        if (!isConnectSuccessful){
            System.exit(1);
        }

        if (!m_isAppletReplacementJAR) {
            m_downloadDialog.setAlwaysOnTop(true);
        }

        // An IOException from the config read is logged, shown with the server's host name, and
        // then the process exits with status 0.
        try {
            readClientConfig(appletConfigURL, proxyProvider);
        } catch (IOException e) {
            m_downloadDialog.logMessage(e.getMessage(), e);

            JOptionPane.showMessageDialog(m_downloadDialog.getDialog(),
                    format(m_downloadDialog.
                                    getStringFromLoaderProperties("UNABLE_TO_CONTACT_SERVER.DBI"), appletConfigURL.getHost()),
                    m_downloadDialog.
                            getStringFromLoaderProperties("DOWNLOAD_CLIENT_NOT_SUCCESSFULL.DBT"),
                    JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
    }
    
    /**
     * check and log the version of the running jar from its manifest
     */
    private void logJARVersion(){
    	// Only the replacement jar logs its version; in the list read from the manifest, the value
    	// of a key is taken from the element that follows it.
    	if (m_isAppletReplacementJAR){
            String manifestPath = AArisLoader.getURLToResourceInMetaInfAsString("MANIFEST.MF");
            if (manifestPath != null){
                try {
                    final List<String> colArgumentsFromManifest = AArisLoader.getPropertiesMapFromFile(manifestPath);
                    if (colArgumentsFromManifest != null && !colArgumentsFromManifest.isEmpty()) {
                        for (int i = 0; i < colArgumentsFromManifest.size(); i++) {
                            String s = colArgumentsFromManifest.get(i);
                            // The bound check skips a matching key at the end of the list, which
                            // has no following value.
                            if (s.startsWith(IMPLEMENTATION_VERSION) && i < colArgumentsFromManifest.size() - 1){
                                m_downloadDialog.logMessage(m_downloadDialog.getStringFromLoaderProperties("DOWNLOADER_VERSION_JAR.STR") + " " + colArgumentsFromManifest.get(i + 1));
                                return;
                            }
                        }

                    }
                } catch (Throwable e) {
                    // Any failure here is only logged, so reading the version can never stop
                    // start-up.
                    m_downloadDialog.logMessage(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * reads the client config from the given url
     * @param appletConfigURL
     * @throws IOException
     */
    private void readClientConfig(URL appletConfigURL, AProxyProvider proxyProvider) throws IOException {
        // The AConfig constructor fetches and parses the configuration; its IOException goes up to
        // the constructor, which reports it and exits.
        m_config = new AConfig(appletConfigURL, proxyProvider, m_downloadDialog);
    }

    @Override
    protected AConfig getConfig() {
        return m_config;
    }

    /**
     * create the local file cache
     * @return
     */
    @Override
    protected ALocalFileCache createFileCache(AProxyProvider provider) {
        // Each call replaces m_fileCache with a new cache built from the stub's local and remote
        // directories.
        m_fileCache = new ALocalFileCache(m_stub.getLocalDir(),
                m_stub.getRemoteDir(), provider);
        return m_fileCache;
    }

    /**
     * update
     * @return
     */
    @Override
    public boolean update(boolean usePrivateJRE) {

        // The config directory has to be usable before anything is downloaded into it; if checkDir
        // fails, update() reports the error and returns false without touching the cache.
        final String sConfigDir = AArisLoader.addSlashIfNecessary(getLocalDir()) + getConfigPath();
        final File configDir = new File(sConfigDir);

        if(!ALoaderHelper.checkDir(sConfigDir)) {
            ReportError(format(
                    m_downloadDialog.getStringFromLoaderProperties("UNABLE_TO_CREATE_DIRECTORY.STR"),
                    configDir.getAbsolutePath()),
                    m_downloadDialog);
            return false;
        }
        try {
        	// The local directory is checked as well, but its result is ignored.
        	ALoaderHelper.checkDir(getLocalDir());
        	
            // download cacerts if present
            downloadCertificateStore();
            // Runs after the download so that certificates the user accepted are imported into the
            // freshly downloaded cacerts and not into an older copy.
            manipulateDownloadedCertificateStoreWithAcceptedCertificates();

            DownloadInfo infoLoaderJar = getDownloadInfoForARISLoaderJAR();

            // Read before the loader jar is downloaded: -1 means the loader or webstart jar is
            // missing or has no usable version, and 0 means the jar could not be read.
            int buildNumber = getBuildNumber();            // build number of already existing y-aris-client-*.jars

            final ALocalFileCache localFileCache = getLocalFileCache();                    

            localFileCache.download(infoLoaderJar, m_downloadDialog);

            // Read again after the download, so a value different from buildNumber means the
            // server has a newer or older build.
            int newBuildNumber = getBuildNumber();            // build number of loader which is started, most recent one

            //determine if a JRE download is needed
            boolean downloadFilesDueToPrivateJRE = false;

            // if the user wants to use a real JRE download, a default private jre is set
            
            String privateJREFromConfig = m_config.getPrivateJRE();            
            
            // With no JRE named in the config, a private JRE request uses a fixed marker, so the
            // comparison with the value recorded in the cache still works.
            if (privateJREFromConfig == null && usePrivateJRE) {
            	privateJREFromConfig = "OBLIGATORY";
            }            

            //we are using a private jre downloaded from configuration
            if (usePrivateJRE) {
            	m_downloadDialog.logResource("DOWNLOAD_USING_PRIVATE_JRE.DBI");
            	
	            //check if private jre is different than the one we have
	            final String currentPrivateJRE = localFileCache.getPrivateJRE();
	            // A different recorded JRE forces a full download and stores the new name in the
	            // cache, which the finally block writes to disk.
	            if (!currentPrivateJRE.equalsIgnoreCase(privateJREFromConfig)) {
	                downloadFilesDueToPrivateJRE = true;
	                //set jre in local config
	                localFileCache.setPrivateJRE(privateJREFromConfig);
	                m_downloadDialog.logMessage(m_downloadDialog.getStringFromLoaderProperties("USING_PRIVATE_JRE_TAG.DBI") + " " + privateJREFromConfig);
	            }
            }

            
            // Only logs a warning when the running replacement jar's build differs from the one
            // that existed before; the update goes on.
            if (m_isAppletReplacementJAR && newBuildNumber != -1 && buildNumber != -1 && newBuildNumber != buildNumber){            	
                m_downloadDialog.logMessage("---------------------------- >");
                m_downloadDialog.logResource("PLEASE_UPDATE_LOADER.DBI");
                m_downloadDialog.logMessage("< ----------------------------");            	
            }


            // Closing the dialog deletes the webstart jar, so on the next run getBuildNumber
            // returns -1 and a full download is forced.
            m_downloadDialog.setCloseCallbackHandler(new IDownloadDialog.ICloseCallback() {
				@Override
				public void closing() {
					// The file is looked up when the dialog closes, so it uses the local directory
					// in effect at that time.
					final File webStartFile = getWebStartFile();
                    if (webStartFile.exists()){ webStartFile.delete(); }
				}
			});
            
            // True if any reason holds: IDE debug mode, a changed private JRE, a different or
            // unknown build number, or a missing config file.
            if (isDownloadNeeded(buildNumber, newBuildNumber, downloadFilesDueToPrivateJRE)) {
                // new client.zip is available on server, download and unzip it.

                // load url by config
                String strClientZIPDownloadURL = m_config.getClientZIPDownloadURL();
                // The local name is built under the lib path only when the config gives no
                // download URL; the remote URL, possibly null, is set in both cases.
                DownloadInfo clientZip = new DownloadInfo(AArisLoader.addSlashIfNecessary(strClientZIPDownloadURL != null ? "" : getLibPath()) + "client.zip", false);
                clientZip.setRemoteURL(strClientZIPDownloadURL);

                // Download the client.zip which will contain all jars to start the client
                m_downloadDialog.setStatusText(m_downloadDialog.getStringFromLoaderProperties("DOWNLOADING_FILES.DBI"));

                // Downloads config files, client.zip and possibly the JRE archive; failures come
                // back as ALoaderException, which the catch below handles.
                downloadClientJars(clientZip, downloadFilesDueToPrivateJRE);

                // we can't close anymore

                m_downloadDialog.setUnclosable();

                // The JRE is extracted before the client archive; its archive is taken from lib
                // and unpacked into jre/.
                if (usePrivateJRE) {

                    // Now extract the jre zip
                    m_downloadDialog.setStatusText(m_downloadDialog.getStringFromLoaderProperties("EXTRACTING_PRIVATE_JRE.DBI"));

                    extractJre(localFileCache.getLocalDir() + "/lib/" + getJREFileName(), localFileCache.getLocalDir() + "/jre/");

                    // Sets the extracted JRE path from jre/bin or from a nested jre/jre/bin,
                    // whichever exists.
                    checkExtractedJREPath(localFileCache, privateJREFromConfig);

                    m_downloadDialog.logMessage(m_downloadDialog.getStringFromLoaderProperties("EXTRACTED_PRIVATE_JRE.DBI") + " " + localFileCache.getLocalDir() + "/jre/bin");

                }

                // Now extract the client zip
                extractClientArchive(clientZip, usePrivateJRE);
                // Only set when the archive held a common-core entry; the integration-tests jar
                // with the same suffix is then downloaded.
                if (m_strVersionWith != null){
                	localFileCache.download(new DownloadInfo("/lib/y-aris-client-integration-tests" + m_strVersionWith, true), m_downloadDialog);
                }
            } else if (usePrivateJRE){ // don't download but check if the extracted jre path is correct
                // Even without a download, a private JRE run still has to find its executable and
                // set the extracted JRE path.
                checkExtractedJREPath(localFileCache, privateJREFromConfig);
            }

            // download the sso plugin

            localFileCache.download(new DownloadInfo("/plugins/ssocltplugin.jar", true), m_downloadDialog);

        } catch (ALoaderException ex) {
            // Any ALoaderException from the steps above is reported, the dialog is hidden and
            // false is returned.
            ReportError(ex, m_downloadDialog);
            m_downloadDialog.setVisible(false);
            return false;
        }
        finally{
        	// Runs on success, on the early return in the catch and on unchecked exceptions, so a
        	// recorded JRE change is saved in every case.
        	getLocalFileCache().writeFile(m_downloadDialog); // always write the local file cache
        }

        // Reached only after every step succeeded; the caller goes on to build the start command.
        m_downloadDialog.setStatusText(m_downloadDialog.getStringFromLoaderProperties("PREPARE_START_COMMAND.STR"));

        return true;
    }

    private String getConfigPath() {
    	// Uses the loader's own directory name only when the stub is an AArisLoader, and "config"
    	// otherwise.
    	return m_stub instanceof AArisLoader ? ((AArisLoader)m_stub).getConfigDir() : "config";
    }
    
    private String getLibPath() {
    	// Same fallback rule as getConfigPath, with "lib" as the default.
    	return m_stub instanceof AArisLoader ? ((AArisLoader)m_stub).getLibDir() : "lib";
    }
    
    private String getClassPathJARFileName() {
    	// Name of the jar added to the class path and used by getWebStartFile; the same fallback
    	// rule applies to stubs of other types.
    	return m_stub instanceof AArisLoader ? ((AArisLoader)m_stub).getClassPathJARFileName(): "y-aris-client-webstart.jar";
    }

    /**
     * when user accepts the cert for the ssl, this cert must be manipulated into the downloaded cacerts file in config dir
     */
    private void manipulateDownloadedCertificateStoreWithAcceptedCertificates() {
        // Does something only when the trust manager holds certificates to store and a downloaded
        // cacerts file exists; import errors are logged and not thrown.
        final ALocalFileCache localFileCache = getLocalFileCache();
        final AProxyProvider proxyProvider = localFileCache.getProxyProvider();
        final AX509TrustManager trustManager = proxyProvider.getTrustManager();
        if (trustManager != null){
            final X509Certificate[] certificatesToStore = trustManager.getCertificatesToStore();
            if (certificatesToStore != null && certificatesToStore.length > 0){
                final File fileDownloadedCacertsFile = new File(AArisLoader.addSlashIfNecessary(localFileCache.getLocalDir()) + getConfigPath() + "/" + "cacerts");
                if (fileDownloadedCacertsFile.exists()){
                    try {
                        // The store password comes from the stub's configuration, and the remote
                        // directory URL is passed along with the certificates.
                        AImportSSLCertificateTrustManager.importCertificatesIntoCacertsFile(certificatesToStore, AProxyProvider.getSSLPasswordFromConfig(m_stub).toCharArray(), fileDownloadedCacertsFile, new URL(localFileCache.getRemoteDir()), createLoggerForImport());
                    } catch (Exception e) {
                        m_downloadDialog.logMessage(m_downloadDialog.getStringFromLoaderProperties("LOGGING.SSL.EXCEPTION.STR"), e);
                    }
                }
            }
        }
    }

    private AImportSSLCertificates.LoggerForImport createLoggerForImport() {
        // Sends the importer's messages, errors and dialog parent to the download dialog, so
        // import problems show up in the same log and window.
        return new AImportSSLCertificates.LoggerForImport() {
            @Override
            public void logThrowable(Throwable e) {
                m_downloadDialog.logMessage(m_downloadDialog.getStringFromLoaderProperties("LOGGING.SSL.EXCEPTION.STR"), e);
            }

            @Override
            public void log(String textToLog) {
                m_downloadDialog.logMessage(textToLog);
            }

            @Override
            public String getMessageCertificateFileReadOnly(String fileName) {
                return format(m_downloadDialog.
                        getStringFromLoaderProperties("ID_UNABLE_TO_IMPORT_CERTIFICATE.DBI"),fileName);
            }

            @Override
            public String getMessageTitle() {
                return m_downloadDialog.
                        getStringFromLoaderProperties("ID_UNABLE_TO_IMPORT_CERTIFICATE.DBT");
            }

            @Override
            public Component getParent() {
                return m_downloadDialog.getDialog();
            }
        };
    }

    /**
     * download certificate store if present, it is used for ssl
     *
     * @throws ALoaderException
     */
    private void downloadCertificateStore() throws ALoaderException {
        // Fetches cacerts into the config directory through the cache; a failure comes out as
        // ALoaderException and aborts update().
        final DownloadInfo downloadInfo = new DownloadInfo(getConfigPath() + "/" + "cacerts", true);
        getLocalFileCache().download(downloadInfo, m_downloadDialog);
    }

    private void checkExtractedJREPath(ALocalFileCache localFileCache, String privateJREFromConfig) {
        // jre/bin is tried first and jre/jre/bin second, which covers an archive whose files sit
        // inside an extra top-level "jre" folder.
        String standardSubPath = "/jre/bin";
        // Linux uses "java"; every other system is checked for "javaw.exe".
        String javaEXESubPath = isLinux() ? standardSubPath + "/java" : standardSubPath + "/javaw.exe";
        File javaExecutable = new File(localFileCache.getLocalDir() + javaEXESubPath);

        if (javaExecutable.exists()) {
            m_downloadDialog.logMessage(m_downloadDialog.getStringFromLoaderProperties("USING_PRIVATE_JRE.DBI") + "  " + localFileCache.getLocalDir() + standardSubPath);
            // The extracted JRE path is recorded only if the executable exists.
            ALoaderHelper.setExtractedJRE(localFileCache.getLocalDir() + standardSubPath);
        } else {
            m_downloadDialog.logMessage(format(m_downloadDialog.
                    getStringFromLoaderProperties("UNABLE_TO_USE_PRIVATE_JRE.STR"),
                    privateJREFromConfig,
                    javaExecutable.getAbsolutePath()));

            // try to use searched JRE if there is one
            javaExecutable = new File(localFileCache.getLocalDir() +
                    (isLinux() ? "/jre/jre/bin/java" : "/jre/jre/bin/javaw.exe"));

            m_downloadDialog.logMessage(m_downloadDialog.getStringFromLoaderProperties("TRY_TO_SEARCH_FOR_JRE_IN_PATH.STR") + " " + javaExecutable.getAbsolutePath());
            if (javaExecutable.exists()) {
                m_downloadDialog.logMessage(m_downloadDialog.getStringFromLoaderProperties("USING_EXISTING_JRE.STR")
                        + " " + localFileCache.getLocalDir() + "/jre/jre/bin");
                ALoaderHelper.setExtractedJRE(localFileCache.getLocalDir() + "/jre/jre/bin");
            } else {
                // If neither location has the executable, only a log entry is written and no
                // extracted JRE path is set.
                m_downloadDialog.logResource("NO_APPROPRIATE_JRE_FOUND.STR");
            }
        }
    }

    /**
     * checks if the downloading of client jars is needed
     *
     * @param buildNumber
     * @param newBuildNumber
     * @param downloadFilesDueToPrivateJRE
     * @return
     */
    private boolean isDownloadNeeded(int buildNumber, int newBuildNumber, boolean downloadFilesDueToPrivateJRE) {
        // Each reason is shown as its own status line; the result is true as soon as any of them
        // holds.
        final boolean debugDownloadClientPerIDE = AArisLoader.isDebugDownloadClientPerIDE();

        final boolean newBuildNumberUnequalExistingOne = newBuildNumber != buildNumber;
        final boolean existingBuildNumberUndefined = buildNumber == -1;
        if (debugDownloadClientPerIDE){
            m_downloadDialog.setStatusText("download starts because debugging in Idea");
        }

        // E.g. existing 100 and new 101 shows three lines with both numbers; an existing value of
        // -1 shows only the "not detected" line below.
        if (newBuildNumberUnequalExistingOne && !existingBuildNumberUndefined) {
            m_downloadDialog.setStatusText(m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_REASON_BUILDNUMBER_UNEQUAL.STR"));
            m_downloadDialog.setStatusText(m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_REASON_BUILDNUMBER_EXISTING.STR") + " " + buildNumber);
            m_downloadDialog.setStatusText(m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_REASON_BUILDNUMBER_NEW.STR") + " " + newBuildNumber);
        }

        if (existingBuildNumberUndefined) {
            m_downloadDialog.setStatusText(m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_REASON_BUILDNUMBER_NOT_DETECTED.STR"));
        }

        if (downloadFilesDueToPrivateJRE) {
            m_downloadDialog.setStatusText(m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_REASON_DOWNLOAD_DUE_TO_PRIVATE_JRE.STR"));
        }

        // Because of short-circuit evaluation, neededFilesDoNotExist, with its own log lines, runs
        // only when every earlier reason is false.
        return debugDownloadClientPerIDE || downloadFilesDueToPrivateJRE || newBuildNumberUnequalExistingOne || existingBuildNumberUndefined || neededFilesDoNotExist(m_downloadDialog);
    }

    private DownloadInfo getDownloadInfoForARISLoaderJAR() {
        // Entry for the loader jar in the lib path; it is used both for the connection check and
        // for the download in update().
        return new DownloadInfo(AArisLoader.addSlashIfNecessary(getLibPath()) + "y-aris-client-loader.jar", false);
    }

    /***
     * Calculate the already existing client build version from the
     * "Implementation-Version" entry in the manifest file of the loader jar.
     * Loader and webstart jar must be available and the loader jar must have a version, otherwise the version is -1 which means download is needed.
     * @return Actual build number
     */
    private int getBuildNumber() {
        // Returns -1 when either jar is missing or the version can't be read from the manifest,
        // and 0 if opening the jar throws an IOException.
        try	{
            File loaderJar = new File(getDirectoryForDownloadedJARs() + "y-aris-client-loader.jar");
            File webstartJar = getWebStartFile();

            // The webstart jar has to exist too, so deleting it, as the close handler does, forces
            // the "unknown" value -1.
            if (loaderJar.exists() && webstartJar.exists()){
                try (JarFile jf = new JarFile(loaderJar)) {
                    Manifest mf = jf.getManifest();
                    // A jar without a manifest is passed on as null, which the parser turns into
                    // -1.
                    String version = mf == null ? null : mf.getMainAttributes().getValue(IMPLEMENTATION_VERSION);
                    return getBuildVersionFromImplementationVersionInManifest(version);
                }
            }

            return -1;

        } catch (IOException e) {
        }

        return 0;
    }

    /**
     * get the file for webstart jar
     * @return
     */
    private File getWebStartFile() {
        // The webstart jar sits in the downloaded-jars directory under the name from
        // getClassPathJARFileName.
        return new File(getDirectoryForDownloadedJARs() + getClassPathJARFileName());
    }

    /**
     * check if the necessary files are available
     * @param downloadDialog
     * @return
     */
    private boolean neededFilesDoNotExist(IDownloadDialog downloadDialog) {
        // The replacement jar can skip this check when the loader says it isn't needed, so missing
        // config files then don't force a download.
        if (m_isAppletReplacementJAR && (m_stub instanceof AArisLoader) && !((AArisLoader)m_stub).isCheckForARISClientFilesNeeded()){
            return false;
        }

        final String sConfigDir = AArisLoader.addSlashIfNecessary(getLocalDir()) + getConfigPath();

        // All three files are checked one after another without short-circuiting, so every missing
        // file is logged and reported.
        final boolean existsArisClientCFG = existsNecessaryFile(new File(sConfigDir + "arisclient.cfg"), downloadDialog);
        final boolean existsApplicationContextXML = existsNecessaryFile(new File(sConfigDir + "applicationContext.xml"), downloadDialog);
        final boolean existsLog4jCFG = existsNecessaryFile(new File(sConfigDir + "log4j.cfg"), downloadDialog);

        if (!existsArisClientCFG) 			m_downloadDialog.setStatusText(m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_REASON_FILE_MISSING.STR")+ " " + "arisclient.cfg");
        if (!existsApplicationContextXML)   m_downloadDialog.setStatusText(m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_REASON_FILE_MISSING.STR")+ " " + "applicationContext.xml");
        if (!existsLog4jCFG) 	            m_downloadDialog.setStatusText(m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_REASON_FILE_MISSING.STR")+ " " + "log4j.cfg");

        // True if at least one of the three files is missing.
        return (!existsArisClientCFG || !existsApplicationContextXML || !existsLog4jCFG);
    }

    /**
     * ckeck if the file exists if not log
     * @param necessaryFile
     * @param downloadDialog
     * @return
     */
    private boolean existsNecessaryFile(File necessaryFile, IDownloadDialog downloadDialog) {
        // Logs the absolute path of a missing file before returning.
        final boolean exists = necessaryFile.exists();
        if (!exists){
            downloadDialog.logMessage(m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_NECESSARY_FILE_DOES_NOT_EXIST.DBI") + " " + necessaryFile.getAbsolutePath());
        }
        return exists;
    }

    /***
     * Calculates the build version of a jar file from the
     * "Implementation-Version" entry in the manifest file.
     * @param version "Implementation-Version" entry
     * @return Build number
     */
    private int getBuildVersionFromImplementationVersionInManifest(String version) {
        if (version == null || version.length() == 0) 	return -1;

        int index = version.lastIndexOf(".");
        version = version.substring(index+1);
        try	{
            return Integer.valueOf(version).intValue();
        } catch(NumberFormatException e) {
           // Guarded because the dialog field may be null in this context.
           if (m_downloadDialog!=null){
               m_downloadDialog.logResource("DOWNLOAD_CLIENT_UNABLE_TO_GET_BUILD_NUMBER_FROM_JAR.ERR", e);
           }
        }

        return -1;
    }

	/**
	 * @return Directory in which our jars are
	 */
	private String getDirectoryForDownloadedJARs() {
		// Callers add entry names straight onto this path, so addSlashIfNecessary is applied both
		// to the local directory and to the joined result.
		return AArisLoader.addSlashIfNecessary(AArisLoader.addSlashIfNecessary(getLocalFileCache().getLocalDir()) + getLibPath());
	}

	/**
	 * Extracting the jre zip to ..../jre/
	 * The structure of the extracted JRE should be
	 * jre/bin/javaw.exe
	 * In the loader the path from this base dir is determined
	 * and appended to the classpath to start the client
	 * @param zipFile		    JRE Zip
	 * @param target		    ....../jre/
	 */
	private void extractJre(String zipFile, String target) {

        // check if the zip file exists!
		File zip = new File(zipFile);

		try {
			// A missing archive is logged and skipped, so checkExtractedJREPath can still find a
			// JRE extracted earlier.
			if(!zip.exists()) {
                m_downloadDialog.logMessage(m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_UNABLE_TO_EXTRACT_PRIVATE_JRE.STR") + " " + zipFile );
				return; // continue with the possible preferred jre
			}

			FileInputStream fis = new FileInputStream(zipFile);
			ZipInputStream zis = new ZipInputStream(fis);
			ZipEntry ze;
			while (( ze = zis.getNextEntry() )!= null) {

				// target ends in "/" when update() calls this, so entry names are appended
				// directly.
				String sFileOrDir = target + ze.getName();

				// Entries whose canonical path leaves target, such as "../x", are logged and
				// skipped.
				if (!isInsideDirectory(target, sFileOrDir)) {
                    m_downloadDialog.logMessage(m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_UNABLE_TO_EXTRACT_PRIVATE_JRE.STR") + " " + sFileOrDir);
                    continue;
				}

				// Directory entries are only created; file entries are streamed out by
				// extractFile, which creates missing parent directories itself.
				if(ze.isDirectory()) {
                    m_downloadDialog.logMessage(m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_EXTRACT_PRIVATE_JRE_CREATE_DIR.STR") + " " + sFileOrDir);
                    new File(sFileOrDir).mkdirs();
				} else {
                    m_downloadDialog.logMessage(m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_EXTRACT_PRIVATE_JRE_EXTRACT_FILE.STR") + " " + sFileOrDir);
                    extractFile(sFileOrDir, zis);
				}
			}
			zis.close();
			fis.close();
		}
		catch (Exception e) {
            // Any exception ends extraction and is only logged; the caller then checks for the
            // executable.
            m_downloadDialog.logMessage(e.getLocalizedMessage(), e);
		}
        // The archive is deleted whether extraction worked or not.
        zip.delete();
    }

    /**
     * checks whether the given path resolves to a location within the given base directory
     * @param baseDir
     * @param path
     * @return
     * @throws IOException
     */
    private static boolean isInsideDirectory(String baseDir, String path) throws IOException {
        // Canonical paths resolve ".." and links before the comparison.
        final String base = new File(baseDir).getCanonicalPath();
        final String child = new File(path).getCanonicalPath();
        // The separator is added so that a sibling with the same prefix is rejected: with base
        // "/c/jre", the child "/c/jre2/f" fails startsWith("/c/jre/").
        return child.equals(base) || child.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * takes over the data from zis and creates the given file, if the dirs are not set, they will be created
     * @param target
     * @param zis
     * @throws IOException
     */
    private static void extractFile(String target, ZipInputStream zis)
            throws IOException{
        // Parent directories are created first because zip entries can come before their directory
        // entries or have none.
        File f = new File(target);
        File parent = new File(f.getParent());
        parent.mkdirs();
        try (FileOutputStream fos = new FileOutputStream(target)) {
            byte[] buf = new byte[4096];
            int bytesRead;
            // ZipInputStream returns -1 at the end of the current entry, so this copies exactly
            // one entry.
            while ( (bytesRead = zis.read(buf))> 0) {
                fos.write(buf, 0,bytesRead);
            }

            // On Linux every file is made executable and readable for all users, so the extracted
            // java binary can be started.
            if (isLinux()){
                f.setExecutable(true, false);
                f.setReadable(true, false);
            }
        }
    }

	private void extractClientArchive(DownloadInfo clientZip, boolean usePrivateJRE) throws ALoaderException {
		try {
			// The archive is opened twice: this first stream is used up by reading the signature,
			// so extraction gets a new stream from the start of the file.
			String strCompleteFileNameClientZip = AArisLoader.addSlashIfNecessary(getLocalFileCache().getLocalDir()) + clientZip.getFilename();
			InputStream inputStreamForClientZIP = new FileInputStream(new File(strCompleteFileNameClientZip));

            boolean isCheckedSuccessfully = checkClientZIPFormat(inputStreamForClientZIP, getDirectoryForDownloadedJARs());

            try {
                inputStreamForClientZIP.close();
            } catch (IOException e) {
            }

            // When the check fails, the archive is kept and the method returns normally; the check
            // has already shown the error.
            if (isCheckedSuccessfully){
                File fileClientZip = new File(strCompleteFileNameClientZip);
                FileInputStream inputStreamForClientZIPAsFile = new FileInputStream(fileClientZip);
                extractZip(inputStreamForClientZIPAsFile, usePrivateJRE);

                try {
                    inputStreamForClientZIPAsFile.close();
                } catch (IOException e) {
                    m_downloadDialog.logMessage("", e);
                }
                // The archive is deleted only after a successful extraction.
                fileClientZip.delete();
            }
		} catch (FileNotFoundException e){
            // A missing archive is logged and not rethrown; ALoaderException from extractZip,
            // however, does propagate.
            m_downloadDialog.logResource("DOWNLOAD_CLIENT_EXTRACT_ERROR_CLIENT_ZIP.STR", e);
            // do nothing, download failed, please see log
		}
	}

    /**
     * The entry's bytes are read in the constructor on the calling thread, because ZipInputStream
     * is sequential; run() only decodes and writes, so several workers can run at once.
     */
    class MyRunnable implements Runnable {
		private final Semaphore m_available;
		private String m_strFileName;
		private Pack200.Unpacker m_unpacker;
		private ConcurrentLinkedQueue<MyRunnable> m_lstRunnables;
		private byte[] m_bytes;
		private ConcurrentLinkedQueue<MyRunnable> m_lstRunnablesWithErrors;
		private Throwable m_error = null;

		MyRunnable(Semaphore available, ConcurrentLinkedQueue<MyRunnable> lstRunnables, ZipInputStream zis, String strFileName, Pack200.Unpacker unpacker, ConcurrentLinkedQueue<MyRunnable> lstRunnablesWithErrors) throws IOException {
		    m_lstRunnables = lstRunnables;
            m_lstRunnablesWithErrors = lstRunnablesWithErrors;
			m_bytes = readEntryForParallel(zis);
			m_strFileName = strFileName;
			m_unpacker = unpacker;
            m_available = available;
		}

		@Override
		public void run() {
		    try{
    			m_downloadDialog.setStatusText(m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_EXTRACT_SINGLE_FILE.STR") + " " + m_strFileName);

    			extractEntryForParallel(m_bytes, m_strFileName, m_unpacker);
    			m_downloadDialog.updateProgressBar(m_bytes.length);
            }
            catch (Throwable e){
                // The error is recorded and this worker is queued, so extractZip can report every
                // failed file after all workers have finished.
                m_error = e;
                m_lstRunnablesWithErrors.add(this);
            }

			// This always runs, even after an error, so the polling loop in extractZip can end and
			// a waiting acquire gets its permit.
			m_lstRunnables.remove(this);
			m_available.release();
		}

        public Throwable getError() {
            return m_error;
        }

        public String getFileName() {
            return m_strFileName;
        }
    }

	private void extractZip(InputStream inputStreamForClientZIP, boolean usePrivateJRE) throws ALoaderException {
	    // Works in three phases: read every entry into a worker, start the workers under the
	    // semaphore, then poll until the queue is empty.
	    String directoryForDownloadedJARs = getDirectoryForDownloadedJARs();
	    ConcurrentLinkedQueue<MyRunnable> lstRunnablesWithErrors = new ConcurrentLinkedQueue<MyRunnable>();

	    m_downloadDialog.setStatusText(m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_EXTRACT_PREPARE.STR"));

		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(inputStreamForClientZIP);

			ConcurrentLinkedQueue<MyRunnable> lstRunnables = new ConcurrentLinkedQueue<MyRunnable>();

			List<String> lstNamesExtractedFiles = new ArrayList<String>();
			Semaphore available = new Semaphore(PARALLEL_THREAD_COUNT,true);

			for (ZipEntry ze; (ze = zis.getNextEntry()) != null;) {

			    // remember the version suffix of the common core jar
                String strFileName = ze.getName();
                final String strTargetFileName = directoryForDownloadedJARs + strFileName;
                // For ".pack.gz" entries the name with the suffix removed is checked as well,
                // because that is the file that actually gets written.
                if (!isInsideDirectory(directoryForDownloadedJARs, strTargetFileName)
                        || (strTargetFileName.contains(PACK_GZ) && !isInsideDirectory(directoryForDownloadedJARs, strTargetFileName.substring(0, strTargetFileName.length() - PACK_GZ.length())))) {
                    m_downloadDialog.logMessage(m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_ERROR_EXTRACTING_FILE.STR") + " " + strFileName);
                    continue;
                }
                // Keeps the text after the common-core prefix, e.g. "-10.0.jar.pack.gz" becomes
                // "-10.0.jar"; update() uses it to download the matching integration-tests jar.
                if (strFileName.startsWith("y-aris-common-core")){
                    m_strVersionWith = strFileName.substring("y-aris-common-core".length());
                    if (m_strVersionWith.endsWith(PACK_GZ)){
                        m_strVersionWith = m_strVersionWith.substring(0, m_strVersionWith.length() - PACK_GZ.length());
                    }
                }

                // Each worker gets its own unpacker; with a private JRE it gets none, and the
                // external unpack200 is used instead.
                lstRunnables.add(new MyRunnable(available, lstRunnables, zis, strFileName, usePrivateJRE ? null : Pack200.newUnpacker(), lstRunnablesWithErrors));
				// The name is recorded without ".pack.gz" so that tidyupDownloadDir matches the
				// jar names actually written.
				if (strFileName.endsWith(PACK_GZ)){
					strFileName = strFileName.substring(0, strFileName.length() - PACK_GZ.length());
				}
				lstNamesExtractedFiles.add(strFileName);
			}

			long nBegin = System.currentTimeMillis();

			// A worker removes itself only after it has been started, and the queue's weakly
			// consistent iterator allows concurrent removal, so no worker is skipped.
			for (MyRunnable run : lstRunnables) {
				// Blocks while all eight permits are in use and goes on when a finishing worker
				// releases one.
				available.acquire();
				new Thread(run, "Extracting: " + run.getFileName()).start();
			}

			// Polls every 500 ms and logs how many workers are still running; it ends when the
			// last one has removed itself.
			while (!lstRunnables.isEmpty()) {
                m_downloadDialog.logMessage(format(
                        m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_EXTRACTING.STR"), lstRunnables.size()));
				Thread.sleep(500);
			}
            // Elapsed time is shown in whole seconds; e.g. 2700 ms is shown as 2.
            m_downloadDialog.logMessage(format(
                    m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_EXTRACTING_SUCCEEDED.STR"), (int) ((System.currentTimeMillis() - nBegin)/1000.)));

			// now tidy up download dir
			tidyupDownloadDir(lstNamesExtractedFiles, directoryForDownloadedJARs);

			zis.close();
		} catch (Exception e) {
            // Any exception in reading, starting or waiting is logged and leads to the error
            // dialog, the scheduled exit and an ALoaderException.
            m_downloadDialog.logResource("DOWNLOAD_CLIENT_EXTRACT_ERROR_CLIENT_ZIP.STR", e);
            showExtractionOrDownloadErrorMessageAndGiveUp(directoryForDownloadedJARs);
		} finally {
			if(zis!=null)
				try {
					zis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		// Failures recorded by workers are checked after the streams are closed, and each file is
		// logged with its own cause before the same give-up path runs.
		if (!lstRunnablesWithErrors.isEmpty()){
		    for (MyRunnable runnableWithError : lstRunnablesWithErrors) {
                m_downloadDialog.logMessage(m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_ERROR_EXTRACTING_FILE.STR") + " " + runnableWithError.getFileName(), runnableWithError.getError());
		    }
		    showExtractionOrDownloadErrorMessageAndGiveUp(directoryForDownloadedJARs);
		}
	}

    private boolean checkClientZIPFormat(InputStream inputStreamForClientZIP, String directoryForDownloadedJARs) {
        try {
            DataInputStream in = new DataInputStream(inputStreamForClientZIP);
            // readInt is big-endian, so a file that starts with the ZIP local file header "PK\3\4"
            // reads as 0x504b0304.
            int signature = in.readInt();
            try
            {
                if (signature == 0x504b0304)
                   return true;   // ok, zip format not corrupt
                String stringFromLoaderProperties = m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_ERROR_CLIENT_ZIP_CORRUPT.STR") + "\n" + directoryForDownloadedJARs + "client.zip" + "\n\n" + m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_ERROR_CLIENT_ZIP_CORRUPT_2.STR");

                m_downloadDialog.logMessage(stringFromLoaderProperties);

                JOptionPane.showMessageDialog(m_downloadDialog.getDialog(), stringFromLoaderProperties, m_downloadDialog.getStringFromLoaderProperties("AUTOMATIC_UPDATE.STR"), JOptionPane.ERROR_MESSAGE);

                return false;
            } finally {
              // Closing the DataInputStream also closes the stream passed in; the caller's second
              // close only swallows a possible IOException.
              in.close();
            }
        } catch (Exception e) {
            m_downloadDialog.logResource("DOWNLOAD_CLIENT_ERROR_COULD_NOT_CHECK.STR", e);
        }
        // Files shorter than four bytes throw EOFException, which is logged and then ends up here
        // as false.
        return false;
    }

	private void tidyupDownloadDir(List<String> lstNamesExtractedFiles, String directoryForDownloadedJARs) {
		try {

            m_downloadDialog.logMessage(m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_TIDY_UP.STR") + " " + directoryForDownloadedJARs);

			File dirDownload = new File(directoryForDownloadedJARs);
			if (!dirDownload.exists() || !dirDownload.isDirectory()){
				return;
			}

			File[] files = dirDownload.listFiles();
			if( files!=null ) {
				for( File file : files ) {
					String nameFileInDir = file.getName();
					// Deletes .jar files, ignoring case, that are neither the loader jar, the
					// webstart jar nor just extracted; e.g. "foo-1.jar" goes when the archive now
					// holds "foo-2.jar".
					if (nameFileInDir.toLowerCase().endsWith(JAR) && !nameFileInDir.equalsIgnoreCase("y-aris-client-loader.jar") && !nameFileInDir.equalsIgnoreCase(getClassPathJARFileName()) && !lstNamesExtractedFiles.contains(nameFileInDir)){
                        m_downloadDialog.logMessage(m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_TIDY_UP_DELETE.STR") + " " + nameFileInDir);
		                file.delete();
					}
		        }
			}
		} catch (Throwable t) {
            // Errors during tidy-up are logged only; the extracted files stay in place.
            m_downloadDialog.logMessage(m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_TIDY_UP_ERROR.STR") + " " + directoryForDownloadedJARs, t);
		}
	}

	private void showExtractionOrDownloadErrorMessageAndGiveUp(String directoryForDownloadedJARs) throws ALoaderException 
	{
		// The modal message blocks until the user closes it, and then the exit is queued on the
		// event thread.
		JOptionPane.showMessageDialog(
				m_downloadDialog.getDialog() ,
                format(m_downloadDialog.
                        getStringFromLoaderProperties("DOWNLOAD_CLIENT_NOT_SUCCESSFULL.DBI"),directoryForDownloadedJARs),
                m_downloadDialog.
                        getStringFromLoaderProperties("DOWNLOAD_CLIENT_NOT_SUCCESSFULL.DBT"),
				JOptionPane.ERROR_MESSAGE);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				System.exit(0);
			}
		});
        // Thrown at once, so update()'s catch and finally run on the way out; the exit happens
        // when the event queue reaches the posted task.
        throw new ALoaderException(m_downloadDialog.
                getStringFromLoaderProperties("DOWNLOAD_CLIENT_GENERAL_ERROR.STR"));
	}


	/**
	 * this method is called from a locale dialog for config path from OS, to update the current localfile cache
	 *
	 * @param localDir
	 */
	void updateLocalFileCacheLocalDir(final String localDir){
		// Changes the directory on the cache that update() uses and passes the cache to the
		// dialog.
		final ALocalFileCache localFileCache = getLocalFileCache();
		localFileCache.setLocalDir(localDir);
		m_downloadDialog.setLocalFileCache(localFileCache);
	}
	
	private void extractEntryForParallel(byte[] data, String fileName, Pack200.Unpacker unpacker) throws IOException {
	    // Makes up to five attempts with the same bytes and logs each failure; after the fifth it
	    // throws an IOException with the file name, which MyRunnable records.
	    int i=0;
        while (i<5){
            try{
                extractEntryForParallelInternal(data, fileName, unpacker);
                return;
            }
            catch (Throwable t){
                m_downloadDialog.logMessage(m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_ERROR_SINGLE_EXTRACTING_FILE.STR") + " " + fileName, t);
            }
            i++;
        }
        throw new IOException(fileName);
	}

    private void extractEntryForParallelInternal(byte[] data, String fileName, Pack200.Unpacker unpacker) throws IOException {
        // Turns the entry name into a full path in the downloaded-jars directory.
        fileName = getDirectoryForDownloadedJARs() + fileName;        
        if (fileName.contains(PACK_GZ)) { 
        	// With no unpacker, the packed bytes go to the external unpack200, which writes the
        	// jar itself.
        	if (unpacker == null) { // no unpacker when using the private JRE
        		extractWithExternalProcess(data, fileName);
        		return;
        	}
        	// The gzip layer is removed first and the Pack200 unpacker then rebuilds the jar
        	// bytes.
        	data = unzip(data);
        	if (data == null) {
        	 	m_downloadDialog.logResource("DOWNLOAD_CLIENT_ERROR_EXTRACTING_NO_DATA_FILE.STR");
        	 	return;
        	} 
        	data = unpack(unpacker, data);
        	if (data == null) {
        	 	m_downloadDialog.logResource("DOWNLOAD_CLIENT_ERROR_EXTRACTING_NOT_POSSIBLE.STR");
        	 	return;
        	}
        	logFileUnpackToFile(fileName);
			// E.g. ".../a.jar.pack.gz" is written as ".../a.jar".
			fileName = fileName.substring(0, fileName.length() - PACK_GZ.length());
        }
		// Entries that are not packed are written unchanged under their own name.
		writeFile(fileName, data);
	}

    private void logFileUnpackToFile(String fileName) {
        m_downloadDialog.logMessageToLogFile("    " +
                format( m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_INFO_EXTRACTING.STR"), fileName
        ));
    }

    private void extractWithExternalProcess(byte[] data, String fileName) throws IOException {

        // The tool is taken from the JRE path that ALoaderHelper reports.
        final String pathUnpack = ALoaderHelper.getJrePath() + "/unpack200";

        // The packed bytes are written to disk first because the tool reads its input from a file.
        writeFile(fileName, data);

        File fileToExtract = new File(fileName);

        List<String> cmds = new ArrayList<String>();
        cmds.add(pathUnpack);
        cmds.add(fileName);
        // The output name is the input name without ".pack.gz".
        cmds.add(fileName.substring(0, fileName.length() - PACK_GZ.length()));
        ProcessBuilder pb = new ProcessBuilder(cmds);
        // Stays -1 if the process can't be started, so the check below throws and the caller tries
        // again.
        int exitCode = -1;
        try {
            final Process unpackProcess = pb.start();
            logFileUnpackToFile(fileName);
            exitCode = unpackProcess.waitFor();
        } catch (Exception ioe) {
            if (m_downloadDialog != null){
                m_downloadDialog.logMessage(m_downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_ERROR_EXTRACTING_NOT_POSSIBLE.STR") + " " + fileName, ioe);
            }
        }

        // The packed file is deleted whether or not unpacking worked.
        try {  fileToExtract.delete();  } catch (Exception e) { }
        if (exitCode != 0) {
            throw new IOException(pathUnpack + " " + fileName);
        }
    }

    private byte[] readEntryForParallel(ZipInputStream zis) throws IOException {
        // Has to be called right after getNextEntry; it reads until the end of the current entry
        // into a new array.
        byte[] buffer = new byte[AArisLoader.BUF_SIZE];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int bytesRead;
		while((bytesRead = zis.read(buffer)) > 0)
			bos.write(buffer,0,bytesRead);
		return bos.toByteArray();
	}

	private byte[] unzip(byte[] input) throws IOException {
		// Decompresses the whole gzip buffer in memory.
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(input));
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		byte[] buf = new byte[AArisLoader.BUF_SIZE];
		int bytesRead;
		while((bytesRead = in.read(buf)) > 0)
			out.write(buf,0,bytesRead);
		in.close();
		byte[] bytes = out.toByteArray();
		out.close();
		return bytes;
	}

	private byte[] unpack(Pack200.Unpacker unpacker, byte[] input) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(); // jar
		// The jar stream is closed before toByteArray so that the zip central directory has been
		// written into the buffer.
		JarOutputStream jostream = new JarOutputStream(bos);

		unpacker.unpack(new ByteArrayInputStream(input), jostream);

		jostream.close();

		return bos.toByteArray();
	}

	/**
	 * Creates the file, or replaces its content, with the whole array.
	 */
	private void writeFile(String fileName, byte[] data) throws IOException {
		File output = new File(fileName);
		FileOutputStream fos = new FileOutputStream(output);

		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		int bytesRead;
		while((bytesRead = bis.read(data)) > 0)
			fos.write(data, 0, bytesRead);
		fos.close();
	}

	 /**
	 * download the files necessary for starting the client
	 *
	 * @throws ALoaderException
	 */
	private void downloadClientJars(DownloadInfo clientZip,boolean usePrivateJRE) throws ALoaderException {

	    // Lists the config files, client.zip and, if asked for, the JRE archive; the inherited
	    // downloadFiles then fetches them together.
	    final List<DownloadInfo> downloadInfos = new ArrayList<DownloadInfo>();

	    downloadInfos.add(new DownloadInfo(getConfigPath() + "/" + "arisclient.cfg", true));
	    downloadInfos.add(new DownloadInfo(getConfigPath() + "/" + "applicationContext.xml", true));
	    downloadInfos.add(new DownloadInfo(getConfigPath() + "/" +  "log4j.cfg", true));
	    downloadInfos.add(new DownloadInfo(getConfigPath() + "/oem01/" +  "user.cfg", true));

	    downloadInfos.add(clientZip);


		if(usePrivateJRE) {
            m_downloadDialog.logResource("DOWNLOADING_JRE.DBI");
			downloadInfos.add(new DownloadInfo(getLibPath() + "/" + getJREFileName(), false));
		}
		downloadFiles(downloadInfos);

		// add other downloads before this:
		if (!m_isAppletReplacementJAR){
			// Outside the replacement-jar mode, the webstart jar is added to the class path, which
			// needs the download above to have finished.
			AClassPathAppender.addURL(AArisLoader.addSlashIfNecessary(getLocalDir()) + getLibPath() + "/" + getClassPathJARFileName());
		}
		// download profile files for profiletype BO and SmartInput
		downloadProfiles("BO");
		downloadProfiles("SmartInput");
	}

	/**
	 * This method returns a String formatted according to the specified
	 * format.
	 *
	 * @param formatString The format of the resulting string.
	 * @param args The arguments for the format string.
	 * @return The formatted String.
	 */
	public static String format(final String formatString, Object... args) {
		// Formats with the default locale; the messages passed in use positional specifiers such
		// as "%1$s".
		final StringBuilder builder = new StringBuilder();
		final Formatter f = new Formatter(builder, Locale.getDefault());
		f.format(formatString, args);
		return builder.toString();
	}

	/**
	 * Check the specified listfile and delete it, if it exists. Return a
	 * Set of the trimmed lines of the listfile, naming the files
	 * which have to be downloaded.
	 *
	 * @param helpListFileName The name of the listfile.
	 * @return a Set with all files to download
	 * @throws ALoaderException indicates that there was an error while reading the listfile
	 */
	private Set<String> parseListFile(String helpListFileName) throws ALoaderException
	{
		// The list file is deleted after reading, so a later run never uses an old list.
		final File file = new File(getLocalDir() + File.separator + helpListFileName);

		// A missing list gives an empty set, so no profile files are requested.
		if(!file.exists())
			return new HashSet<String>();

		Set<String> helpFiles = new HashSet<String>();
		BufferedInputStream is;
		try
		{
			is = new BufferedInputStream(new FileInputStream(file));
			InputStreamReader streamReader = new InputStreamReader(is);
			BufferedReader in = new BufferedReader(streamReader);

			String line;
			while((line = in.readLine()) != null)
			{
				// Lines are trimmed, and identical lines end up as a single set entry.
				line = line.trim();
				helpFiles.add(line);
			}

			in.close();
			file.delete();

			return helpFiles;
		}
		catch(IOException e)
		{
			// Any read error becomes ALoaderException, which downloadProfiles catches.
			throw new ALoaderException("File not found: " + helpListFileName);
		}
	}

	/**
	 * download the profile files if given
	 * @param profileType
	 */
	private void downloadProfiles(String profileType) {
		try {

			// E.g. the type "BO" gives "/profiles/BO/profiles.txt" and, for the entry "x.jar",
			// "/profiles/BO/x.jar".
			final String PROFILES_TXT = "/profiles/%1$s/profiles.txt";
			final String PROFILE = "/profiles/%1$s/%2$s";

			final String profileFileName = format(PROFILES_TXT, profileType);
			DownloadInfo info = new DownloadInfo(profileFileName, true);
			final ALocalFileCache localFileCache = getLocalFileCache();
			localFileCache.download(info, m_downloadDialog);

			final Set<String> profileFiles = parseListFile(profileFileName);
			for (String helpFile : profileFiles) {
				final String fileName = format(PROFILE, profileType, helpFile);
				info = new DownloadInfo(fileName, true);
				// Each listed file is downloaded with no dialog, so its progress isn't shown.
				localFileCache.download(info, null);
				// rename *.jar to *.profile, other names stay
				String jarFileName = localFileCache.getLocalDir() + File.separator + fileName;
				File jarFile = new File(jarFileName);
				// Only names containing ".jar" are renamed, e.g. "x.jar" becomes "x.profile";
				// other files keep their names.
				int index = jarFileName.lastIndexOf(".jar");
				if (index < 0)
					continue;
				jarFileName = jarFileName.substring(0, index) + ".profile";
				File profileFile = new File(jarFileName);
				// Any existing target is deleted first because File.renameTo may fail when the
				// target already exists.
				profileFile.delete();
				jarFile.renameTo(profileFile);
			}
		} catch (Exception e) {
			// Failures are only printed, so a missing profile list doesn't stop the update.
			e.printStackTrace();
		}

	}

	 /**
	 * @return the name of jre file to download, depending on the operating system
	 */
	static String getJREFileName() {
		// Used both for the download path in lib and for the archive that extractJre opens.
		return isLinux() ? JRE_ZIP_LINUX_NAME : JRE_ZIP_NAME;
	}

    static boolean isLinux() {
        // Case-insensitive substring match on the JVM's os.name property.
        return System.getProperty("os.name").toLowerCase().contains("linux");
    }

    static boolean isWindows() {
        // Same kind of match as isLinux, looking for "windows".
        return System.getProperty("os.name").toLowerCase().contains("windows");
    }
}
