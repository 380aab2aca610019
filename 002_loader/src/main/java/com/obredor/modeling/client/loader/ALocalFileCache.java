/*
 * Reads and writes a binary settings file, localcache.dat, in a local folder, and downloads files
 * from a remote base URL into that folder or into memory. The settings hold proxy settings, that
 * base URL, two flags and a private JRE path. Each constructor calls init, which reads the file; a
 * missing or unrecognised file leaves the defaults and an "http:" base URL. download works out a
 * URL for a DownloadInfo, and copyFile opens it through getURLConnection and streams the bytes to
 * disk, or returns them when the file is compressed. writeFile saves the settings only after
 * setPrivateJRE has marked the object as changed.
 */
package com.obredor.modeling.client.loader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Properties;

/**
 * read and write the local file cache. This class also covers special handling
 * regarding proxy.
 * 
 * 
 */
public class ALocalFileCache {

	/**
	 * getEstimatedDownloadFileSize matches these names as substrings to guess a size when the
	 * server sends no content length.
	 */
	public static final String CLIENT_ZIP = "client.zip";
	public static final String ARIS_LOADER_JAR = "y-aris-client-loader.jar";
	public static final String LOG4J_CFG = "log4j.cfg";
    public static final String APPLICATIONCONTEXT_XML = "applicationContext.xml";
	public static final String ARISCLIENT_CFG = "arisclient.cfg";

	/**
	 * Path of localcache.dat inside the local folder; init builds it and writeFile reuses it.
	 */
	private String m_cacheFileName;
	/**
	 * Changed flag: writeFile returns at once while it is false; setPrivateJRE sets it, and a
	 * successful write clears it.
	 */
	private boolean m_touched = false;
	/**
	 * Base URL for downloads; a value passed to the constructor wins over the stored one, and
	 * readFile sets it to "http:" when neither source supplies one.
	 */
	private URL m_remoteDir;
	private String m_localDir;
	private boolean m_useAutoUpdate = false;
	private boolean m_testConnection = false;
	private boolean useProxy;
	private String proxyHost;

	private int proxyPort;

	/**
	 * Expected first int of localcache.dat; readFile stops at once for any file that starts with
	 * another value.
	 */
	private static int MAGIC_NUMBER = 0x45782321;
	/**
	 * Read back only from files with format version 2, but always written.
	 */
	private String m_privateJRE = "";

	/**
	 * 
	 * @param localDir
	 *            local installation folder.
	 * @param remoteDir
	 *            remote folder; if null, it is taken from the file
	 *            localcache.dat.
	 */
	public ALocalFileCache(String localDir, URL remoteDir) {
		// Set before init so that readFile keeps this value instead of the stored URL.
		m_remoteDir = remoteDir;
		init(localDir);
	}

	/**
	 * @param localdir
	 *            local installation folder.
	 */
	public ALocalFileCache(String localdir) {
		init(localdir);
	}

	/**
	 * initialize loader from localDir. This method will also read the
	 * localcache.dat file, if already exist in localDir.
	 * 
	 * @param localDir
	 */
	private void init(String localDir) {
		// initialize local dir and proxy settings
		m_localDir = localDir;
		// Forward slash is used as the separator on every platform.
		m_cacheFileName = m_localDir + "/localcache.dat";
		File file = new File(m_cacheFileName);
		readFile(file);
	}

	/**
	 * try to read the proxy settings, the remote dir and other loading
	 * parameters from file.
	 * 
	 * @param file
	 */
	private void readFile(File file) {
		try {
			DataInputStream dataIn = new DataInputStream(
					new FileInputStream(file));
			try {
				// Fields follow in this order: version, proxy flag, proxy host, proxy port,
				// auto-update flag, remote URL, test-connection flag and, for version 2, the
				// private JRE path; writeFile emits the same order.
				int magic = dataIn.readInt();
				// The remaining fields keep their defaults.
				if (magic != MAGIC_NUMBER) {
					dataIn.close();
					return;
				}
				// file format version
				int version = dataIn.readInt();

				// Proxy
				useProxy = dataIn.readBoolean();
				proxyHost = readString(dataIn);
				proxyPort = dataIn.readInt();
				if (useProxy) {
					// Only the standard http.* properties are set here; getURLConnection reads its
					// own com.obredor.modeling.client.* properties, so it does not pick these
					// values up.
					System.setProperty("proxySet", "true");
					System.setProperty("http.proxyHost", proxyHost);
					System.setProperty("http.proxyPort",
							Integer.toString(proxyPort));
				}

				// remote dir
				m_useAutoUpdate = dataIn.readBoolean();
				// A malformed stored URL throws MalformedURLException, an IOException, so the
				// remaining fields are not read.
				URL url = new URL(readString(dataIn));
				// do not overwrite m_remoteDir if it is already set
				if (m_remoteDir == null) {
					m_remoteDir = url;
				}
				m_testConnection = dataIn.readBoolean();
				// Version 1 files carry no JRE string, so m_privateJRE stays "".
				if (version == 2) {
					m_privateJRE = readString(dataIn);
				}
				dataIn.close();
			} catch (IOException ignored) {
			}
		} catch (FileNotFoundException ignored) {
		}
		try {
			// Runs whether or not the file was read.
			if (m_remoteDir == null) {
				m_remoteDir = new URL("http:");
			}
		} catch (MalformedURLException e) {
		}
	}

	/**
	 * write cache file with contents of this ALocalFileCache object.
	 * 
	 * @param downloadDialog
	 *            used to log errors.
	 */
	public void writeFile(IDownloadDialog downloadDialog) {
		// Merely loading and then writing leaves the file on disk untouched.
		if (!m_touched)
			return;

		File file = new File(m_cacheFileName);
		try {
			DataOutputStream dataOut = new DataOutputStream(
					new FileOutputStream(file));
			try {
				dataOut.writeInt(MAGIC_NUMBER);
				// up to now always set version = 2
				dataOut.writeInt(2);

				// Proxy
				dataOut.writeBoolean(useProxy);
				writeString(proxyHost, dataOut);
				dataOut.writeInt(proxyPort);

				// remote dir
				dataOut.writeBoolean(m_useAutoUpdate);
				// m_remoteDir is non-null here because readFile fills it when it is unset.
				writeString(m_remoteDir.toExternalForm(), dataOut);
				dataOut.writeBoolean(m_testConnection);

				// private JRE
				writeString(m_privateJRE, dataOut);
				dataOut.close();
				// Cleared only after close succeeds, so a failed write is attempted again on the
				// next call.
				m_touched = false;
			} catch (IOException e) {
				log("unable to store file", e, downloadDialog);
			}

		} catch (FileNotFoundException e) {
			log("unable to store file", e, downloadDialog);
		}
	}

	private void writeString(String string, DataOutputStream out)
			throws IOException {
		// A null field is saved as an empty string, so it reads back as "" rather than null.
		string = string == null ? "" : string;
		// The length prefix counts chars, and writeChars emits two bytes per char; "abc" becomes
		// the int 3 followed by 6 bytes, which readString reads back char by char.
		int length = string.length();
		out.writeInt(length);
		out.writeChars(string);
	}

	private String readString(DataInputStream in) throws IOException {
		int strlen = in.readInt();
		// The array size is the int taken from the file, used as is.
		char[] chars = new char[strlen];
		for (int i = 0; i < strlen; i++) {
			chars[i] = in.readChar();
		}
		return new String(chars);
	}

	/**
	 * check remote dir from properties if it is specified and use it as default
	 * remote dir. Take remote dir from constructor in case remote dir exists
	 * away from properties.
	 * 
	 * @param info
	 * @param dialog
	 * @throws ALoaderException
	 */
	public void download(DownloadInfo info, IDownloadDialog dialog)
			throws ALoaderException {
		// If the URL is malformed and the file is optional, this stays null; the copy below then
		// fails inside copyFile, and the Throwable branch logs the failure without rethrowing.
		URL urlServer = null;

		String strServerURL = getRemoteURLForDownloadInfo(info, dialog);
		try {
			urlServer = new URL(strServerURL);
		} catch (MalformedURLException ex) {
			if (!info.isOptional()) {
				String message = "invalid url for downloading "
						+ info.getFilename() + ": " + strServerURL;
				log(message, ex, dialog);
				throw new ALoaderException(message, ex);
			}
		} catch (Throwable e) {
			if (e instanceof ALoaderException) {
				throw (ALoaderException) e;
			} else {
				log("error defining URL for " + info.getFilename() + ": "
						+ strServerURL, e, dialog);
			}
		}
		try {
			byte[] res = copyFile(urlServer, info.getFilename(),
					info.getlocalFileName(), m_localDir, dialog, info
							.isCompressed(), info.isOptional());
			// Only compressed downloads return bytes, which are handed to the caller through info;
			// plain files are already on disk.
			if (info.isCompressed() && res != null) {
				info.setBytes(res);
			}
		} catch (ALoaderException ex) {
			// Failures of optional files are swallowed without logging.
			if (!info.isOptional()) {
				log(ex.getMessage(), ex, dialog);
				throw ex;
			}
		} catch (Throwable e) {
			if (e instanceof ALoaderException) {
				throw (ALoaderException) e;
			} else {
				log("error copying file " + info.getFilename()
						+ " downloaded from " + strServerURL, e, dialog);
				if (!info.isOptional()) {
					throw new ALoaderException("error copying file " + info.getFilename(), e);
				}
			}
		}
	}

	private void log(String s, Throwable t, IDownloadDialog dialog) {
		log(s, t, dialog, true);
	}

	private void log(String s, Throwable t, IDownloadDialog dialog,
			boolean p_bToLogFileAlso) {
		// Without a dialog, messages go to standard error, and the log-file flag has no effect.
		if (dialog == null) {
			System.err.println(s);
			if (t != null) {
				t.printStackTrace();
			}
		} else {
			dialog.logMessage(s, t, p_bToLogFileAlso);
		}
	}

	private String getRemoteURLForDownloadInfo(DownloadInfo info,
			IDownloadDialog downloadDialog) {
		// A per-file URL overrides m_remoteDir; on this path the dialog must be non-null, because
		// its string lookup is called directly.
		String strRemoteURL = info.getRemoteURL();
		if (strRemoteURL != null) {
			log(downloadDialog
					.getStringFromLoaderProperties("USING_DOWNLOAD_CLIENT_PATH_FOR.DBT")
					+ " " + strRemoteURL, null, downloadDialog);
			return strRemoteURL;
		} else {
			return m_remoteDir.toString();
		}
	}

	private byte[] copyFile(BufferedInputStream in, File out,
			boolean compressed, IDownloadDialog dialog) throws IOException {
		OutputStream fos;
		// When compressed, the bytes are collected in memory for the return value and out is not
		// written.
		if (compressed) {
			fos = new ByteArrayOutputStream();
		} else {
			fos = new FileOutputStream(out);
		}
		byte[] buf = new byte[AArisLoader.BUF_SIZE];
		int byteReadOverall = 0;
		int byteReadMega = 0;
		int bytesReadBlock;
		double fMegaByte = 1048576d;
		while ((bytesReadBlock = in.read(buf)) != -1) {
			byteReadOverall += bytesReadBlock;
			byteReadMega += bytesReadBlock;
			// Example: with reads of 400000 bytes, the counter reaches 1200000 on the third read,
			// logs "MBs received: 1" by integer division, and restarts from zero, dropping the
			// 151424 bytes over 1048576.
			if (byteReadMega > fMegaByte) {
				byteReadMega = 0;
				log("MBs received: " + (byteReadOverall / 1024 / 1024), null,
						dialog, false);
			}
			fos.write(buf, 0, bytesReadBlock);
			updateDialog(dialog, bytesReadBlock);
		}
		fos.close();
		log("    Received bytes: " + byteReadOverall, null, dialog);
		if (compressed) {
			return ((ByteArrayOutputStream) fos).toByteArray();
		} else {
			return null;
		}
	}

	private void updateDialog(IDownloadDialog dialog, int bytesRead) {
		if (dialog == null) {
			return;
		}
		dialog.updateProgressBar(bytesRead);
	}

	/**
	 * Returns null instead of throwing; getFileLength relies on this to detect a file that cannot
	 * be fetched.
	 */
	public static BufferedInputStream getInputStream(URLConnection urlConnection) {
		try {
			return new BufferedInputStream(urlConnection.getInputStream());
		} catch (IOException ioe) {
			return null;
		}
	}

	public int getFileLength(DownloadInfo info,	final IDownloadDialog downloadDialog) throws ALoaderException {
        int len;
        try {
            String strDownloadURLForInfo = getRemoteURLForDownloadInfo(info, downloadDialog);
            String strFileName = info.getFilename();
            URL url = new URL(genFilename(strDownloadURLForInfo, strFileName));
            URLConnection urlConnection = getURLConnection(url);
            BufferedInputStream src = getInputStream(urlConnection);
            if (src == null)
            {
                // file does not exist or is not available
                // => handle optional files
                if (!info.isOptional())
                    throw new ALoaderException("Unable to download " + strFileName + ". File does not exist.");
                // Optional files report -1, except user.cfg, which goes on to the content length
                // or an estimate.
                if (!info.getFilename().contains("user.cfg"))
                    return -1;
            }
            // getContentLength gives -1 when the header is absent.
            len = urlConnection.getContentLength();
            log(AArisAppletUpdate.format(
                    downloadDialog
                            .getStringFromLoaderProperties("RECEIVED_CONTENT_LENGTH_FOR_FILE.DBT"),
                    urlConnection.getURL())
                    + " " + len, null, downloadDialog);
            if (src != null) { // close input stream
                src.close();
            }
            // A missing or zero length falls back to an estimate based on the file name.
            if (len == -1 || len == 0) {
                return getEstimatedDownloadFileSize(info, downloadDialog);
            }
        } 
        catch (IOException e) 
        {
            // IOExceptions, including a malformed URL, give -1; an ALoaderException from the check
            // above propagates to the caller.
            len = -1;
        }
        return len;
    }

    private int getEstimatedDownloadFileSize(DownloadInfo info, final IDownloadDialog downloadDialog)
    {
        String strFileName = info.getFilename();
        log("WARNING: unable to get file size for " + strFileName + ": the value of the content-length header field for the http(s) request did not deliver the file length. Estimating...", null, downloadDialog);
        if (strFileName == null || strFileName.isEmpty())
        {
            log("ERROR: received download file info without name?!? Ignore...", null, downloadDialog);
            return -1;
        }
        // Checked in order, and the first substring match wins; "lib/client.zip" gives 97280 *
        // 1024 = 99614720.
        if (strFileName.contains(ALocalFileCache.CLIENT_ZIP))
            return 97280 * 1024; // approx. 95 MB
        if (strFileName.contains(ALocalFileCache.ARIS_LOADER_JAR))
            return 82 * 1024; // approx. 82 KB
        if (strFileName.contains(ALocalFileCache.LOG4J_CFG))
            return 2 * 1024; // approx. 2 KB
        if (strFileName.contains(ALocalFileCache.ARISCLIENT_CFG))
            return 2 * 1024; // approx. 2 KB
        if (strFileName.contains(ALocalFileCache.APPLICATIONCONTEXT_XML))
            return 3 * 1024; // approx. 3 KB
        if (strFileName.contains("user.cfg"))
            return 3 * 1024; // approx. 3 KB
        log("ERROR: unknown file, ignore...", null, downloadDialog);
        return -1;
    }

    public byte[] copyFile(URL serverURL, String fileName,
            String targetfileName, String targetDir, IDownloadDialog dialog,
            boolean compressed, boolean isOptional) throws ALoaderException {
        byte[] res = null;
        try {
            // The locale selects the property file that supplies the localized log texts.
            Locale locale = dialog != null ? dialog.getLocale() : Locale
                    .getDefault();
            Properties resources = AProxyUserDialog.getPropertyFile(locale);
            URL url = new URL(genFilename(serverURL.toString(), fileName));
            log(resources.getProperty("DOWNLOADING_FILE.DBI") + " " + url,
                    null, dialog);
            URLConnection urlConnection = getURLConnection(url);
            InputStream inputStream = null;
            try {
                // Only FileNotFoundException is tolerated, and only for optional files; other
                // IOExceptions reach the outer catch and become an ALoaderException.
                inputStream = urlConnection.getInputStream();
            } catch (FileNotFoundException ex) {
                if (!isOptional) {
                    throw ex;
                }
            }
            if (inputStream == null) {
                if (isOptional) {
                    return null;
                }
                // file not available
                log(resources.getProperty("DOWNLOADING_FILE_FAILED.DBI")
                        + " " + url, null, dialog);
            }

            BufferedInputStream src = new BufferedInputStream(inputStream);
            // Directories are always derived from fileName, even when the bytes go to
            // targetfileName.
            File target = new File(targetDir + '/' + fileName);
            File dir = target.getParentFile();
            boolean bExisted = dir.exists();
            // mkdirs returns false for a folder that already exists, so a failure is logged only
            // when the folder neither existed nor was created.
            boolean bCreated = dir.mkdirs();
            if (!bExisted && !bCreated) {
                log(resources.getProperty("ERROR_CREATING_DIRECTRY.DBI") + " "
                        + dir.getAbsolutePath(), null, dialog);
            }
            // With equal names the file goes to targetDir/fileName; otherwise it goes to
            // targetDir/targetfileName.
            if (fileName.equals(targetfileName)) {
                res = copyFile(src, target, compressed, dialog);
            } else {
                res = copyFile(src, new File(targetDir + "/" + targetfileName),
                        compressed, dialog);
            }
            src.close();
        } catch (IOException ex) {
            // exceptions raised from CacheEntry.writeFileToDisk are not
            // reported again here
            for (StackTraceElement ste : ex.getStackTrace()) {
                if (ste.getClassName().contains("CacheEntry")
                        && ste.getMethodName().contains("writeFileToDisk")) {
                    return res;
                }
            }

            throw new ALoaderException("Error downloading file " + fileName
                    + ". File not found.", ex);
        }
        return res;
    }

    public static URLConnection getURLConnection(URL p_url) throws IOException
    {
        URLConnection connection;
        // The three proxy properties come from the system properties; parseInt throws
        // NumberFormatException if the port is missing or not numeric.
        final String property = System.getProperty("com.obredor.modeling.client.useProxy");
        if ("true".equals(property)) 
        {            
            String host = System.getProperty("com.obredor.modeling.client.proxyHost");
            String strProxyPort = System.getProperty("com.obredor.modeling.client.proxyPort");
            int port = Integer.parseInt(strProxyPort);

            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));

            connection = p_url.openConnection(proxy);

            // The value is sent as is as Basic credentials; with user and password left null, the
            // default Authenticator is not changed.
            String auth = System.getProperty("com.obredor.modeling.client.proxyAuthorization", "");
            if (auth.length() > 0)
            {
                setProxyAuthentication(connection, auth, null, null);
            }
        } 
        else 
        {
            connection = p_url.openConnection();
        }
        // Caches are disabled so that each call fetches fresh content; connect opens the
        // connection at once, so connection errors surface here as an IOException.
        connection.setUseCaches(false);
        connection.connect();
        return connection;
    }

	/**
	 * @return m_useAutoUpdate
	 */
	public boolean getUseAutoUpdate() {
		return m_useAutoUpdate;
	}

	/**
	 * @return m_remoteDir.toExternalForm()
	 */
	public String getUpdateServerURL() {
		return m_remoteDir.toExternalForm();
	}

	/**
	 * Joins the parts with exactly one slash: "a/" + "/b", "a/" + "b", "a" + "/b" and "a" + "b"
	 * all give "a/b".
	 */
	public static String genFilename(String p_part1, String p_part2) {
		if (p_part1.endsWith("/") && p_part2.startsWith("/"))
			return p_part1 + new StringBuilder(p_part2).delete(0, 1);
		else if (p_part1.endsWith("/") && !p_part2.startsWith("/")
				|| !p_part1.endsWith("/") && p_part2.startsWith("/"))
			return p_part1 + p_part2;
		else
			return p_part1 + "/" + p_part2;
	}

	public String getLocalDir() {
		return m_localDir;
	}

	public String getRemoteDir() {
		return m_remoteDir.toExternalForm();
	}

	public String getProxyHost() {
		return proxyHost == null ? "" : proxyHost;
	}

	public String getPrivateJRE() {
		return m_privateJRE;
	}

	public void setPrivateJRE(String privateJRE) {
		this.m_privateJRE = privateJRE;
		m_touched = true;
	}

	public boolean checkConnection(DownloadInfo infoLoaderJar,
			IDownloadDialog downloadDialog, boolean isAppletReplacementJAR,
			Locale locale, AProxyProvider proxyProvider) {
		// When the loader is not the applet-replacement JAR, this reports success without touching
		// the network.
		if (!isAppletReplacementJAR) {
			return true;
		}
		// The test targets the loader JAR's own file URL, so it exercises both the proxy and the
		// download location.
		String remoteURLForDownloadInfo = genFilename(getRemoteURLForDownloadInfo(
				infoLoaderJar, downloadDialog), infoLoaderJar.getFilename());
		try {
			return proxyProvider.testProxyConnectionForJARLauncher(new URL(
					remoteURLForDownloadInfo), locale, downloadDialog);
		} catch (MalformedURLException e) {
			log(e.getMessage(), e, downloadDialog);
			return false;
		}
	}

	/**
	 * @param localDir
	 *            local installation folder.
	 */
	public void setLocalDir(String localDir) {
		// Re-reads localcache.dat from the new folder; a base URL that is already set is kept,
		// because readFile only fills an empty one.
		this.init(localDir);
	}

	public static void setProxyAuthentication(URLConnection uc,
			String authorization, String user, String password) {
		// A JVM-wide default Authenticator is installed only when both user and password are
		// given.
		if (user != null && password != null) {
			Authenticator.setDefault(new ProxyAuthenticator(user, password));
		}
		uc.setRequestProperty("Proxy-Connection", "Keep-Alive");
		// The authorization string must already be encoded; only the "Basic " prefix is added.
		uc.setRequestProperty("Proxy-Authorization", "Basic " + authorization);
	}
}
