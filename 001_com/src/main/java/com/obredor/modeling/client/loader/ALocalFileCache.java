/*
 * Keeps a small binary settings file in a local directory and downloads files from a remote
 * directory into that directory. Construction runs init, which reads localcache.dat (magic number,
 * version, proxy settings, auto-update flag, remote URL, test-connection flag and, for version 2,
 * a private JRE path); writeFile saves the same layout back, but only after a setter has marked
 * the state as touched. download and copyFile build each file's URL from the remote directory or a
 * per-file URL, open it through getURLConnection, which applies proxy system properties and the
 * provider's SSL context, and stream the bytes to disk while reporting progress to the dialog.
 * getFileLength asks the server for the content length and falls back to fixed per-file estimates.
 */
package com.obredor.modeling.client.loader;

import java.io.BufferedInputStream;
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

import javax.net.ssl.SSLContext;

public class ALocalFileCache
{
    /**
     * File names that getEstimatedDownloadFileSize matches by substring to pick a size estimate.
     */
    final static String CLIENT_ZIP = "client.zip";
    final static public String ARIS_LOADER_JAR = "y-aris-client-loader.jar";
    final static String LOG4J_CFG = "logging.cfg";
    final static String APPLICATIONCONTEXT_XML = "applicationContext.xml";
    final static String ARISCLIENT_CFG = "arisclient.cfg";
    final static String CACERTS = "cacerts";
    final static String y_aris_common_core = "y-aris-common-core";
    final static String y_aris_client_integration_tests = "y-aris-client-integration-tests";

    /**
     * Set by init to localDir + "/localcache.dat"; read at construction and overwritten by
     * writeFile.
     */
    private String m_cacheFileName;
    /**
     * Only setPrivateJRE sets this; writeFile does nothing while it is false and clears it after a
     * successful write.
     */
    private boolean m_touched = false;
    private URL m_remoteDir;
    private String m_localDir;
    private boolean m_useAutoUpdate = false;
    private boolean m_testConnection = false;
    private boolean useProxy;
    private String proxyHost;
    private int proxyPort;
    /**
     * First int of the cache file; a file starting with any other value is ignored and the field
     * defaults stay.
     */
    private static final int MAGIC_NUMBER = 0x45782321;
    // path to the private JRE
    private String m_privateJRE = "";
    private AProxyProvider m_provider;

    /**
     * The remote dir is assigned before init, so readFile keeps it instead of the URL stored in
     * the cache file.
     */
    ALocalFileCache(String localDir, URL remoteDir, AProxyProvider provider)
    {
        m_remoteDir = remoteDir;
        init(localDir, provider);
    }

    /**
     * Leaves m_remoteDir null so readFile takes the stored URL or the default.
     */
    ALocalFileCache(String localdir, AProxyProvider provider) {
    	init(localdir, provider);
    }

    /**
     * Also reached from setLocalDir; re-reading replaces the proxy and flag fields, but a remote
     * dir that is already set is kept.
     */
    private void init(String localDir, AProxyProvider provider) {
    	m_localDir = localDir;
        m_provider = provider;
        m_cacheFileName = m_localDir + "/localcache.dat";
        File file = new File(m_cacheFileName);
        readFile(file);
    }

    /**
     * Any IOException, including a missing file, stops reading silently; fields assigned before
     * the failure keep their new values.
     */
    private void readFile(File file)
    {
        try
        {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            int magicNumber = in.readInt();
            if(magicNumber != MAGIC_NUMBER)
            {
                in.close();
                return;
            }    
            // Only version 2 carries the private JRE string after the test-connection flag; any
            // other version stops reading there.
            int version = in.readInt();
            useProxy = in.readBoolean();
            proxyHost = readString(in);
            proxyPort = in.readInt();
            // These are JVM-wide system properties for plain HTTP, so they affect every later HTTP
            // connection in the process.
            if(useProxy)
            {
                System.setProperty( "proxySet", "true" );
                System.setProperty( "http.proxyHost", proxyHost );
                System.setProperty( "http.proxyPort", Integer.toString( proxyPort ) );
            }
            m_useAutoUpdate = in.readBoolean();

            // a remote dir passed to the constructor has priority over the cache file
            URL url = new URL(readString(in));
            if (m_remoteDir == null) {
            	m_remoteDir = url;
            }
            m_testConnection = in.readBoolean();
            if(version == 2)
                m_privateJRE = readString(in);
            in.close();
        }
        catch (IOException ioe) 
        {
        }

        try {
        	if (m_remoteDir == null) {
        		// Fallback so m_remoteDir is not null after readFile; getRemoteDir and
        		// getRemoteURLForDownloadInfo dereference it.
        		m_remoteDir = new URL("http:"); // default
        	}
		} catch (MalformedURLException e) {
			// Should not occur here
		}
    }

    /**
     * Writes the fields in exactly the order readFile reads them, always as version 2, so both
     * methods must change together. On failure the error is logged and m_touched stays true, so a
     * later call tries again.
     */
    void writeFile(IDownloadDialog downloadDialog)
    {
        if (!m_touched)
            return;

        File file = new File(m_cacheFileName);
        try 
        {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
            out.writeInt(MAGIC_NUMBER);
            int version = 2;
            out.writeInt(version);
            out.writeBoolean(useProxy);
            writeString(proxyHost,out);
		    out.writeInt(proxyPort);
            out.writeBoolean(m_useAutoUpdate);
            writeString(m_remoteDir.toExternalForm(), out);
            out.writeBoolean(m_testConnection);
            writeString(m_privateJRE,out);
            out.close();
            m_touched = false;
        }
        catch (IOException ioe) 
        { 
        	log("unable to store file", ioe, downloadDialog); 
        }
    }

    /**
     * Length-prefixed format: an int char count, then two bytes per char from writeChars; "abc"
     * takes 4 + 6 = 10 bytes. A null string is stored as length 0.
     */
    private void writeString(String string, DataOutputStream out)
            throws IOException {
        if(string == null)
            string = "";
        int length = string.length();
        out.writeInt(length);
        out.writeChars(string);
    }
    
    /**
     * Reverses writeString: reads the count, then that many two-byte chars.
     */
    private String readString(DataInputStream in) throws IOException {
        int strlen = in.readInt();
        char[] str = new char[strlen];
        for(int i =0; i < strlen; i++)
        {
            str[i] = in.readChar();
        }
        return new String(str);
    }

    /**
     * Failures for required files are logged and thrown as ALoaderException; failures for optional
     * files are logged and the method returns normally.
     */
    public void download(DownloadInfo info, IDownloadDialog dialog) throws ALoaderException
    {
        URL urlServer = null;
        String strServerURL = getRemoteURLForDownloadInfo(info, dialog);
        try 
        {
            urlServer = new URL(strServerURL);
        }
        catch (MalformedURLException mue) 
        {
            String message = "invalid url for downloading " + info.getFilename() + ": " + strServerURL;
            // An optional file with a malformed URL is logged without a stack trace and skipped.
            if (!info.isOptional())
            {
                log(message, mue, dialog);
                throw new ALoaderException(message, mue);
            }
            else
            {
                log(message, null, dialog);
                return;
            }
            
        }
        catch ( Throwable th )
        {
        	log("error defining URL for " + info.getFilename() + ": " + strServerURL, th, dialog);
        }        
            
        try
        {
            copyFile(urlServer, info.getFilename(), info.getlocalFileName(), m_localDir, dialog, info.isOptional());
        }        
        catch (ALoaderException ale) 
        {
            if (!info.isOptional())
            {
                log(ale.getMessage(), ale, dialog);
                throw ale;
            } 
            else 
            {
                // Optional copy failures go to the log file only, with the message and its cause
                // indented by four spaces.
                if(dialog != null) {
                    dialog.logMessageToLogFile("    " +  ale.getMessage());
                    Throwable cause = ale.getCause();
                    if(cause != null) {
                        dialog.logMessageToLogFile("    " + cause.getMessage());
                    }
                }
            }                
        }
        catch ( Throwable th )
        {
        	log("error copying file " + info.getFilename() + " downloaded from " + strServerURL, th, dialog);
        	if (!info.isOptional())
        	{
        		throw new ALoaderException("error copying file " + info.getFilename(), th);
        	}
        }
    }
    
    private void log( String s, Throwable t, IDownloadDialog dialog )
    {
    	log(s, t, dialog, true);
    }
    
    /**
     * Without a dialog the message goes to stderr; otherwise p_bToLogFileAlso tells the dialog
     * whether to copy it into the log file. The three-argument form passes true.
     */
    private void log( String s, Throwable t, IDownloadDialog dialog, boolean p_bToLogFileAlso )
    {
    	if ( dialog == null )
    	{
    		System.err.println(s);
    		if ( t != null )
    			t.printStackTrace();
    	}
    	else
    	{
    		dialog.logMessage(s, t, p_bToLogFileAlso);
    	}
    }
    
    /**
     * A per-file remote URL overrides the cached remote dir. In that case the dialog is used for
     * the message lookup, so it must not be null.
     */
    private String getRemoteURLForDownloadInfo(DownloadInfo info, IDownloadDialog downloadDialog)
    {
        String strRemoteURL = info.getRemoteURL();
        if(strRemoteURL != null)
        {
            log(downloadDialog.getStringFromLoaderProperties("USING_DOWNLOAD_CLIENT_PATH_FOR.DBT") + " " + strRemoteURL, null, downloadDialog);
            return strRemoteURL;
        }
        else
        {
            return m_remoteDir.toString();
        }    
    }

    /**
     * Streams to the file in BUF_SIZE blocks and logs throughput each time more than 1 MiB has
     * accumulated. For example, 1,100,000 bytes in 500 ms gives 1,100,000/1048576/0.5 ≈ 2.098,
     * truncated to 2.09; that is above 1, so "mB/s: 2.09" is logged rather than the kB/s value
     * 2148.43.
     */
    private void copyFile(BufferedInputStream in, File out, IDownloadDialog dialog) throws IOException {
        OutputStream fos = new FileOutputStream(out);
        byte[] buf = new byte[AArisLoader.BUF_SIZE];
        int bytesReadBlock = 0;
        int byteReadOverall = 0;
        int byteReadMega = 0;
        double fMegaByte = 1024 * 1024;
        long start = System.currentTimeMillis();
        long lastReadStart = System.currentTimeMillis();
        while ((bytesReadBlock = in.read(buf)) != -1) {
            byteReadOverall += bytesReadBlock;
            byteReadMega += bytesReadBlock;
            if ( byteReadMega > fMegaByte ) {
                long currentTime = System.currentTimeMillis();
                // The 1 ms floor avoids dividing by zero when a megabyte arrives within one
                // millisecond.
                double seconds = Math.max(currentTime-lastReadStart, 1l)/1000.0;
                double kiloBytePerSecond = (double)byteReadMega/1024.0/seconds;
                // The int cast truncates to two decimals instead of rounding.
                double intKb = ((int) (kiloBytePerSecond*100))/100.0;
                double megaBytesPerSecond = (double)byteReadMega/1024.0/1024.0/seconds;
                double intMb = ((int) (megaBytesPerSecond*100))/100.0;
                // false keeps these periodic progress lines out of the log file.
                log("MBs received: " + byteReadOverall / 1024 / 1024 + (intMb > 1 ? ", mB/s: " + intMb : ", kB/s: " + intKb), null, dialog, false);
                lastReadStart = currentTime;
                byteReadMega = 0;
            }
            fos.write(buf, 0, bytesReadBlock);
            // The progress bar is advanced by each block's byte count.
            updateDialog(dialog, bytesReadBlock);
        }
        fos.close();
        log("time (sec): " + (System.currentTimeMillis() - start)/1000 + ", Received bytes: " + byteReadOverall, null, dialog);
    }
    
    private void updateDialog(IDownloadDialog dialog, int nReadBytes)
    {
        if(dialog == null)
            return;
        dialog.updateProgressBar(nReadBytes);    
    }
    

    /**
     * Returns null instead of throwing; callers treat null as "file not available".
     */
    public static BufferedInputStream getInputStream(URLConnection urlConnection) {
        BufferedInputStream src = null;
        try {
            src = new BufferedInputStream(urlConnection.getInputStream());
        } catch (IOException ioe) {
            src = null;
        }
        return src;
    }
    
    /**
     * Returns the server's content length, an estimate when the header gives 0 or -1, or -1 when
     * the length cannot be found. A missing required file throws.
     */
    int getFileLength(DownloadInfo info, IDownloadDialog downloadDialog) throws ALoaderException
    {
        String strDownloadURLForInfo = "";
        int length;
        try {
            strDownloadURLForInfo = getRemoteURLForDownloadInfo(info, downloadDialog);
            String strFileName = info.getFilename();
            URL url = new URL(genFilename(strDownloadURLForInfo, strFileName));
            URLConnection urlConnection = getURLConnection(url, m_provider.getCtx());
            BufferedInputStream src = getInputStream(urlConnection);
            if(src == null)
            {
                if(!info.isOptional())
                    throw new ALoaderException("Unable to download " + strFileName + " from '" + url + "'. File does not exist.");
                else if  (!info.getFilename().contains("user.cfg")){
                    return -1;
                }
            }
            length = urlConnection.getContentLength();
            log(AArisAppletUpdate.format(downloadDialog.getStringFromLoaderProperties("RECEIVED_CONTENT_LENGTH_FOR_FILE.DBT"), urlConnection.getURL()) + " " + length, null, downloadDialog);
            if (src != null) {
                src.close();
            }
            return length != -1 && length != 0 ? length : getEstimatedDownloadFileSize(info, downloadDialog);
        } catch (IOException e) {
            // I/O errors are logged and the method returns -1.
            downloadDialog.logMessage("unable to get file length for download: " + strDownloadURLForInfo, e);
        }
        return -1;
    }

    /**
     * Checks the substrings in order and the first match wins. For example, "client.zip" yields
     * 97280 * 1024 = 99,614,720 bytes and "cacerts" yields 5 * 24 * 1024 = 122,880. Names that are
     * unknown, null or empty give -1.
     */
    private int getEstimatedDownloadFileSize(DownloadInfo info, IDownloadDialog downloadDialog) {
        String strFileName = info.getFilename();
        log("WARNING: unable to get file size for " + strFileName +
                ": the value of the content-length header field for the http(s) request did not deliver the file length. Estimating...", null, downloadDialog);
        if ( strFileName != null && !strFileName.isEmpty() ) {
            // cumulated local files
            if (strFileName.contains(CLIENT_ZIP))
                return 97280 * 1024;
            // loader jar file
            else if (strFileName.contains(ARIS_LOADER_JAR)) 
                return 82 * 1024;
            // logging config file
            else if (strFileName.contains(LOG4J_CFG)) 
                return 3 * 1024;
            // client config file
            else if (strFileName.contains(ARISCLIENT_CFG)) 
                return 2 * 1024;
            // application context file
            else if (strFileName.contains(APPLICATIONCONTEXT_XML)) 
                return 3 * 1024;
            // user preferences file
            else if (strFileName.contains("user.cfg"))
                return 3 * 1024;
            // private JRE
            else if (strFileName.contains(AArisAppletUpdate.getJREFileName()))
                return 60 * 1024 * 1024;
            // SSL trust store
            else if (strFileName.contains(CACERTS))
                return 5 * 24 * 1024;
            else {
            	log("ERROR: unknown file, ignore...", null, downloadDialog);
            	return -1;
            }
        } else {
        	log("ERROR: received download file info without name?!? Ignore...", null, downloadDialog);
        	return -1;
        }
    }

    /**
     * Fetches fileName relative to serverURL and writes it under targetDir, named targetfileName
     * when that differs from fileName. Parent directories are created from the fileName path.
     */
    void copyFile(URL serverURL, String fileName, String targetfileName, String targetDir, IDownloadDialog dialog, boolean isOptional) throws ALoaderException {
        InputStream inputStream;
        BufferedInputStream src;
        try 
        {
            // The locale selects the resource properties used for the messages below.
            Locale locale = null;
            if ( dialog != null )
                locale = dialog.getLocale();
            else
                locale = Locale.getDefault();
            Properties resources = AProxyUserDialog.getPropertyFile(locale);

            URL url = new URL(genFilename(serverURL.toString(), fileName));
            log(resources.getProperty("DOWNLOADING_FILE.DBI") + " " + url, null, dialog);
            // A null provider gives a connection without a custom SSL context.
            URLConnection urlConnection = getURLConnection(url, m_provider != null ? m_provider.getCtx() : null);
            inputStream = null;
            try
            {
                // For an optional file, FileNotFoundException leaves the stream null, so the
                // method logs the failure and returns.
                inputStream = urlConnection.getInputStream();
            }
            catch(FileNotFoundException fne)
            {
                if(!isOptional) {
                    throw fne;
                }
            }
            if ( inputStream == null )
            {
                if ( isOptional )
                    log(resources.getProperty("DOWNLOADING_OPTIONAL_FILE_FAILED.DBI") + " " + url, null, dialog);
                else
                    log(resources.getProperty("DOWNLOADING_FILE_FAILED.DBI") + " " + url, null, dialog);
                return;
            }

            src = new BufferedInputStream(inputStream);

            File target = new File(targetDir + "/" + fileName);
            File dir = target.getParentFile();
            // mkdirs returns false when the directory already exists, so an error is logged only
            // when it neither existed nor was created. The download is still attempted either way.
            boolean bExisted = dir.exists();
            boolean bCreated = dir.mkdirs();
            if ( !bExisted && !bCreated )
            {
                log(resources.getProperty("ERROR_CREATING_DIRECTRY.DBI") + " " + dir.getAbsolutePath(), null, dialog);
            }
            if(fileName.equals(targetfileName)) {
                copyFile(src, target, dialog);
            } else {
                copyFile(src, new File(targetDir + "/" + targetfileName), dialog);
            }
            src.close();
        } catch(IOException ioe) {
            // An IOException with a stack frame whose class contains "CacheEntry" and whose method
            // contains "writeFileToDisk" is swallowed; every other IOException is wrapped in
            // ALoaderException.
            StackTraceElement[] ste = ioe.getStackTrace();
            for(StackTraceElement element : ste) {
                if(element.getClassName().contains("CacheEntry") && element.getMethodName().contains("writeFileToDisk")) {
                    return;
                }
            }
            throw new ALoaderException("Error downloading file " + fileName + ". " +"File not found.", ioe);
        } catch (NullPointerException e){
        	e.printStackTrace();
        }
    }
    
    /**
     * Uses an explicit HTTP proxy only when the system property useProxy is "true"; a non-numeric
     * proxyPort throws NumberFormatException. Caching is disabled and connect is called before
     * returning, so connection errors surface here.
     */
    public static URLConnection getURLConnection( URL p_url, SSLContext ctx )
        throws IOException
    {
        URLConnection conn = null;
        
        String property = System.getProperty("com.obredor.modeling.client.useProxy");
        if ("true".equals(property)) {
	        String host = System.getProperty("com.obredor.modeling.client.proxyHost");
	        String strProxyPort = System.getProperty("com.obredor.modeling.client.proxyPort");
	        int port = Integer.parseInt(strProxyPort);
	        
	        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
	        conn = p_url.openConnection(proxy);
	        
	        // Check to see if we have the extra parameter giving us the auth string
	        String auth = System.getProperty("com.obredor.modeling.client.proxyAuthorization", "");
	        if (auth.length() > 0) {
	        	setProxyAuthentication(conn, auth, null, null);
	        }
        } else {
        	conn = p_url.openConnection();
        }
        
        if (ctx != null) {
            // The provider's helper installs a socket factory from ctx on the connection.
            AProxyProvider.setSocketFactory(conn, ctx);
        }
        conn.setUseCaches(false);
        conn.connect();
        return conn;
    }
    
    private static String genFilename(String p_part1 ,
    		String p_part2 ) {
    	
    	String filename ;
    	
    	if (p_part1.endsWith("/") &&
    			p_part2.startsWith("/")) 
    	{
    		filename = p_part1 + (new StringBuilder( p_part2 )).delete( 0 , 1 ) ;
    	}
        else if ((p_part1.endsWith("/") && !p_part2.startsWith("/"))
                     || (!p_part1.endsWith("/") && p_part2.startsWith("/"))) 
        {
        	filename = p_part1 + p_part2 ;
        } 
        else 
        {
        	filename = p_part1 + "/" + p_part2 ;
        }
    	
    	return filename ;
    }

    public String getLocalDir() {
        return m_localDir;
    }

    /**
     * m_remoteDir is set by readFile, at least to the default, so this does not dereference null
     * after construction.
     */
    public String getRemoteDir() {
        return m_remoteDir.toExternalForm();
    }

    /**
     * Returns an empty string when no proxy host was stored.
     */
    public String getProxyHost() {
        return proxyHost == null ? "" : proxyHost;
    }

    String getPrivateJRE() {
        return m_privateJRE;
    }

    /**
     * Marks the state as touched so the next writeFile saves the new path.
     */
    void setPrivateJRE(String privateJRE) {
        m_privateJRE = privateJRE;
        m_touched = true;
    }

    /**
     * Checks if it is possible to get a connection to the download server
     * for the loader jar.
     * 
     * @param infoLoaderJar	download info of the loader jar
     * @param downloadDialog	the download dialog 
     * @param isAppletReplacementJAR	if <code>false</code>, nothing is verified
     * @param locale	current locale
     * @param stub	the client stub
     * @return	result of the proxy connection test, <code>true</code> if nothing had to be verified,
     * 			<code>false</code> if the URL is invalid
     */
    boolean checkConnection(DownloadInfo infoLoaderJar, IDownloadDialog downloadDialog, boolean isAppletReplacementJAR, Locale locale, IClientStub stub) {
    	if (!isAppletReplacementJAR)
    		return true;
        
        // Builds the loader jar's full URL the same way getFileLength does.
        String remoteURLForDownloadInfo = getRemoteURLForDownloadInfo(infoLoaderJar, downloadDialog);
        remoteURLForDownloadInfo = genFilename(remoteURLForDownloadInfo, infoLoaderJar.getFilename());
        try {
			// A malformed URL is logged and the method returns false.
			return m_provider.testProxyConnectionForJARLauncher(new URL(remoteURLForDownloadInfo), locale, downloadDialog, stub);
		} catch (MalformedURLException e) {
			log(e.getMessage(), e, downloadDialog);
		}
		return false;
    }

    /**
     * Re-runs init, which re-reads the cache file in the new directory; the current remote dir is
     * kept because it is no longer null.
     */
    void setLocalDir(String localDir) {
        init(localDir, m_provider);
    }

    /**
     * To set all HTTP stuff for authentication
     */
	static void setProxyAuthentication(URLConnection uc,
			final String authorization, String user, String password) {
    	// Authenticator.setDefault is JVM-wide. getURLConnection passes null user and password, so
    	// from there only the headers are set.
    	if ( user != null && password != null )
    	{
    		Authenticator.setDefault(new ProxyAuthenticator( user, password ));
    	}

		/*
		 * Set up a HTTP connection with proxy and authentication
		 */
		uc.setRequestProperty("Proxy-Connection", "Keep-Alive");
		final String BasicKey = "Basic";
		String value = BasicKey + " " + authorization;
		// The authorization string is placed after "Basic " unchanged, so the caller must supply
		// it already encoded.
		uc.setRequestProperty("Proxy-Authorization", value);
	}

	AProxyProvider getProxyProvider() {
		return m_provider;
	}
}
