package com.obredor.modeling.client.loader;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;

import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

////////////////////////////////////////////////////////////////////////////////////////////////////
// AArisLoader (Applet/Application ;)
////////////////////////////////////////////////////////////////////////////////////////////////////
public class AArisLoader
		extends JApplet
		implements IClientStub
{
	public static final String CONFIGURATION = "configuration"; //$NON-NLS-1$
	public static final String CODEBASE = "codebase"; //$NON-NLS-1$

	private static DebugTool DEBUGTOOL;

	/** Name of the local subdirectory for the downloaded client. */
	private static final String WEBCLIENT_SUBDIR = "DownloadClient"; //$NON-NLS-1$
	private static final String ARISLOADER_CFG = "arisloader.cfg"; //$NON-NLS-1$
	private static final String CONFIG_DIR = "config"; //$NON-NLS-1$
	private static final String PARAM_APPLETMODE = "appletmode"; //$NON-NLS-1$
	private static final String PARAM_UNPACKDLL = "unpackdll"; //$NON-NLS-1$
	private static final String PARAM_PARAMSCOUNT = "paramscount"; //$NON-NLS-1$

	/** Version information. */
	public final static int VERSION = 0;

	// The ENV variable to get ARIS_HOME from.
	private static String m_arisHomeEnv = null;

	// buffer size for io.
	public static int BUF_SIZE = 0x8000;
	private final static String LAUNCHERAPP = "launcherapp"; //$NON-NLS-1$
	

	public static final String UTF_8 = "UTF-8";

	// directory from which code will be downloaded.
	private static URL m_remoteDir;

	// directory on client where application will be installed.
	private String m_localDir = System.getProperty("user.dir"); //$NON-NLS-1$

	private final boolean m_isAppletReplacementJAR;

	// the configuration from downloaded from the server, read from the configuration/arisloader.cfg
	private AConfig m_config;

	// instance of class to provide information about proxy settings.
	private AProxyProvider m_proxyProvider;

	// client's main class.
	protected IApplication  m_clientApplet;

	// parameters for client
	private HashMap<String, String> m_clientParameters;

	// file cache for images, lib etc. modules
	private ALocalFileCache m_fileCache;	

	// IP address of the server 
	private String m_serverIP;

	// ARIS server name and port
	private String m_serverNameAndPort;

	private static final String MAINCLASS = "com.obredor.modeling.client.container.common.AARISClientContainer"; //$NON-NLS-1$

	/**
	 * AArisLoader constructor.
	 */
	public AArisLoader()
	{
		// The applet container uses this constructor, so the applet tag is the parameter source.
		this(false);
	}					

	/**
	 * AArisLoader constructor.
	 */
	public AArisLoader(boolean isAppletReplacementJAR)
	{
		m_isAppletReplacementJAR = isAppletReplacementJAR;
	}					
	
	
	public void appendEndorsedJarsToClassPath() {
		String path = getLocalDir();
		File endorsed = new File(path + File.separator + "endorsed");
		if (endorsed.exists() && endorsed.isDirectory()) {
			for(File file : endorsed.listFiles()){
				if (file.getName().endsWith(".jar")) {
					System.out.println("add endorsed jar: " + file.getName());
					// main and startARIS call this before init, so at that point the local dir is
					// still user.dir.
					AClassPathAppender.addURL(file.getAbsolutePath());
				}
			}
		}
	}

	public boolean isAppletReplacementJAR()
	{
		return m_isAppletReplacementJAR;
	}

	/**
	 * retrieve client specific parameter
	 * @param p_paramName
	 * @return parameterValue
	 */
	@Override
	public String getParameter( String p_paramName )
	{
		// Note that the parameter name is converted to lower case.
		//
		// Since parameters are passed in lower case, but
		// the lookup is not case insensitive, so the lookup
		// will fail if the parameter contains a capital letter.
		final String paramName = p_paramName.toLowerCase();

		// Always answers "1" for unpackdll, before the map is consulted, so no passed parameter
		// can change it.
		if ( paramName.equalsIgnoreCase( PARAM_UNPACKDLL) ) {
			return "1"; //$NON-NLS-1$
		}

		if ( m_clientParameters != null )
		{
			return m_clientParameters.get( paramName );
		}

		return null;
	}



	/**
	 * Initialize directories and paths needed some handlings BEFORE
	 * reading information from the arisloader.cfg!
	 */
	private void initializeDirectoriesBeforeConfig()
	{
		try {
			// check, from where the AARISLoader was started.
			if (!isDebugDownloadClientPerIDE()) { // not debugged per IDE
				if (m_isAppletReplacementJAR) {
					// When started from the JAR, the codebase parameter must hold a valid URL.
					m_remoteDir = new URL(m_clientParameters.get(AArisLoader.CODEBASE));
				} else {
					m_remoteDir = super.getCodeBase();
				}
			} else { // debug code downloaded per IDE
				m_remoteDir = new URL(getARISLoaderPathFromSystemENVForDebugInIDE());
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		  
		// get the server:port we want to use 
		m_serverNameAndPort = m_remoteDir.getHost() + ":"+ m_remoteDir.getPort(); //$NON-NLS-1$
		
		// remove trailing / 
		String url = m_remoteDir.toExternalForm();
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		// get substring until the latest slash. 
		int index = url.lastIndexOf('/');
		url = url.substring(0, index+1);
		try {
			m_remoteDir = new URL(url);			
		} catch (MalformedURLException e) {
			//  This should never happen
		}
	}

	/**
	 * Sets the OEM profile.
	 */
	private void initializeOEMMode()
	{
		final String OEMUSERPROFILE = "oem01"; //$NON-NLS-1$
		ALoaderHelper.setOEMProfile(OEMUSERPROFILE);
	}

	/**
	 * method to start application e.g. in case of being embedded in an HTML page
	 */
	@Override
	public void start()
	{
		if ( m_clientApplet != null )
		{
			// start must run before showGUI.
			m_clientApplet.start();
			m_clientApplet.showGUI();
		}
	}


	/**
	 * method called by environment before the Applet is
	 * removed from memory, e.g. in case the user leaves browserpage.
	 */
	@Override
	public void stop()
	{
		if ( m_clientApplet != null ) {
			m_clientApplet.stop();
		}
	}

	/**
	 * called by environment when the Applet is going to be destroyed.
	 */
	@Override
	public void destroy()
	{
		if ( m_clientApplet != null ) {
			m_clientApplet.destroy();
		}
	}

    public static void main(String[] args)
	{
		try {
			String[] argsParams = args;
			
			String[] argsFromJAR = getArgsFromDownloadedJARAsAppletReplacement( args );
			boolean isAppletReplacementJAR = argsFromJAR != null && argsFromJAR.length > 0 ;

			// if
			// start from JAR as applet replacement, pickup the loader parameters from loader.properties
			//
			if ( isAppletReplacementJAR ) {
				argsParams = argsFromJAR;
			}

			boolean debugDownloadClientPerIDE = isDebugDownloadClientPerIDE();
			if (debugDownloadClientPerIDE) {
				// Starting from the IDE takes the same route as the JAR start: init() is called
				// and parameters come from the command line rather than from the applet tag.
				isAppletReplacementJAR = true;
			}
			
			AArisLoader loader = createArisLoader(argsParams, isAppletReplacementJAR);
			if (loader == null) {
				return;
			}
			
			loader.appendEndorsedJarsToClassPath();

			String remoteDir = System.getProperty("aris.remote.dir");
			boolean downloadUserCfg = false;
			// Setting aris.remote.dir overwrites the shared remote dir and makes startApp download
			// user.cfg and bpprofile.cfg. Without it m_remoteDir stays null here, so startApp
			// skips the downloads.
			if (remoteDir != null) {
				m_remoteDir = new URL(remoteDir);
				downloadUserCfg = true;
			}
			
			if ( ! debugDownloadClientPerIDE && ! isAppletReplacementJAR ) {
				loader.startApp(downloadUserCfg, true);
			} else {
				// init() starts the client as a separate process through ProcessBuilder, so this
				// VM is not needed once it returns.
				loader.init();
				// Client has been started. Now stop VM:
				System.exit(0);				
			}		
		} catch (Exception e) {
			e.printStackTrace();
			logErrorInTemp(e);
		}
	}

	/**
	 * Looks for arisloader arguments in META-INF/loader.properties of the executed JAR file.
	 * The command line arguments are appended to them.
	 * 
	 * @param args - the arguments from command line.
	 * 
	 * @return the arguments from the JAR file followed by the command line arguments, or <code>null</code>
	 *         if the loader does not run from a JAR or no arguments are found there.<br/>
	 */
	private static String[] getArgsFromDownloadedJARAsAppletReplacement( String[] args )
	{
		Class<AArisLoader> classARISLoader = AArisLoader.class;
		String className = classARISLoader.getSimpleName() + ".class"; //$NON-NLS-1$
		// get resource url of this class
		String classPath = classARISLoader.getResource(className).toString();
		if (!classPath.startsWith("jar")) { //$NON-NLS-1$
			return null;
		}

		// Example: "jar:file:/x/loader.jar!/com/obredor/modeling/client/loader/AArisLoader.class"
		// becomes "jar:file:/x/loader.jar!/META-INF/loader.properties", the properties file inside
		// the same JAR.
		String loaderpropertiesPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/loader.properties"; //$NON-NLS-1$ //$NON-NLS-2$
		try {
			Collection<String> colArgumentsFromProperties = getPropertiesMapFromFile(loaderpropertiesPath);
			if (colArgumentsFromProperties == null) return null;
			if (colArgumentsFromProperties.isEmpty()) return null;
			
			// add the commandline arguments to the list of jar arguments
			if ( args != null )
			{
				// Command-line arguments come after the JAR pairs, so in initArgs a key given on
				// the command line replaces the same key from loader.properties, since the later
				// put wins.
				Collections.addAll(colArgumentsFromProperties, args);
			}
			return colArgumentsFromProperties.toArray(new String[colArgumentsFromProperties.size()]);			
		} catch (Throwable e) {
			String strFileName = logErrorInTemp(e);

			Properties properties = AProxyUserDialog.getPropertyFile(Locale.getDefault());
			JOptionPane.showMessageDialog(
					null,
					properties.getProperty("LOADER_AS_JAR_UNABLE_TO_GET_CONNECTION_PROPERTIES.STR") + //$NON-NLS-1$
					(strFileName!=null?"\n\n"+properties.getProperty("LOADER_AS_JAR_UNABLE_TO_GET_CONNECTION_PROPERTIES_MORE_INFO.STR")+" "+strFileName:"")); //$NON-NLS-1$ //$NON-NLS-2$
			e.printStackTrace();
		}
		return null;		
	}

	/**
	 * Tries to read the properties
	 * 
	 * @throws IOException
	 */
	public static List<String> getPropertiesMapFromFile( String loaderpropertiesPath ) throws IOException
	{
		InputStream inputStream;
		try
		{
			inputStream = new URL(loaderpropertiesPath).openStream();			
		}
		catch (FileNotFoundException e)
		{
			// A missing loader.properties yields null, which the caller treats as a normal start
			// rather than a start from the JAR.
			return null;
		}
		
		PropertyResourceBundle propertiesLoader = new PropertyResourceBundle(inputStream);
		Enumeration<String> keys = propertiesLoader.getKeys();
		List<String> colArgumentsFromProperties = new ArrayList<String>();
		while ( keys.hasMoreElements() )
		{
			String strKey = keys.nextElement();
			Object value = propertiesLoader.getObject(strKey);
			String strValue = value!=null?value.toString():null;
			if ( strValue != null )
			{
				// Each entry is flattened into a key followed by its value, the same shape as
				// command-line arguments, so initArgs can read both the same way.
				colArgumentsFromProperties.add(strKey);
				colArgumentsFromProperties.add(strValue);
			}
		}
		inputStream.close();
		return colArgumentsFromProperties;
	}
	
	private static String logErrorInTemp( Throwable e )
	{
		String strTempFolder = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
		// Example file name: "StartARISFailed_" followed by currentTimestamp() and ".log" in
		// java.io.tmpdir. It is opened for appending.
		File fErrorStack = new File(strTempFolder+File.separator+
									"StartARISFailed_"+currentTimestamp()+".log"); //$NON-NLS-1$ //$NON-NLS-2$
		try
		{
			if ( ! fErrorStack.exists() )
			{
				fErrorStack.createNewFile();
			}
			
			FileOutputStream fos = new FileOutputStream(fErrorStack, true);
			fos.write(e.getClass().toString().getBytes(UTF_8));
			StackTraceElement[] stackTrace = e.getStackTrace();
			byte[] LINEFEED = "\n".getBytes(UTF_8); //$NON-NLS-1$
			fos.write(LINEFEED);
			for (StackTraceElement stackTraceElement : stackTrace) {		
				fos.write(stackTraceElement.toString().getBytes(UTF_8));
				fos.write(LINEFEED);
			}
			fos.close();
		}
		catch (Throwable e1)
		{
			e1.printStackTrace();
			// Returning null tells callers that no log file path can be shown to the user.
			return null;
		}
		return fErrorStack.getAbsolutePath();		
	}

	public static boolean isJRE16(){
		// Matches java.version strings beginning with "1.6", such as "1.6.0_45".
		return getJavaVersion().startsWith("1.6"); //$NON-NLS-1$
	}
	
	public static boolean isJRE19(){
		return getJavaVersion().startsWith("1.9"); //$NON-NLS-1$
	}
	
	private static String getJavaVersion() {
		return System.getProperty("java.version"); //$NON-NLS-1$
	}

	private static void reportOldJRE(IDownloadDialog downloadDialog)
	{
		Properties properties = AProxyUserDialog.getPropertyFile(Locale.getDefault());
		Component parentComponent = null;
		if (downloadDialog != null) {
			parentComponent = downloadDialog.getDialog();
		}
		JOptionPane.showMessageDialog(
				parentComponent,
				AArisAppletUpdate.format(properties.getProperty("OLD_JRE.STR"), getJavaVersion())); //$NON-NLS-1$
		
	}
	
	public static void startARIS(String[] args)
	{
		// The Java 1.6 check here ignores a private JRE, unlike init(), which allows 1.6 when the
		// configuration names one.
		if (isJRE16()) {
			reportOldJRE(null);
			return;
		}
		boolean arisLoaderUpdated = false;
		try {
			AArisLoader loader = createArisLoader(args, false);
			if (loader == null) {
				return;
			}

			loader.m_fileCache = new ALocalFileCache(loader.m_localDir);		

			// Only in launcher mode with auto-update enabled is the loader itself updated first.
			// After an update the user is asked to start again instead of the client being
			// started.
			if ( AArisLoader.LAUNCHERAPP.equalsIgnoreCase( loader.getParameter( AArisLoader.PARAM_APPLETMODE ) )
					&& loader.m_fileCache.getUseAutoUpdate() )
			{ // for the launcher app, the ARISLoader should be downloaded and the old version should be replaced.
				AArisUpdate update = new AArisUpdate( ALoaderHelper.getPlatform(), loader);			
				update.update(false);
				arisLoaderUpdated = update.hasLoaderUpdated();
			}

			loader.appendEndorsedJarsToClassPath();

			if ( ! arisLoaderUpdated ) {
				loader.startApp(false, false);
			} else {
				JOptionPane.showMessageDialog(loader, "The ARIS client was updated successfully, ARIS Updater will now terminate. Please start ARIS again."); //$NON-NLS-1$
				// Client has been started. Now stop VM:
				System.exit(0);				
			}
		} catch (Exception e) {
			e.printStackTrace();
			logErrorInTemp(e);
		}			
	}

	/**
	 * main method of loader.
	 */
	@Override
	public void init()
	{
		IDownloadDialog downloadDialog = null;
		initializeDirectoriesBeforeConfig();
		try {

			////////////////////////////////////////////////////////////////////////////
			// something very important:
			// ensure that all PROXY objects are initialized in UI thread
			// before running any additional thread.
			////////////////////////////////////////////////////////////////////////////
			m_proxyProvider = new AProxyProvider(getCodeBase(), m_isAppletReplacementJAR);
			
			AArisAppletUpdate update = new AArisAppletUpdate( ALoaderHelper.getPlatform(), this, getAppletConfigURL() );
			
			downloadDialog = update.getDownloadDialog();

			m_config = update.getConfig();
			initializeDirectoriesWithConfig(update);

			boolean bUsePrivateJRE = (m_config.getPrivateJRE() != null);
			if ( isJRE16() && !bUsePrivateJRE ) {
				reportOldJRE(downloadDialog);
				return;
			}
						
			//only do getParameter() when we are not in debug per IDE mode!
			if ( ! isDebugDownloadClientPerIDE() && ! m_isAppletReplacementJAR)
			{
				m_clientParameters = new HashMap<String, String>();
				// paramscount must be a number, and each paramN value must have the form
				// "key=value". Failures are handled by the catch at the end of init.
				int count = Integer.parseInt( super.getParameter(PARAM_PARAMSCOUNT) );
				for ( int i=0; i<count; ++i )
				{
					String strParamKey = "param" + String.valueOf(i); //$NON-NLS-1$
					String strParamValue = super.getParameter( strParamKey );
					System.out.println("Applet parameter "+strParamKey+": "+strParamValue); //$NON-NLS-1$ //$NON-NLS-2$
					if ( strParamValue != null )
					{
						int pos = strParamValue.indexOf('=');
						// Keys are lower-cased here because getParameter lower-cases the name it
						// looks up.
						String key = strParamValue.substring(0, pos).toLowerCase();
						String value = strParamValue.substring(pos + 1);
						System.out.println("          -> program parameter "+key+": "+value); //$NON-NLS-1$ //$NON-NLS-2$
						m_clientParameters.put( key, value );
					}
				}
			}
	
			initializeOEMMode();

			if ( DEBUGTOOL == null ) {
				// At this point m_clientParameters comes either from the applet parameters read
				// above or from initArgs on the command-line route.
				DEBUGTOOL = new DebugTool(m_clientParameters.get("logfile")); //$NON-NLS-1$
			}

			// timer for creating log_1,log_2,...
			DEBUGTOOL.printTime();
			
			// When the update returns false, the client is not started. The dialog is still hidden
			// in finally.
			if ( update.update(bUsePrivateJRE) )
			{
				DEBUGTOOL.printTime();

				initApp(downloadDialog);
				update.hideDialog();
			}
			else 
			{
				// timer for creating log_1,log_2,...
				DEBUGTOOL.printTime();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			logErrorInTemp(ex);
		} finally {
			if (downloadDialog != null) {
				downloadDialog.hideFrame();
			}
		}
	}

	// Initializes several directories and paths needed by the AppletLoader
	private void initializeDirectoriesWithConfig(AArisAppletUpdate update)
	{
		// get the name of the server. We need that to create a subdirectory for local files
		String strUseServerNameAsDownloadFolderName = m_config.getUseServerNameAsDownloadFolderName();
		if ( strUseServerNameAsDownloadFolderName != null
				&& strUseServerNameAsDownloadFolderName.equalsIgnoreCase( Boolean.TRUE.toString() ) )
		{
			final char REPLACED = '_';
			// Turns the server name and port into one folder name by replacing characters not
			// allowed in Windows file names. Example: "host:8080" becomes "host_8080".
			m_serverIP = m_serverNameAndPort.replace( ':', REPLACED ).replace( '/', REPLACED )
					.replace( '\\', REPLACED )
					.replace( '*', REPLACED ).replace( '?', REPLACED ).replace( '"', REPLACED )
					.replace( '<', REPLACED ).replace( '>', REPLACED ).replace( '|', REPLACED );
		}
		else
		{
			String strServerName = m_remoteDir.getHost();
			// determine IP address of the server machine
			// used to prevent conflicts on clients with installations from different servers
			// of the same ARIS version (in case of same version, the local installation folder
			// on the client will be the same!)
			try 
			{
				InetAddress addr = InetAddress.getByName(strServerName);
				m_serverIP = addr.getHostAddress();
				// IPv6 addresses contain colons. Example: "0:0:0:0:0:0:0:1" becomes
				// "0.0.0.0.0.0.0.1".
				m_serverIP = m_serverIP.replaceAll(":", "."); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (UnknownHostException e) { 
				// use the name in case the IP cannot be determined
				m_serverIP = strServerName;
			}
		}

		IDownloadDialog downloadDialog = update.getDownloadDialog();
		String sPluginDir, sLibDir;
		
		Properties properties = AProxyUserDialog.getPropertyFile(Locale.getDefault());
		String tempDir = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
		log(properties.getProperty("TEMP_DIR.STR") + " " + tempDir, downloadDialog); //$NON-NLS-1$ //$NON-NLS-2$
		
		m_localDir = getAppletInstallDir(downloadDialog);
		log(properties.getProperty("LOCAL_DOWNLOAD_DIR.STR") + " " + m_localDir, downloadDialog); //$NON-NLS-1$ //$NON-NLS-2$
		// The update's file cache must learn the final local dir before lib and plugins are
		// created under it.
		update.updateLocalFileCacheLocalDir(m_localDir);
		
		sPluginDir = m_localDir + "/plugins/"; //$NON-NLS-1$
		sLibDir = m_localDir + "/lib/"; //$NON-NLS-1$

		// create the directories if they do not exist.			
		File libDir = new File( sLibDir );
		if ( !libDir.exists() )
		{
			libDir.mkdirs();
		}
		File pluginDir = new File( sPluginDir );
		if ( !pluginDir.exists() )
		{
			pluginDir.mkdirs();
		}
	}

	private void log(String s, IDownloadDialog downloadDialog) {
		if (downloadDialog != null) {
			downloadDialog.logMessage(s);
		} else {
			System.err.println(s);
		}
	}

	public static boolean isDebugDownloadClientPerIDE() {
		return getARISLoaderPathFromSystemENVForDebugInIDE() != null;
	}

	private static String getARISLoaderPathFromSystemENVForDebugInIDE() {
		return System.getProperty("ARISLOADER_PATH"); //$NON-NLS-1$
	}

	/**
	 * Builds the start command of the guest client and starts it.
	 */
	private void initApp(IDownloadDialog downloadDialog)
	{
		//Constructing list of command line parameters
		List<String> cmdArray = new ArrayList<String>();

		createCommandTemplate(cmdArray, m_config);
		DEBUGTOOL.printTime();
		m_proxyProvider.getAppProxyParams(cmdArray);
		addStartClassName(cmdArray);
		DEBUGTOOL.printTime();
		if ( m_isAppletReplacementJAR )
		{
			addAppletReplacementJARParametersToCommand(cmdArray);
		}
		else
		{
			addAppletParametersToCommand(cmdArray);
		}
		
		// Appended after the forwarded parameters. Each pair is name followed by value.
		cmdArray.add("appserver"); //$NON-NLS-1$
		cmdArray.add( m_serverNameAndPort );
		cmdArray.add("usessl"); //$NON-NLS-1$
		cmdArray.add( m_remoteDir.getProtocol().contains("https") ? "true":"false" ); //$NON-NLS-1$ //$NON-NLS-2$ 
	
		// consider if is set the "forcessl"
		String forceSSL = m_config.getForceSSL();
		if ( forceSSL != null && forceSSL.equalsIgnoreCase( Boolean.TRUE.toString() ) )
		{
			cmdArray.add("forcessl"); //$NON-NLS-1$
			cmdArray.add( forceSSL.toLowerCase() );
			// The dialog is used here without a null check.
			log(downloadDialog.getStringFromLoaderProperties("CLIENT_PARAMETER_SSL.STR"), downloadDialog); //$NON-NLS-1$
		}
		
		// consider if is set the "doNotStoreConnectionPasswords"
		String doNotStoreConnectionPasswords = m_config.getDoNotStoreConnectionPasswords();
		if ( doNotStoreConnectionPasswords != null && doNotStoreConnectionPasswords.equalsIgnoreCase(Boolean.TRUE.toString()) )
		{
			cmdArray.add("donotstoreconnectionpasswords"); //$NON-NLS-1$
			cmdArray.add( doNotStoreConnectionPasswords.toLowerCase() );
			log(downloadDialog.getStringFromLoaderProperties("CLIENT_PARAMETER_NO_PASSWORD.STR"), downloadDialog); //$NON-NLS-1$
		}

		DEBUGTOOL.printTime();
		cmdArray.add( CODEBASE );
		cmdArray.add( getCodeBase().toExternalForm() );
		DEBUGTOOL.printTime();
		startCommand(cmdArray, downloadDialog);
		DEBUGTOOL.printTime();		
	}

	/**
	 * add the startup class name to the command list
	 */
	private void addStartClassName( List<String> cmdArray )
	{
		if ( ! m_isAppletReplacementJAR )
		{
			cmdArray.add( super.getParameter("code")); //$NON-NLS-1$
		}
		else
		{
			cmdArray.add( getClass().getCanonicalName() );
		}
	}

	/**
	 * read the applet parameters from the HashMap and add them to the start command GUEST
	 */
	private void addAppletReplacementJARParametersToCommand( List<String> cmdArray )
	{
		for ( Map.Entry<String, String> param : m_clientParameters.entrySet() )
		{
			// HashMap order is unspecified, but each key is always followed directly by its value.
			cmdArray.add(checkBugForConfiguration(param.getKey()));
			cmdArray.add(checkBugForConfiguration(param.getValue()));
		}
	}

	/**
	 * read the applet parameters and add them to the start command
	 */
	private void addAppletParametersToCommand( List<String> cmdArray )
	{
		int count = Integer.parseInt( super.getParameter("paramscount") ); //$NON-NLS-1$
		for ( int i=0; i<count; ++i )
		{
			String param = super.getParameter("param" + String.valueOf(i)); //$NON-NLS-1$
			System.out.println("Client parameter: "+param); //$NON-NLS-1$
			// A parameter is skipped whenever "appserver" or "usessl" occurs anywhere in its raw
			// "key=value" text. Both are appended afterwards from the loader's own values.
			if ( param != null && ( param.contains("appserver") || param.contains("usessl") ) ) //$NON-NLS-1$ //$NON-NLS-2$
			{
				continue;
			}
			if ( param != null )
			{
				int pos = param.indexOf('=');
				// Unlike init, keys are passed on with their original case.
				String strParameterKey = param.substring( 0, pos );
				String strParamValue = param.substring( pos + 1 );
				System.out.println("          -> program parameter "+strParameterKey+": "+strParamValue); //$NON-NLS-1$ //$NON-NLS-2$
				cmdArray.add(checkBugForConfiguration(strParameterKey));
				cmdArray.add(checkBugForConfiguration(strParamValue));
			}
		}
	}

	/**
	 * <p>
	 * Corrects client parameters that wrongly end with "&language", e.g. a value
	 * "aris.cfg&language" taken from "configuration=aris.cfg&language=de".
	 * Such a parameter causes an error in reading the parameter "configuration" as well as "language".<br/>
	 * The trailing "&language" part is removed.
	 * </p>
	 * 
	 * @param strParameter
	 *            - the parameter to check
	 * @return the adjusted parameter value; if nothing must be adjusted, the identical parameter value.
	 */
	private String checkBugForConfiguration(String strParameter)
	{
		final String WRONG_LANGUAGE_PARAM = "&language"; //$NON-NLS-1$
		if ( strParameter != null && strParameter.endsWith(WRONG_LANGUAGE_PARAM) )
		{
			// indexOf finds the first "&language", so "a&language&language" becomes "a".
			String strParameterNew = strParameter.substring(0, strParameter.indexOf(WRONG_LANGUAGE_PARAM));
			System.err.println("detected incorrect parameter, adjusting: " + strParameter + " to " + strParameterNew); //$NON-NLS-1$ //$NON-NLS-2$
			return strParameterNew;
		}
		return strParameter;
	}


	/**
	 * Creates a template for the command how to start
	 * the guest client via ProcessBuilder
	 */
	private void createCommandTemplate(List<String> cmdArray, AConfig config)
	{    	
		// The Java executable goes first, then the JVM options, then the start class and its
		// parameters.
		ALoaderHelper.getJavaEXE(cmdArray, config, m_remoteDir);
		cmdArray.add("-cp"); //$NON-NLS-1$
		cmdArray.add(m_localDir + "/lib/" + "y-aris-client-webstart.jar"); //$NON-NLS-1$ //$NON-NLS-2$
		// add the advanced java properties
		appendJavaProperties(cmdArray, m_config.getJavaProperties());
		// set the user.dir
		cmdArray.add("-Duser.dir=" + m_localDir); //$NON-NLS-1$
		String trustStore = config.getTrustStore();
		if ( trustStore != null ) {
			cmdArray.add("-Djavax.net.ssl.trustStore=" + m_localDir + "/lib/" + trustStore); //$NON-NLS-1$ //$NON-NLS-2$
		}						
		String password = config.getPassword();
		if ( password != null ) {
			cmdArray.add("-Djavax.net.ssl.trustStorePassword=" + password); //$NON-NLS-1$
		}						
	}

	/**
	 * tokenize the java Properties (e.g. -Dxy) and add them to the command.
	 * @param javaProperties
	 */
	private void appendJavaProperties(List<String> cmdArray, String javaProperties)
	{
		// javaProperties must not be null. Example: "a=1;b=2" adds "-Da=1" and "-Db=2".
		if ( javaProperties.length() == 0 ) {
			return;
		}
		String[] properties = javaProperties.split(";"); //$NON-NLS-1$
		for ( String p : properties ) {
			cmdArray.add("-D"+p); //$NON-NLS-1$
		}
	}

	/**
	 * Starts the guest client
	 */
	private void startCommand(List<String> cmdArray, IDownloadDialog downloadDialog)
	{	
		String[] cmd = cmdArray.toArray(new String[cmdArray.size()]);
		if (downloadDialog != null) {
			downloadDialog.setStatusText(downloadDialog.getStringFromLoaderProperties("ARIS_IS_GOING_TO_BE_STARTED.STR")); //$NON-NLS-1$
		} else {
			System.out.println("Starting client..."); //$NON-NLS-1$
		}
		final String TRUSTSTORE_PASSWORD_PREFIX = "-Djavax.net.ssl.trustStorePassword="; //$NON-NLS-1$
		StringBuilder sb = new StringBuilder();
		for(String s : cmd) {
			// do not write the trust store password to the log
			if (s != null && s.startsWith(TRUSTSTORE_PASSWORD_PREFIX)) {
				sb.append(TRUSTSTORE_PASSWORD_PREFIX).append("***").append(" "); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				sb.append(s).append(" "); //$NON-NLS-1$
			}
		}
		if (downloadDialog != null) {
			downloadDialog.logMessageToLogFile(sb.toString());
		} else {
			System.out.println(sb.toString());
		}
		ProcessBuilder pb = new ProcessBuilder(cmd);
		// The working directory matches the -Duser.dir passed in createCommandTemplate.
		pb.directory(new File(m_localDir));
		try {
			Process client = pb.start();

			// Both output streams of the child process are read so it does not block once a pipe
			// buffer fills.
			ALoaderHelper.startReader(client.getErrorStream());
			ALoaderHelper.startReader(client.getInputStream());
		} catch (IOException ioe) {
			ioe.printStackTrace();
			logErrorInTemp(ioe);
			if (downloadDialog != null) {
				downloadDialog.logResource("ERROR_STARTING_ARIS.ERR", ioe); //$NON-NLS-1$
			}
		}
	}

	/**
	 * store the parameters retrieved from the command line in a HashMap.
	 * @param args
	 */
	protected void initArgs(String[] args)
	{
		m_clientParameters = new HashMap<String, String>();
		// Arguments are read in key/value pairs. A trailing odd argument is ignored. Keys are
		// lower-cased to match getParameter, and a repeated key keeps its last value.
		for (int i = 0; i+1 < args.length; i+=2 ) {
			String key = args[i].toLowerCase();
			String arg = args[i + 1];
			m_clientParameters.put(key, arg);
		}
		// This replaces any earlier DebugTool, whereas init only creates one when none exists yet.
		DEBUGTOOL = new DebugTool(m_clientParameters.get("logfile")); //$NON-NLS-1$

		// set values in system properties to pass them on to guest client
		AProxyProvider.setSystemProxySettings();

		// set the OEM profile
		initializeOEMMode();

		// set the configuration directory if command line parameter cp or configpath was set
		setConfigPath();
	}

	/**
	 * sets the directory for configuration files if the command line parameter cp or configpath was set
	 */
	private void setConfigPath()
	{
	    String userHome = getParameter("configpath"); //$NON-NLS-1$
		if (userHome == null) {
			userHome = getParameter("cp"); //$NON-NLS-1$
		}
		if (userHome != null)
		{
			ALoaderHelper.setUserHome(userHome);
		}
	}

	/**
	 * optionally download the configuration files, then create and start the client container
	 * 
	 * @param p_downloadUserCfg download the actual user.cfg
	 * @param enableThreadChecker enable thread checker
	 * 
	 * @throws Exception
	 */
	protected void startApp(boolean p_downloadUserCfg, boolean enableThreadChecker) throws Exception
	{
		if (m_remoteDir != null) {
			AArisUpdate update = new AArisUpdate(ALoaderHelper.getPlatform(), this);
			if (p_downloadUserCfg) {
				// user.cfg or configuration.cfg
				String strConfiguration = m_clientParameters.get(CONFIGURATION);

				// The server file is named after the configuration parameter plus ".cfg", e.g.
				// "demo" gives "demo.cfg".
				if (strConfiguration != null) {
					update.downloadCfg("user.cfg", strConfiguration+".cfg");
				}
				// bpprofile.cfg
				update.downloadCfg("bpprofile.cfg", "bpprofile.cfg");
			}
		}
		
		m_clientApplet = createContainer();
		if ( enableThreadChecker)
		{
			m_clientApplet.enableThreadChecker();
		}

		// The second invokeLater queues start and showGUI behind init, so events posted during
		// init are handled first.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {

				// Performs the expensive initialization operations
				m_clientApplet.init();

				// Starts whatever has to be started after initialization
				
				javax.swing.SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						m_clientApplet.start();
						m_clientApplet.showGUI();
					}
				});
			}

		});
		
	}

	/**
	 * get URL of configuration/arisloader.cfg file from server. This file contains Loader configuration-parameter.
	 *
	 * @return URL of configuration/arisloader.cfg file
	 */
	private URL getAppletConfigURL()
	{
		try {
			return new URL( m_remoteDir + CONFIG_DIR + "/" + ARISLOADER_CFG);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Get the full-qualified target directory for application files on client-side depending on
	 * installation type (system-wide/user-specific)
	 *
	 * @return full-qualified install directory for the application
	 */
	private String getAppletInstallDir(IDownloadDialog downloadDialog)
	{
		String dir;

		// priority:
		// 1. loader.cfg
		// 2. ENV variable
		// 3. default directory

		// 1. loader.cfg
		dir = m_config.getDownloadClientPath();
		// Any exception while checking the configured path is swallowed, and the search continues
		// with the environment variable.
		if (isDefined(dir)) {
			try {
				log(downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_PATH_CHECK.STR") + " " + ALoaderHelper.appendServerIPWithoutCheck(dir + WEBCLIENT_SUBDIR, m_serverIP), downloadDialog); //$NON-NLS-1$ //$NON-NLS-2$
				dir = ALoaderHelper.appendServerIP(dir + WEBCLIENT_SUBDIR, m_serverIP);
				if (checkWriteAccess(dir)) {
					log(downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_USE_PATH_FROM_LOADER_CFG.STR"), downloadDialog); //$NON-NLS-1$
					return dir;
				} 
				log(downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_NO_ACCESS_FOR_PATH_FROM_LOADER_CFG.STR"), downloadDialog); //$NON-NLS-1$
			} catch (Exception ignore) {
				// ignore
			}
		}

		// 2. ENV variable
		String homeVariable = getArisHome();
		String directory = System.getenv(homeVariable);
		directory = ALoaderHelper.fixTrailingSlash(directory);
		if (isDefined(directory)) {
			log("Environment variable " + homeVariable + " exists, checking access rights...", downloadDialog); //$NON-NLS-1$ //$NON-NLS-2$
			dir = ALoaderHelper.appendServerIP(directory + WEBCLIENT_SUBDIR, m_serverIP);
			if (checkWriteAccess(dir)) {
				log("Using environment variable " + homeVariable, downloadDialog); //$NON-NLS-1$
				return dir;
			}
			log("No access right in directory specified by Environment variable " + homeVariable + ".", downloadDialog); //$NON-NLS-1$ //$NON-NLS-2$
		}
		log("Using default directory", downloadDialog); //$NON-NLS-1$

		// 3. default directory
		String strArisDir = ALoaderHelper.getArisDir();

		// Windows Vista installs under AppData/LocalLow in the user home. All other systems
		// install directly under the user home.
		if (isRunningUnderWindowsVista()) // use AppData/... under Vista as install directory
		{
			return ALoaderHelper.appendServerIP(ALoaderHelper.getUserHome() + "/AppData/LocalLow/" + strArisDir + File.separator + WEBCLIENT_SUBDIR, m_serverIP); //$NON-NLS-1$
		}
		// else
		return ALoaderHelper.appendServerIP(ALoaderHelper.getUserHome() + File.separator + strArisDir + File.separator + WEBCLIENT_SUBDIR, m_serverIP);
	}


	/**
	 * Check if we can write into the given directory.
	 *
	 * @param path The directory.
	 * @return <code>true</code> if we can write into the directory, <code>false</code>
	 *         otherwise.
	 */
	private static boolean checkWriteAccess(String path)
	{
		File dir = new File(path);

		// The directory is created as a side effect. The result says whether it exists afterwards
		// and the user may write into it.
		dir.mkdirs();

		return dir.exists() && dir.canWrite();
	}

	/**
	 * get the variable name which is used for the local download-path.
	 *
	 * @return environment variable which defines the destination directory
	 */
	private synchronized String getArisHome()
	{
		if (m_arisHomeEnv == null) {
			final String ARIS_HOME_ENV_PREFIX = "ARIS_HOME_ENV"; //$NON-NLS-1$
			final String ARISHOMEFALLBACK = "ARISHOME";

			PropertyResourceBundle property = ALoaderHelper.getUserhomeProperty();

			if ( property != null) {

				// handleGetObject returns null for a missing key. Together with an empty value,
				// that falls back to ARISHOME. The result is cached in a static field, so the
				// first value found is kept for the life of the VM.
				m_arisHomeEnv = (String)property.handleGetObject(ARIS_HOME_ENV_PREFIX);
				if (m_arisHomeEnv == null || m_arisHomeEnv.length() == 0) {
					m_arisHomeEnv = ARISHOMEFALLBACK;
				}

			} else { // fallback

				m_arisHomeEnv = ARISHOMEFALLBACK;
			}
		}
		return m_arisHomeEnv;
	}

	/**
	 * Check if a string is defined, i.e. it is not <code>null</code> and
	 * it is not empty.
	 *
	 * @param str The String to check.
	 * @return <code>true</code> if the string is defined, <code>false</code>
	 *         otherwise.
	 */
	private static boolean isDefined(String str) {
		return str != null && str.trim().length() > 0;
	}

	/**
	 * Check if we are running under Windows Vista
	 *
	 * @return <code>true</code> if the operationg system is Microsoft Windows Vista,
	 *         <code>false</code> otherwise.
	 */
	private static boolean isRunningUnderWindowsVista()
	{
	    // Vista is recognised only by the text of os.name.
	    return System.getProperty("os.name").contains("Vista"); //$NON-NLS-1$ //$NON-NLS-2$
	}


	/**
	 * create an instance of the client's main App class
	 * @return client's main class
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	private IApplication createContainer() throws Exception
	{
		// A container that already exists is reused, so start/stop/destroy always act on the same
		// instance.
		if ( m_clientApplet != null )
		{
			return m_clientApplet;
		}

		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Class container = loader.loadClass( MAINCLASS );
		// The first public constructor of the main class must take exactly one argument that
		// accepts this loader.
		Constructor c = container.getConstructors()[0];
		IApplication applet = (IApplication) c.newInstance( new Object[] { this } );
		applet.initDirs();
		if ( m_remoteDir == null )
		{
			try
			{
				// After a container is created, getRemoteDir() returns a URL rather than null.
				m_remoteDir = new URL("http://");
			}
			catch (MalformedURLException e)
			{
			}
		}

		return applet;
	}


	/**
	 * create an instance of AArisLoader and initialize it.
	 * 
	 * @param args the commandline arguments
	 * @param isAppletReplacementJAR 
	 * 
	 * @return the initialized AArisLoader instance
	 */
	private static AArisLoader createArisLoader(String[] args, boolean isAppletReplacementJAR) {
		AArisLoader loader = new AArisLoader(isAppletReplacementJAR);
		loader.initArgs(args);
		return loader;
	}
	
	@Override
	public String getLocalDir()
	{
		return m_localDir;
	}

	@Override
	public String getMainClassName()
	{
		return MAINCLASS;
	}

	/**
	 * Returns the path to the configuration directory
	 *
	 * @return String path to the configuration directory
	 */
	@Override
	public String getUserProfileDir()
	{
		return ALoaderHelper.getUserProfileDir();
	}


	@Override
	public URL getRemoteDir()
	{
		return m_remoteDir;
	}

	@Override
	public URL getCodeBase() {
		try {
			return super.getCodeBase();
		} catch (Exception ignore) {
		}

		// fallback, if the SuperClass getCodeBase() fails
		try {
			String codebase = getParameter(CODEBASE);
			// codebase not defined as parameter, define derfault codebase parameter
			if (codebase == null) {
				try {
					return new URL("file:///" + System.getProperty("user.dir"));
				} catch (MalformedURLException ex) {
					return null; // never happen, ignore
				}
			} else {
				return new URL(codebase);				
			}
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * @return the AProxyProvider object
	 */
	AProxyProvider getProxyProvider()
	{
		return m_proxyProvider;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean showDocument( URL p_url )
	{
		getAppletContext().showDocument( p_url, "_blank");
		return true;
	}

	/**
	 * Creates a timestamp string for the current time suitable for use in file names or console windows titles.
	 * Thus, it does not use colon (which is the Windows world is a little bit problematic)
	 * 
	 * @return a timestamp string for the current time suitable for use in file names or console windows titles.
	 */
	public static String currentTimestamp() {
		Calendar c = Calendar.getInstance();
		DateFormat f = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		String format = f.format(c.getTime());
		
		// The result depends on the default locale. Example: "3:04:05 PM" becomes "3-04-05_PM".
		format = format.replace(":", "-");
		format = format.replace("\\", "-");
		format = format.replace("/", "-");
		format = format.replace(" ", "_");
		
		return format;
	}
}
