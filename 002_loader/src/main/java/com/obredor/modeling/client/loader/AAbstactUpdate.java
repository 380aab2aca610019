package com.obredor.modeling.client.loader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.JOptionPane;

/**
 * The abstract update handler for the all implementations of platform based updates.
 * 
 */
public abstract class AAbstactUpdate
{
    /**
     * A downloaded file whose name contains this string makes downloadFiles() return true.
     */
    public static final String ARIS_WEBSTART_JAR = "y-aris-client-webstart.jar";
    /**
     * constant to check if ARISLoader will be updated
     */
    public static final String ARIS_LOADER_UPDATE_JAR = "aris_loader_new.jar";

    /**
     * The endorsed directory.
     */
    protected static final String ENDORSED_DIR = "endorsed";

    /**
     * This is the download dialog
     */
    protected IDownloadDialog m_downloadDialog;

    /**
     * The platform we are running on.
     */
    protected final String m_platform;

    /**
     * The local file cache, created on first use or by the subclass.
     */
    protected ALocalFileCache m_fileCache;

    /**
     * The stub object which can get config or host filed info.
     */
    protected final IClientStub m_stub;

    /**
     * A flag which tells if the update error has already been shown.
     */
    private boolean m_showUpdateError = true;

    /**
     * Creates a new instance of <code>AAbstactUpdate</code>.
     * 
     * @param p_platform
     *            the platform we are running on.
     * @param p_stub
     *            the stub.
     */
    public AAbstactUpdate(String p_platform, IClientStub p_stub)
    {
        this.m_stub = p_stub;
        this.m_platform = p_platform;
    }

    // ----------------- Initialization -----------------
    /**
     * Create a new file cache for downloading the client elements. Subclasses override this
     * method or {@link #createFileCache(AProxyProvider)}.
     * 
     * @return the newly created file cache.
     */
    protected ALocalFileCache createFileCache()
    {
        return this.createFileCache(null);
    }

    /**
     * Create a new file cache that downloads through the proxy provider. Subclasses override this
     * method or {@link #createFileCache()}.
     * 
     * @param p_proxyProvider
     *            the proxy provider, may be null.
     * @return the newly created file cache.
     */
    protected ALocalFileCache createFileCache(AProxyProvider p_proxyProvider)
    {
        return this.createFileCache();
    }

    /**
     * Get the config info for the client.
     * 
     * @return the config info for the client.
     */
    protected abstract AConfig getConfig();

    /**
     * Show a default update error.
     * 
     * @param p_error
     *            the error to show.
     */
    protected void showUpdateError(String p_error)
    {
        // The flag starts true and is cleared before the dialog opens, so each instance shows at
        // most one update error. Later calls are ignored.
        if (this.m_showUpdateError)
        {
            this.m_showUpdateError = false;

            JOptionPane.showMessageDialog(null, p_error);
        }
    }

    /**
     * This downloads the client files to the local machine. This needs to be called by the implementor.
     * 
     * @param downloadInfos
     *            the files to update.
     * @return true if the webstart jar was among the downloaded files.
     * @throws ALoaderException
     *             if there was a problem downloading the files.
     */
    protected boolean downloadFiles(List<DownloadInfo> downloadInfos) throws ALoaderException
    {
        // Returns false when nothing is left to download. Entries with no length on the server are
        // removed from the caller's list.
        boolean arisLoaderUpdated = false;
        int totalDownloadSize;

        // Prepare the files to download and remove the not existing files.
        // After that we can set the exact count of elements to download.
        totalDownloadSize = prepareDownload(downloadInfos);

        // Returns before the dialog maximum is set, so an empty or all-zero-length list leaves the
        // dialog untouched.
        if (totalDownloadSize == 0)
            return false;

        // The progress range is twice the byte total. For example, files of 300 and 700 bytes give
        // a maximum of 2000. The doubled value must still fit in an int.
        this.m_downloadDialog.setMaximum(2 * totalDownloadSize);

        // Download the files finally
        for (DownloadInfo info : downloadInfos)
        {
            // Check if the loader was updated. If this was the case than we have to exit
            if (info.getFilename().contains(ARIS_WEBSTART_JAR))
            {
                // The flag is set before the download starts. If download() throws, the exception
                // propagates and no result is returned.
                arisLoaderUpdated = true;
            }
            this.getLocalFileCache().download(info, this.m_downloadDialog);
        }

        return arisLoaderUpdated;
    }

    /**
     * Get the file cache for the update.
     * 
     * @return the file cache for the update.
     */
    protected ALocalFileCache getLocalFileCache()
    {
        // Lazy creation without synchronization. A single thread is expected to drive the update.
        if (this.m_fileCache == null)
        {
            this.m_fileCache = this.createFileCache();
        }
        return this.m_fileCache;
    }

    /**
     * Get the local directory for the update.
     * 
     * @return the local directory for the update.
     */
    protected String getLocalDir()
    {
        return this.m_stub.getLocalDir();
    }

    /**
     * Get the remote directory for the update.
     * 
     * @return the remote directory for the update.
     */
    protected URL getRemoteDir()
    {
        return this.m_stub.getRemoteDir();
    }

    public abstract boolean update(boolean forceUpdate) throws Exception;

    /**
     * Downloads the loader jar of the server over the local one.
     * 
     * @return true if the downloaded jar has another Implementation-Version than the local one
     *         had.
     * @throws Exception
     *             if the jar could not be downloaded or read.
     */
    protected boolean downloadLoaderJar() throws Exception
    {
        final String loaderJar = "/lib/" + ALocalFileCache.ARIS_LOADER_JAR;
        final File localLoaderJar = new File(this.getLocalFileCache().getLocalDir() + loaderJar);
        final String oldVersion = getImplementationVersion(localLoaderJar);
        this.getLocalFileCache().download(new DownloadInfo(loaderJar, false), this.m_downloadDialog);
        return !Objects.equals(oldVersion, getImplementationVersion(localLoaderJar));
    }

    private static String getImplementationVersion(File p_jar) throws IOException
    {
        if (!p_jar.exists())
        {
            return null;
        }
        try (JarFile jarFile = new JarFile(p_jar))
        {
            final Manifest manifest = jarFile.getManifest();
            return manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
        }
    }

    // --------------------------------------------------------------------------
    // Private Methods
    // --------------------------------------------------------------------------
    /**
     * Prepares the list of files to download and removes files which have no length on the server. The total
     * number of bytes to download is returned
     * 
     * @param p_downloadFiles
     *            the list of files to download
     * @return the total number of bytes to download
     */
    private int prepareDownload(List<DownloadInfo> p_downloadFiles) throws ALoaderException
    {
        int totalDownloadBytes = 0;
        List<DownloadInfo> toRemove = new ArrayList<DownloadInfo>();

        for (DownloadInfo info : p_downloadFiles)
        {
            int len;
            // A length of zero or less drops the entry.
            if ((len = this.getLocalFileCache().getFileLength(info, this.m_downloadDialog)) > 0)
            {
                // The total is an int sum of the per-file lengths.
                totalDownloadBytes += len;
            }
            else
            {
                toRemove.add(info);
            }
        }
        // Removal is done after the loop because removing inside the for-each would throw
        // ConcurrentModificationException. This changes the caller's list.
        p_downloadFiles.removeAll(toRemove);

        return totalDownloadBytes;
    }

    // --------------------------------------------------------------------------
    // Error Handling
    // --------------------------------------------------------------------------
    /**
     * Report the Error to the gui
     * 
     * @param ex
     *            the exception occurred.
     * @param p_downloadDialog
     *            application loader download dialog
     */
    public static void ReportError(ALoaderException ex, IDownloadDialog p_downloadDialog)
    {
        // Logs the exception to the dialog, then shows the localized message block. The cause's
        // stack trace goes to stderr.
        if (p_downloadDialog != null)
            p_downloadDialog.logMessage(ex.getMessage(), ex);

        ReportError(ex.getMessage(), p_downloadDialog, ex.isMessageForUser());

        if (ex.getCause() != null)
        {
            ex.getCause().printStackTrace();
        }
    }

    /**
     * Report the Error message to the gui
     * 
     * @param p_message
     *            the message to report.
     * @param p_downloadDialog
     *            application loader download dialog
     */
    public static void ReportError(String p_message, IDownloadDialog p_downloadDialog)
    {
        // Falls back to English texts when there is no dialog to take a locale from.
        Properties properties = AProxyUserDialog.getPropertyFile(p_downloadDialog != null ? p_downloadDialog
                .getLocale() : Locale.ENGLISH);

        String s1 = properties.getProperty("DOWNLOAD_ERROR_1.STR");
        // The error message is placed in front of the second text line.
        String s2 = p_message + properties.getProperty("DOWNLOAD_ERROR_2.STR");
        String s3 = properties.getProperty("DOWNLOAD_ERROR_3.STR");
        String s4 = properties.getProperty("DOWNLOAD_ERROR_4.STR");
        String s5 = properties.getProperty("DOWNLOAD_ERROR_5.STR");
        String s6 = properties.getProperty("DOWNLOAD_ERROR_6.STR");

        // With a dialog, the lines are logged and shown in one modal error box. Without one, they
        // only go to stdout.
        if (p_downloadDialog != null)
        {
            p_downloadDialog.logMessage(s1);
            p_downloadDialog.logMessage(s2);
            p_downloadDialog.logMessage(s3);
            p_downloadDialog.logMessage(s4);
            p_downloadDialog.logMessage(s5);
            p_downloadDialog.logMessage(s6);

            JOptionPane.showMessageDialog(p_downloadDialog != null ? p_downloadDialog.getDialog() : null, s1 + "\n"
                    + s2 + "\n" + s3 + "\n" + s4 + "\n" + s5 + "\n" + s6, properties
                    .getProperty("AUTOMATIC_UPDATE.STR"), JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            System.out.println(s1);
            System.out.println(s2);
            System.out.println(s3);
            System.out.println(s4);
            System.out.println(s5);
            System.out.println(s6);
        }
    }

    /**
     * Report the Error message to the gui
     * 
     * @param p_message
     *            the message to report.
     * @param p_downloadDialog
     *            application loader download dialog
     * @param p_isMessageForUser
     *            true if the message is a complete text for the user; it is shown alone then.
     */
    public static void ReportError(String p_message, IDownloadDialog p_downloadDialog, boolean p_isMessageForUser)
    {
        if (!p_isMessageForUser)
        {
            ReportError(p_message, p_downloadDialog);
        }
        else if (p_downloadDialog != null)
        {
            p_downloadDialog.logMessage(p_message);
            JOptionPane.showMessageDialog(p_downloadDialog.getDialog(), p_message,
                p_downloadDialog.getStringFromLoaderProperties("AUTOMATIC_UPDATE.STR"), JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            System.out.println(p_message);
        }
    }

    /**
     * Returns the download dialog
     * 
     * @return the download dialog
     */
    public IDownloadDialog getDownloadDialog()
    {
        return this.m_downloadDialog;
    }

    /**
     * Hides the download dialog after a 3 sec interval
     */
    public void hideDialog()
    {
        if (this.m_downloadDialog != null)
        {
            try
            {
                // Waits on the Runnable's own monitor on the calling thread, so this call blocks
                // for about 3 seconds before hiding.
                Runnable run = new Runnable()
                {

                    public void run()
                    {
                        try
                        {
                            // Refers to the anonymous Runnable. wait() needs its monitor, which is
                            // why run() is called inside synchronized (run); otherwise
                            // IllegalMonitorStateException is thrown.
                            this.wait(3000);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                };

                synchronized (run)
                {
                    run.run();
                }
            }
            finally
            {
                // Runs in finally, so the dialog is hidden even if the wait fails.
                this.m_downloadDialog.setVisible(false);
            }
        }
    }
}
