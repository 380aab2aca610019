package com.obredor.modeling.client.loader;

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
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Implementation of ARIS applet. The applet uses client container to run the
 * client (if already installed and up to date), installs the whole client if it
 * is not yet installed or updates the client if there is a newer version.
 */
@SuppressWarnings("deprecation")
public class AArisLoader extends JApplet implements IClientStub {

	public static final String JAVAX_NET_SSL_TRUST_STORE = "javax.net.ssl.trustStore"; //$NON-NLS-1$
	public static final String CONFIGURATION = "configuration"; //$NON-NLS-1$

	private static final String CODEBASE = "codebase"; //$NON-NLS-1$
	private static final String REMOTE_BASE_DIR = "remotebasedir"; //$NON-NLS-1$
	private static final String CONFIG_SUB_PATH = "configsubpath"; //$NON-NLS-1$
	private static final String LIB_SUB_PATH = "libsubpath"; //$NON-NLS-1$
	private static final String HOME_DIR_NAME = "homedirname"; //$NON-NLS-1$
	private static final String CLASS_PATH_JAR_NAME = "classpathjarname"; //$NON-NLS-1$
	private static final String CLASS_TO_START = "classtostart"; //$NON-NLS-1$
	private static final String IS_CHECK_FOR_ARIS_CLIENT_FILES_NEEDED = "isCheckForARISClientFilesNeeded"; //$NON-NLS-1$
	private static final String IS_SHOULD_ADD_ARIS_PARAMS = "isShouldAddARISParams"; //$NON-NLS-1$

	public static final String DO_USE_WINDOWS_CLIENT_CERTIFICATE_STORE = "doUseWindowsClientCertificateStore"; //$NON-NLS-1$
	public static final String DO_ALWAYS_PROXY_RESOLUTION_FOR_DOWNLOAD_CLIENT = "doAlwaysProxyResolutionForDownloadClient"; //$NON-NLS-1$

	private static final String CODEBASE_JNLP = "codebaseJNLP"; //$NON-NLS-1$
	static final String ARIS_CLIENT_WEBSTART_JAR = "y-aris-client-webstart.jar"; //$NON-NLS-1$

	private static DebugTool DEBUGTOOL;

	private static final String WEBCLIENT_SUBDIR = "DownloadClient"; //$NON-NLS-1$

	private static final String PARAM_APPLETMODE = "appletmode";         //$NON-NLS-1$
	private static final String PARAM_UNPACKDLL = "unpackdll";         //$NON-NLS-1$
	private static final String PARAM_PARAMSCOUNT = "paramscount";         //$NON-NLS-1$

	/** ARIS home environment variable*/
	private static String m_arisHomeEnv = null;

	public static int BUF_SIZE = 32768;

	/** main class of the client (container) */
	private static final String MAINCLASS = "com.obredor.modeling.client.container.common.AARISClientContainer"; //$NON-NLS-1$

	/** applet's startup dir */
	private static URL m_remoteDir;
	/** applet's install dir */
	private String m_localDir;

	/** true, when used as helper for installing ARIS as JAR*/
	private final boolean m_isAppletReplacementJAR;

	/** config file */
	private AConfig m_config;
	/** proxy provider */
	private AProxyProvider m_proxyProvider;

	/** the client container */
	protected IApplication m_clientApplet;

	private HashMap<String, String> m_loaderParameters;
	private HashMap<String, String> m_appParameters;
	private HashMap<String, String> m_systemParameters;

	private String m_serverIP;
	private String m_serverNameAndPort;

	private boolean m_bIsJNLP = false;

	/**
	 * Creates a loader that is not used as helper for installing the JAR version.
	 */
	public AArisLoader() {
		this(false);
	}

	/**
	 * 
	 * @param isAppletReplacementJAR true, when used as helper for installing JAR version of AppServer
	 */
	public AArisLoader(boolean isAppletReplacementJAR) {
		super();
		m_localDir = System.getProperty("user.dir"); //$NON-NLS-1$
		m_isAppletReplacementJAR = isAppletReplacementJAR;
	}

	/**
	 * Adds jar file from "endorsed" folder to the classpath.
	 */
	private void appendEndorsedJarsToClassPath() {
		String path = getLocalDir();
		File endorsed = new File(path + File.separator + "endorsed"); // $NON-NLS-1$
		if (endorsed.exists() && endorsed.isDirectory()) {
			File[] files = endorsed.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.getName().endsWith(".jar")) { // $NON-NLS-1$
						System.out.println("add endorsed jar: " + file.getName()); // $NON-NLS-1$
						AClassPathAppender.addURL(file.getAbsolutePath());
					}
				}
			}
		}
	}

	boolean isAppletReplacementJAR() {
		return m_isAppletReplacementJAR;
	}

	/**
	 * Returns "1" for the parameter "unpackdll", otherwise the loader parameter
	 * with the given name (or null).
	 */
	@Override
	public String getParameter(String p_paramName) {
		if (p_paramName.equalsIgnoreCase(PARAM_UNPACKDLL)) {
			return "1"; //$NON-NLS-1$
		}
		return m_loaderParameters != null ? m_loaderParameters.get(p_paramName) : null;
	}

	@Override
	public String getAppParameter(String p_paramName) {
		return m_appParameters != null ? m_appParameters.get(p_paramName) : null;
	}

	private void initializeDirectoriesBeforeConfig() {
		if (m_isAppletReplacementJAR) {
			String remoteDirFromProperties = m_loaderParameters.get(REMOTE_BASE_DIR);
			if (remoteDirFromProperties != null) {
				remoteDirFromProperties = addSlashIfNecessary(remoteDirFromProperties);

				try {
					// get remote dir and send error messages to UI
					m_remoteDir = new URL(remoteDirFromProperties);
					setServerNameAndPort();
					return;
				} catch (MalformedURLException e) {
					logErrorInTemp(e);
				}
			}
		}

		try {
			if (!isDebugDownloadClientPerIDE()) {
				// case applet or jnlp
				System.err.println("-> " + "applet or jnlp, case (step 1)" );
				String codebaseFromJNLPParamer = super.getParameter(CODEBASE_JNLP);
				System.err.println("-> codebase (step 2): " + codebaseFromJNLPParamer);
				if ((codebaseFromJNLPParamer != null) && !codebaseFromJNLPParamer.isEmpty()) {
					System.err.println("-> codebase from jnlp (step 3.1.a): " + codebaseFromJNLPParamer);
					m_remoteDir = new URL(addSlashIfNecessary(codebaseFromJNLPParamer));
					System.err.println("-> remote dir (step 3.1.b, jnlp): " + m_remoteDir);
					m_bIsJNLP = true;					
				} else {
					System.err.println("-> codebase from jnlp (step 3.2.a, applet)" );
					if (codebaseFromJNLPParamer == null) {
						System.err.println("   codebase from parameter " + CODEBASE_JNLP + " is null" );						
					} else {
						System.err.println("   codebase from parameter " + CODEBASE_JNLP + " is empty with length 0" );						
					}
					m_remoteDir = super.getCodeBase();					
					System.err.println("-> remote dir from applet code base (step 3.2.b): " + m_remoteDir);
				}
			} else {
				System.err.println("-> must not happen: " + getARISLoaderPathFromSystemENVForDebugInIDE());
				m_remoteDir = new URL(addSlashIfNecessary(getARISLoaderPathFromSystemENVForDebugInIDE()));
				System.err.println("-> remote dir: " + m_remoteDir);					
			}
		} catch (Exception e) {
			e.printStackTrace();
			logErrorInTemp(e);
		}

		setServerNameAndPort();
		String url = m_remoteDir.toExternalForm();
		if (url.endsWith("/")) //$NON-NLS-1$
		{
			url = url.substring(0, url.length() - 1);
		}
		int index = url.lastIndexOf('/');
		url = url.substring(0, index + 1);
		try {
			m_remoteDir = new URL(addSlashIfNecessary(url));
		} catch (MalformedURLException e) {
			// is not possible
		}
	}

	private void setServerNameAndPort() {
		String host = m_remoteDir.getHost();
		int port = m_remoteDir.getPort();
		m_serverNameAndPort = host + ":" + port; //$NON-NLS-1$
	}

	/**
	 * Adds a slash ('/') to a directory name, will do nothing if the name
	 * already ends with a slash.
	 * 
	 * @param dir
	 * @return the name with a trailing slash, or an empty string if the name is null
	 */
	public static String addSlashIfNecessary(String dir) {
		if (dir == null) {
			return ""; //$NON-NLS-1$
		}
		if (!dir.endsWith("/")) //$NON-NLS-1$
		{
			dir += "/"; //$NON-NLS-1$
		}
		return dir;
	}

	/**
	 * @see java.applet.Applet#start()
	 */
	@Override
	public void start() {
		if (m_clientApplet != null) {
			m_clientApplet.start();
			m_clientApplet.showGUI();
		}
	}

	/**
	 * @see java.applet.Applet#stop()
	 */
	@Override
	public void stop() {
		if (m_clientApplet != null) {
			m_clientApplet.stop();
		}
	}

	/**
	 * @see java.applet.Applet#destroy()
	 */
	@Override
	public void destroy() {
		if (m_clientApplet != null) {
			m_clientApplet.destroy();
		}
	}

	/**
	 * Main entry point for running applet in JAR.
	 * 
	 * @param args program arguments as key-value pairs
	 */
	public static void main(String[] args) {

		try {
			// case of Applet JAR with parameters as additional data in the JAR
			String[] argsFromJAR = getArgsFromDownloadedJARAsAppletReplacement(args, "loader.properties", true);

			String[] appPropertiesFromJAR = new String[0];
			String[] systemPropertiesFromJAR = new String[0];

			// true, when some arguments were read from JAR data
			boolean isAppletReplacementJAR = argsFromJAR.length > 0;

			if (isAppletReplacementJAR) {
				// read app.properties and system.properties from /META-INF folder
				appPropertiesFromJAR = getArgsFromDownloadedJARAsAppletReplacement(args, "app.properties", false);
				systemPropertiesFromJAR = getArgsFromDownloadedJARAsAppletReplacement(args, "system.properties", false);

				// use loader.properties as loader program parameters
				args = argsFromJAR;
			}

			boolean debugDownloadClientPerIDE = isDebugDownloadClientPerIDE();
			if (debugDownloadClientPerIDE) {
				isAppletReplacementJAR = true;
			}

			AArisLoader loader = createArisLoader(args, isAppletReplacementJAR, systemPropertiesFromJAR,
					appPropertiesFromJAR);
			if (loader == null) {
				return;
			}
			loader.appendEndorsedJarsToClassPath();

			String remoteDir = System.getProperty("aris.remote.dir"); //$NON-NLS-1$
			boolean downloadUserCfg = false;
			if (remoteDir != null) {
				m_remoteDir = new URL(remoteDir);
				downloadUserCfg = true;
			}

			if (debugDownloadClientPerIDE || isAppletReplacementJAR) {
				// we need to initialize the applet
				loader.init();
				System.exit(0);
			} else {
				// start app without UI
				loader.startApp(downloadUserCfg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logErrorInTemp(e);
		}
	}

	/**
	 * Reads properties from a /META-INF properties file of the running JAR and
	 * returns them, followed by the given arguments, as a string array. If an
	 * error happens, no UI is used as base of messages, as this happens too early
	 * in the loading process.
	 * 
	 * @param args
	 * @param propertyName
	 * @param errorMessageIsObligatory
	 * @return arguments from properties; can be an empty array, if loader was not
	 *         initialized with JAR
	 */
	private static String[] getArgsFromDownloadedJARAsAppletReplacement(String[] args, String propertyName,
			boolean errorMessageIsObligatory) {
		String loaderpropertiesPath = getURLToResourceInMetaInfAsString(propertyName);
		if (loaderpropertiesPath != null) {
			try {
				Collection<String> colArgumentsFromProperties = getPropertiesMapFromFile(loaderpropertiesPath);
				if ((colArgumentsFromProperties != null) && (!colArgumentsFromProperties.isEmpty())) {
					if (args != null) {
						Collections.addAll(colArgumentsFromProperties, args);
					}
					return colArgumentsFromProperties.toArray(new String[0]);
				}
			} catch (Throwable e) {
				String strFileName = AArisLoader.logErrorInTemp(e);

				if (errorMessageIsObligatory) {
					Properties properties = AProxyUserDialog.getPropertyFile(Locale.getDefault());
					JOptionPane.showMessageDialog(null, properties.getProperty("LOADER_AS_JAR_UNABLE_TO_GET_CONNECTION_PROPERTIES.STR") //$NON-NLS-1$
							+ ((strFileName != null)
									? ("\n\n" //$NON-NLS-1$
											+ properties.getProperty("LOADER_AS_JAR_UNABLE_TO_GET_CONNECTION_PROPERTIES_MORE_INFO.STR") //$NON-NLS-1$
											+ " " //$NON-NLS-1$
											+ strFileName)
									: ""));  //$NON-NLS-1$
				}
			}
		}
		return new String[0];
	}

	/**
	 * 
	 * Return as URL as String for file in JAR /META-INF
	 * 
	 * @param filename
	 * @return URL to resource in META-INF as String or null, if not running from a JAR
	 */
	static String getURLToResourceInMetaInfAsString(String filename) {
		Class<AArisLoader> classARISLoader = AArisLoader.class;
		String className = classARISLoader.getSimpleName() + ".class"; //$NON-NLS-1$
		String classPath = classARISLoader.getResource(className).toString();
		if (!classPath.startsWith("jar")) //$NON-NLS-1$
		{
			return null;
		}
		return classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/" + filename; //$NON-NLS-1$
	}

	static List<String> getPropertiesMapFromFile(String loaderpropertiesPath) throws IOException {
		// Read from the stream
		InputStream inputStream;
		try {
			inputStream = new URL(loaderpropertiesPath).openStream();
		} catch (FileNotFoundException e) {
			return null;
		}
		PropertyResourceBundle propertiesLoader = new PropertyResourceBundle(inputStream);

		Enumeration<String> keys = propertiesLoader.getKeys();

		List<String> colArgumentsFromProperties = new ArrayList<String>();
		while (keys.hasMoreElements()) {
			String strKey = keys.nextElement();
			String strValue = propertiesLoader.getObject(strKey).toString();
			if (strValue != null) {
				colArgumentsFromProperties.add(strKey);
				colArgumentsFromProperties.add(strValue);
			}
		}
		inputStream.close();
		return colArgumentsFromProperties;
	}

	/**
	 * 
	 * Logs the stacktrace to a file created in the tmp folder. Can be used, if no
	 * other logging solution was loaded
	 * 
	 * @param e
	 * @return filename of the written file, or null on failure
	 */
	static String logErrorInTemp(Throwable e) {
		String strTempFolder = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
		File fErrorStack = new File(strTempFolder + File.separator + "StartARISFailed_" + currentTimestamp() + ".log"); //$NON-NLS-1$
		try {
			if (!fErrorStack.exists()) {
				fErrorStack.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(fErrorStack, true);
			fos.write(e.getClass().toString().getBytes(StandardCharsets.UTF_8));
			logStartException(e, fos);
			fos.close();
		} catch (Throwable e1) {
			e1.printStackTrace();
			return null;
		}
		return fErrorStack.getAbsolutePath();
	}

	private static void logStartException(Throwable e, FileOutputStream fos) throws IOException {
		if (e == null)
			return;
		byte[] LINEFEED = "\n".getBytes(StandardCharsets.UTF_8); //$NON-NLS-1$
		fos.write(LINEFEED);
		for (StackTraceElement stackTraceElement : e.getStackTrace()) {
			fos.write(stackTraceElement.toString().getBytes(StandardCharsets.UTF_8));
			fos.write(LINEFEED);
		}
		logStartException(e.getCause(), fos);
	}

	private static boolean isJRE17() {
		return getJavaVersion().startsWith("17"); //$NON-NLS-1$
	}

	/**
	 * @return true for Java 9 or later (version numbers without the "1." prefix)
	 */
	static boolean isJRE19() {
		return !getJavaVersion().startsWith("1."); //$NON-NLS-1$
	}

	private static boolean isUnsupportedVersionForDownloader() {
		return !isJRE17();
	}

	private static boolean isUnsupportedVersionForInstalledClient() {
		return !isJRE17();
	}

	static String getJavaVersion() {
		return System.getProperty("java.version"); //$NON-NLS-1$
	}

	private static void reportOldJRE() {
		Properties properties = AProxyUserDialog.getPropertyFile(Locale.getDefault());
		JOptionPane.showMessageDialog(null,
				AArisAppletUpdate.format(properties.getProperty("OLD_JRE.STR"), getJavaVersion())); //$NON-NLS-1$
	}

	/**
	 * This method is called in the Desktop Mode -> already installed ARIS client.
	 * Reports an unsupported Java version instead of starting the client.
	 * 
	 * @param argsOriginal program arguments, possibly with an application
	 *                     protocol prefix
	 */
	public static void startARIS(final String[] argsOriginal) {

		File logFile = null;

		addToLogFile("parameters:" + argsOriginal.length, logFile); //$NON-NLS-1$
		for (int i = 0; i < argsOriginal.length; i++) {
			addToLogFile("parameter " + i + ":" + argsOriginal[i], logFile); //$NON-NLS-1$ //$NON-NLS-2$
		}
		addToLogFile("________________________________ after handling:", logFile); //$NON-NLS-1$

		String[] args = checkApplicationProtocolParameters(argsOriginal, logFile);

		for (int i = 0; i < args.length; i++) {
			addToLogFile("parameter " + i + ":" + args[i], logFile); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (isUnsupportedVersionForInstalledClient()) {
			reportOldJRE();
			return;
		} else {
			try {
				AArisLoader loader = createArisLoader(args, false, new String[0], new String[0]);
				if (loader == null) {
					return;
				}
				loader.appendEndorsedJarsToClassPath();

				loader.startApp(false);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				logErrorInTemp(e);
				return;
			}
		}
	}

	/**
	 * 
	 * adds a string as new line to the specified file
	 * 
	 * @param s
	 * @param fileLog
	 */
	private static void addToLogFile(String s, File fileLog) {
		if (fileLog != null) {
			try {
				FileOutputStream fos = new FileOutputStream(fileLog, true);
				fos.write((s + "\n").getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static File getLogFile() {
		File file = new File(
				System.getProperty("java.io.tmpdir") + File.separator + "ARISStart_" + currentTimestamp() + ".log"); //$NON-NLS-1$
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	private static String[] checkApplicationProtocolParameters(String[] args, File logFile) {
		String[] paramsForRunConfiguration = getParamsForRunConfiguration(args, "aris", logFile); //$NON-NLS-1$
		if (paramsForRunConfiguration != null) {
			return paramsForRunConfiguration;
		}
		paramsForRunConfiguration = getParamsForRunConfiguration(args, "uml", logFile); //$NON-NLS-1$
		if (paramsForRunConfiguration != null) {
			return paramsForRunConfiguration;
		}
		paramsForRunConfiguration = getParamsForRunConfiguration(args, "ariscloudadv", logFile); //$NON-NLS-1$
		if (paramsForRunConfiguration != null) {
			return paramsForRunConfiguration;
		}
		paramsForRunConfiguration = getParamsForRunConfiguration(args, "pladmin", logFile); //$NON-NLS-1$
		if (paramsForRunConfiguration != null) {
			return paramsForRunConfiguration;
		}
		return args;
	}

	/**
	 * 
	 * Example: prefix "aris:" : For url "aris:configuration=demo-connected" should return
	 * "configuration", "demo-connected"
	 * 
	 * @param args
	 * @param prefix
	 * @param logFile
	 * @return the split parameters, or null if no argument starts with the prefix
	 */
	private static String[] getParamsForRunConfiguration(String[] args, String prefix, File logFile) {
		prefix += ":"; //$NON-NLS-1$
		addToLogFile("-", logFile); //$NON-NLS-1$
		addToLogFile("checking for prefix:" + prefix, logFile); //$NON-NLS-1$
		boolean found = false;
		List<String> params = new ArrayList<String>();
		for (String arg : args) {
			addToLogFile("arg:" + arg, logFile); //$NON-NLS-1$
			if (!arg.startsWith(prefix)) {
				addToLogFile("     does not start with " + prefix, logFile); //$NON-NLS-1$
				params.add(arg);
			} else {
				found = true;
				addToLogFile("     STARTS with " + prefix, logFile); //$NON-NLS-1$

				String parameters = arg.substring(prefix.length());
				String[] keyValuePairs = parameters.split("#"); //$NON-NLS-1$
				for (String keyValuePair : keyValuePairs) {
					addToLogFile("         key-value pair:" + keyValuePair, logFile); //$NON-NLS-1$
					String[] keyAndValueForParam = keyValuePair.split("="); //$NON-NLS-1$
					params.addAll(Arrays.asList(keyAndValueForParam));
				}
			}
		}
		return found ? params.toArray(new String[0]) : null;
	}

	/**
	 * initializes the applet
	 */

	@Override
	public void init() {
		/** download dialog */
		IDownloadDialog downloadDialog = null;

		// some client parameters like config or config sub path are needed,
		// therefore initialization of result dir should be done earlier
		initializeDirectoriesBeforeConfig();

		try {
			m_proxyProvider = new AProxyProvider(getCodeBase(), m_isAppletReplacementJAR,
					doUseWindowsClientCertificateStore());

			// just download and parse config
			AArisAppletUpdate update = new AArisAppletUpdate(ALoaderHelper.getPlatform(), this,
					getAppletConfigURL());
			downloadDialog = update.getDownloadDialog();

			m_config = update.getConfig();

			// now initialize dirs
			initializeDirectoriesWithConfig(update);

			boolean unsupportedVersionForDownloader = isUnsupportedVersionForDownloader();
			boolean bUsePrivateJRE = (m_config.getPrivateJRE() != null) || unsupportedVersionForDownloader;

			// read parameters
			if (!isDebugDownloadClientPerIDE() && !m_isAppletReplacementJAR) {
				m_loaderParameters = new HashMap<String, String>();
				if (m_bIsJNLP) {
					// applet is already loaded at this point, don't read parameters directly from
					// applet, instead read the ones defined in entry.jnlp
					m_loaderParameters.put(CODEBASE, super.getParameter(CODEBASE_JNLP));
					m_loaderParameters.put(PARAM_APPLETMODE, super.getParameter(PARAM_APPLETMODE));

					m_loaderParameters.put("language", //$NON-NLS-1$
							super.getParameter("language")); //$NON-NLS-1$
					m_loaderParameters.put(CONFIGURATION, super.getParameter(CONFIGURATION));
					m_loaderParameters.put("tenant", //$NON-NLS-1$
							super.getParameter("tenant")); //$NON-NLS-1$
				} else {
					int count = Integer.parseInt(super.getParameter(PARAM_PARAMSCOUNT));
					for (int i = 0; i < count; i++) {
						String strParamKey = "param" + i; //$NON-NLS-1$
						String strParamValue = super.getParameter(strParamKey);

						downloadDialog.logMessage("Applet parameter " + strParamKey + ": " + strParamValue); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

						if (strParamValue != null) {
							int pos = strParamValue.indexOf('=');
							String key = strParamValue.substring(0, pos).toLowerCase();
							String value = strParamValue.substring(pos + 1);

							downloadDialog.logMessage("          -> program parameter " + key + ": " + value); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
							m_loaderParameters.put(key, value);
						}
					}
				}
			}

			if (DEBUGTOOL == null) {
				DEBUGTOOL = new DebugTool(m_loaderParameters.get("logfile")); //$NON-NLS-1$
			}
			DEBUGTOOL.printTime();

			if (!update.update(bUsePrivateJRE)) {
				DEBUGTOOL.printTime();
			    return;
			}
			DEBUGTOOL.printTime();
 
			// finally start the app
			initApp(downloadDialog);

			// hide dialog
			update.hideDialog();
		} catch (Exception ex) {
			ex.printStackTrace();
			logErrorInTemp(ex);
		} finally {
			if (downloadDialog != null) {
				downloadDialog.hideFrame();
			}
			if (m_bIsJNLP) {
				System.exit(0); 
			}
		}
	}

	private void initializeDirectoriesWithConfig(AArisAppletUpdate update) {
		// calculate it, because needed in message "DOWNLOAD_CLIENT_PATH_CHECK"
		// determine server ip:
		String strUseServerNameAsDownloadFolderName = m_config.getUseServerNameAsDownloadFolderName();
		if ((strUseServerNameAsDownloadFolderName != null)
				&& strUseServerNameAsDownloadFolderName.equalsIgnoreCase(Boolean.FALSE.toString())) {
			String strServerName = m_remoteDir.getHost();
			try {
				InetAddress addr = InetAddress.getByName(strServerName);
				m_serverIP = addr.getHostAddress();
			} catch (UnknownHostException e) {
				m_serverIP = strServerName;
			}
			m_serverIP = replaceInvalidChars(m_serverIP);
		} else {
			m_serverIP = replaceInvalidChars(m_serverNameAndPort);
		}

		IDownloadDialog downloadDialog = update.getDownloadDialog();

		Properties properties = AProxyUserDialog.getPropertyFile(Locale.getDefault());
		String tempDir = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
		log(properties.getProperty("TEMP_DIR.STR") + " " + tempDir , downloadDialog); //$NON-NLS-1$

		// determine installation directory for the applet from the config and/or environment variable:
		m_localDir = getAppletInstallDir(downloadDialog);
		log(properties.getProperty("LOCAL_DOWNLOAD_DIR.STR") + " " + m_localDir , downloadDialog); //$NON-NLS-1$

		update.updateLocalFileCacheLocalDir(m_localDir);

		String localDirWithSlash = addSlashIfNecessary(m_localDir);
		String sPluginDir = localDirWithSlash + "plugins/"; //$NON-NLS-1$
		String sLibDir = localDirWithSlash + getLibDir();

		File libDir = new File(sLibDir);
		if (!libDir.exists()) {
			libDir.mkdirs();
		}
		File pluginDir = new File(sPluginDir);
		if (!pluginDir.exists()) {
			pluginDir.mkdirs();
		}
	}

	public static String replaceInvalidChars(String s) {
		final char REPLACED = '_';
		return (s == null) ? null
				: s.replace(':', REPLACED).replace('/', REPLACED).replace('\\', REPLACED).replace('*', REPLACED)
						.replace('?', REPLACED).replace('"', REPLACED).replace('<', REPLACED).replace('>', REPLACED)
						.replace('|', REPLACED);

	}

	private void log(String s, IDownloadDialog downloadDialog) {
		if (downloadDialog != null) {
			downloadDialog.logMessage(s);
		} else {
			System.err.println(s);
		}
	}

	static boolean isDebugDownloadClientPerIDE() {
		return (getARISLoaderPathFromSystemENVForDebugInIDE() != null);
	}

	/**
	 * Returns the loader path set as system property when started from the IDE.
	 * 
	 * @return the loader path, or null if not started from the IDE
	 */
	private static String getARISLoaderPathFromSystemENVForDebugInIDE() {
		return System.getProperty("ARISLOADER_PATH"); //$NON-NLS-1$
	}

	/**
	 * Builds the start command of the client and starts it.
	 * 
	 * @param downloadDialog
	 */
	private void initApp(IDownloadDialog downloadDialog) {
		// now build command
		List<String> cmdArray = new ArrayList<String>();
		boolean shouldAddARISParams = isShouldAddARISParams();
		createCommandTemplate(cmdArray, m_config, shouldAddARISParams);

		DEBUGTOOL.printTime();

		if (shouldAddARISParams) {
			m_proxyProvider.setAppProxyParams(cmdArray);
		}

		// Insert system parameters
		if (m_isAppletReplacementJAR) {
			addJARSystemParametersToCommand(cmdArray, downloadDialog);
		}

		addJava17Stuff(cmdArray);

		addStartClassName(cmdArray);

		DEBUGTOOL.printTime();

		if (m_isAppletReplacementJAR) {
			// if JAR launcher, add parameter from loader properties
			addJARAppParametersToCommand(cmdArray, downloadDialog);
		} else if (m_bIsJNLP) {
			addJNLPParametersToCommand(cmdArray, downloadDialog);
		} else {
			addAppletParametersToCommand(cmdArray, downloadDialog);
		}
		if (shouldAddARISParams) {
			addARISStuffToCmd(downloadDialog, cmdArray);
		}

		if (doUseWindowsClientCertificateStore()) {
			cmdArray.add(DO_USE_WINDOWS_CLIENT_CERTIFICATE_STORE);
			cmdArray.add(Boolean.TRUE.toString().toLowerCase());
		}
		if (doAlwaysProxyResolutionForDownloadClient()) {
			cmdArray.add(DO_ALWAYS_PROXY_RESOLUTION_FOR_DOWNLOAD_CLIENT);
			cmdArray.add(Boolean.TRUE.toString().toLowerCase());
		}

		DEBUGTOOL.printTime();

		// finally start the app
		startCommand(cmdArray, downloadDialog);
		DEBUGTOOL.printTime();
	}

	public static void addJava17Stuff(List<String> cmdArray) {
		addExport(cmdArray, "java.base/sun.reflect.misc=ALL-UNNAMED");  //$NON-NLS-1$
		addExport(cmdArray, "java.desktop/sun.java2d=ALL-UNNAMED");  //$NON-NLS-1$
		addExport(cmdArray, "java.desktop/sun.awt=ALL-UNNAMED");  //$NON-NLS-1$
		addExport(cmdArray, "java.desktop/sun.swing=ALL-UNNAMED");  //$NON-NLS-1$
		addExport(cmdArray, "java.desktop/sun.awt.image=ALL-UNNAMED");  //$NON-NLS-1$
		addExport(cmdArray, "java.desktop/sun.awt.windows=ALL-UNNAMED");  //$NON-NLS-1$
		addExport(cmdArray, "java.desktop/sun.awt.shell=ALL-UNNAMED"); //$NON-NLS-1$
		addExport(cmdArray, "java.desktop/com.sun.java.swing.plaf.windows=ALL-UNNAMED"); //$NON-NLS-1$

		addExport(cmdArray, "java.security.jgss/sun.security.krb5=ALL-UNNAMED");  //$NON-NLS-1$
		addExport(cmdArray, "java.security.jgss/sun.security.krb5.internal.ccache=ALL-UNNAMED");  //$NON-NLS-1$

		addOpens(cmdArray, "java.base/java.lang=ALL-UNNAMED"); //$NON-NLS-1$
		
		addOpens(cmdArray, "java.desktop/javax.swing=ALL-UNNAMED"); //$NON-NLS-1$
		addOpens(cmdArray, "java.desktop/java.awt.image=ALL-UNNAMED"); //$NON-NLS-1$
		addOpens(cmdArray, "java.desktop/java.awt.geom=ALL-UNNAMED"); //$NON-NLS-1$
		addOpens(cmdArray, "java.desktop/java.awt=ALL-UNNAMED"); //$NON-NLS-1$
		
		addOpens(cmdArray, "java.base/java.util=ALL-UNNAMED"); //$NON-NLS-1$

		
		addOpens(cmdArray, "java.desktop/sun.font=ALL-UNNAMED");  //$NON-NLS-1$
		addOpens(cmdArray, "java.base/java.text=ALL-UNNAMED");  //$NON-NLS-1$
		addOpens(cmdArray, "java.desktop/javax.swing.plaf.basic=ALL-UNNAMED");  //$NON-NLS-1$
		
	}

	private static void addExport(List<String> cmdArray, String param) {
		cmdArray.add("--add-exports"); //$NON-NLS-1$
		cmdArray.add(param);
	}

	private static void addOpens(List<String> cmdArray, String param) {
		cmdArray.add("--add-opens"); //$NON-NLS-1$
		cmdArray.add(param);
	}

	public boolean doUseWindowsClientCertificateStore() {
		// init asks before the applet parameters are read
		return m_loaderParameters != null
				&& Boolean.TRUE.toString().equalsIgnoreCase(m_loaderParameters.get(DO_USE_WINDOWS_CLIENT_CERTIFICATE_STORE));
	}
	
	public boolean doAlwaysProxyResolutionForDownloadClient() {
		return Boolean.TRUE.toString().equalsIgnoreCase(m_loaderParameters.get(DO_ALWAYS_PROXY_RESOLUTION_FOR_DOWNLOAD_CLIENT));
	}

	private void addARISStuffToCmd(IDownloadDialog downloadDialog, List<String> cmdArray) {
		cmdArray.add("appserver"); //$NON-NLS-1$
		cmdArray.add(m_serverNameAndPort);

		cmdArray.add("usessl"); //$NON-NLS-1$
		cmdArray.add(m_remoteDir.getProtocol().contains("https") ? "true" : "false"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

		String forceSSL = m_config.getForceSSL();
		if ((forceSSL != null) && forceSSL.equalsIgnoreCase(Boolean.TRUE.toString())) {
			cmdArray.add("forcessl"); //$NON-NLS-1$
			cmdArray.add(forceSSL.toLowerCase());
			log(downloadDialog.getStringFromLoaderProperties("CLIENT_PARAMETER_SSL.STR"), downloadDialog); //$NON-NLS-1$
		}

		String doNotStoreConnectionPasswords = m_config.getDoNotStoreConnectionPasswords();
		if ((doNotStoreConnectionPasswords != null) && doNotStoreConnectionPasswords.equalsIgnoreCase(Boolean.TRUE.toString())) {
			cmdArray.add("donotstoreconnectionpasswords"); //$NON-NLS-1$
			cmdArray.add(doNotStoreConnectionPasswords.toLowerCase());
			log(downloadDialog.getStringFromLoaderProperties("CLIENT_PARAMETER_NO_PASSWORD.STR"), downloadDialog); //$NON-NLS-1$
		}
	}

	/**
	 * adds the start class to the command that will start the client
	 * 
	 * @param cmdArray
	 */
	private void addStartClassName(List<String> cmdArray) {
		if (!m_isAppletReplacementJAR) {
			cmdArray.add(super.getParameter("code")); //$NON-NLS-1$
		} else {
			String parameter = getParameter(CLASS_TO_START);
			if (parameter != null) {
				cmdArray.add(parameter);
			} else {
				// fallback: start this class
				cmdArray.add(getClass().getCanonicalName());
			}
		}
	}

	/**
	 * Adds all JAR parameters from system.properties as system parameters to the
	 * command that will start the client
	 * 
	 * @param cmdArray
	 * @param downloadDialog
	 */
	private void addJARSystemParametersToCommand(List<String> cmdArray, IDownloadDialog downloadDialog) {
		for (Map.Entry<String, String> param : m_systemParameters.entrySet()) {
			String key = param.getKey();
			cmdArray.add("-D" //$NON-NLS-1$
					+ checkBugForConfiguration(key, downloadDialog) + "=" //$NON-NLS-1$
					+ checkBugForConfiguration(param.getValue(), downloadDialog));
		}
	}

	/**
	 * Add parameters from app.properties as client parameters to the command that
	 * will start the client
	 * 
	 * @param cmdArray
	 * @param downloadDialog
	 */
	private void addJARAppParametersToCommand(List<String> cmdArray, IDownloadDialog downloadDialog) {
		for (Map.Entry<String, String> param : m_appParameters.entrySet()) {
			String key = param.getKey();
			cmdArray.add(checkBugForConfiguration(key, downloadDialog));
			cmdArray.add(checkBugForConfiguration(param.getValue(), downloadDialog));
		}
	}

	private void addJNLPParametersToCommand(List<String> cmdArray, IDownloadDialog downloadDialog) {
		for (Map.Entry<String, String> param : m_loaderParameters.entrySet()) {
			String key = param.getKey();
			cmdArray.add(checkBugForConfiguration(key, downloadDialog));
			cmdArray.add(checkBugForConfiguration(param.getValue(), downloadDialog));
		}
	}

	/**
	 * read applet parameters as strings and add them as client parameters to
	 * command that will start the client
	 * 
	 * @param cmdArray
	 * @param downloadDialog
	 */
	private void addAppletParametersToCommand(List<String> cmdArray, IDownloadDialog downloadDialog) {
		// read applet parameters
		int count = Integer.parseInt(super.getParameter(PARAM_PARAMSCOUNT));
		for (int i = 0; i < count; i++) {
			String param = super.getParameter("param" + i); //$NON-NLS-1$
			downloadDialog.logMessageToLogFile("Client parameter: " + param); //$NON-NLS-1$

			// DO NOT ADD URL parameters that start the server!!!
			if (param == null) {
				continue;
			}
			if (param.contains("appserver") //$NON-NLS-1$
					|| param.contains("usessl")) { //$NON-NLS-1$
				continue;
			}

			int pos = param.indexOf('=');
			String strParameterKey = param.substring(0, pos);
			String strParamValue = param.substring(pos + 1);

			downloadDialog.logMessageToLogFile("          -> program parameter " + strParameterKey + ": " + strParamValue); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

			cmdArray.add(checkBugForConfiguration(strParameterKey, downloadDialog));
			cmdArray.add(checkBugForConfiguration(strParamValue, downloadDialog));
		}
	}

	/**
	 * Cures a bug:<br>
	 * In some html pages a Hyperlink contains a url like this:<br>
	 * http://localhost:18080/Test.html?lang=de&amp;environment=standard&amp;
	 * configuration=System+Default&language
	 * <p>
	 * The &amp;-Syntax for getparameter lead to delivering the parameters in
	 * applet in this way:<br>
	 * param2 = &language=German</br>
	 * instead of<br>
	 * param<span style="color: red;">x</span> = language=German.
	 * <p>
	 * 
	 * @param strParameter
	 * @param downloadDialog 
	 * @return the parameter without a trailing "&language"
	 */
	private String checkBugForConfiguration(String strParameter, IDownloadDialog downloadDialog) {
		final String WRONG_LANGUAGE_PARAM = "&language"; //$NON-NLS-1$

		if ((strParameter != null) && strParameter.endsWith(WRONG_LANGUAGE_PARAM)) {
			String strParameterNew = strParameter.substring(0,
					strParameter.indexOf(WRONG_LANGUAGE_PARAM));

			downloadDialog.logMessageToLogFile("detected incorrect parameter, adjusting: " //$NON-NLS-1$
					+ strParameter + " to " //$NON-NLS-1$
					+ strParameterNew);
			return strParameterNew;
		}
		return strParameter;
	}

	/**
	 * creates start command for client including different command parts
	 * 
	 * @param cmdArray
	 * @param config
	 * @param shouldAddARISParams 
	 */
	private void createCommandTemplate(List<String> cmdArray, AConfig config, boolean shouldAddARISParams) {
		ALoaderHelper.getJavaEXE(cmdArray, config, m_remoteDir, m_isAppletReplacementJAR, shouldAddARISParams);
		cmdArray.add("-cp"); //$NON-NLS-1$
		String classPath = addSlashIfNecessary(m_localDir) + getLibDir() + getClassPathJARFileName();
		cmdArray.add(classPath);

		appendJavaProperties(cmdArray, m_config.getJavaProperties());

		cmdArray.add("-Duser.dir=" + m_localDir); //$NON-NLS-1$

		String trustStore = config.getTrustStore();
		if (trustStore != null) {
			// when applicable add cacert of the Server having specified keystore
			cmdArray.add("-D" + JAVAX_NET_SSL_TRUST_STORE + "=" + addSlashIfNecessary(m_localDir) + getLibDir() + trustStore); //$NON-NLS-1$ //$NON-NLS-2$
		}
		String password = config.getPassword();
		if (password != null) {
			cmdArray.add("-Djavax.net.ssl.trustStorePassword=" + password); //$NON-NLS-1$
		}

		String pathnameCacerts = addSlashIfNecessary(m_localDir) + getConfigDir() + "cacerts";//	$NON-NLS-1$
		if (new File(pathnameCacerts).exists()) {
			cmdArray.add("-D" + JAVAX_NET_SSL_TRUST_STORE + "=" + pathnameCacerts); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	private void appendJavaProperties(List<String> cmdArray, String javaProperties) {
		if (javaProperties.length() == 0) {
			return;
		}
		
		String[] properties = javaProperties.split(";");
		for(String p : properties) {
			cmdArray.add("-D" + p);
		}
	}

	/**
	 * starts the command built before
	 * 
	 * @param cmdArray
	 * @param downloadDialog
	 */
	private void startCommand(List<String> cmdArray, IDownloadDialog downloadDialog) {
		// start the client
		String[] cmd = cmdArray.toArray(new String[0]);

		if (downloadDialog != null) {
			// show message in download dialog, that client is starting
			downloadDialog.setStatusText(downloadDialog
					.getStringFromLoaderProperties("ARIS_IS_GOING_TO_BE_STARTED.STR")); //$NON-NLS-1$
			downloadDialog.setProgressBarToMaximum();
		} else {
			System.out.println("Starting client..."); //$NON-NLS-1$
		}

		// the trust store password is not written to the log
		final String trustStorePasswordParam = "-Djavax.net.ssl.trustStorePassword="; //$NON-NLS-1$
		StringBuilder sb = new StringBuilder();
		for (String s : cmd) {
			if (s != null && s.startsWith(trustStorePasswordParam)) {
				sb.append(trustStorePasswordParam).append("****").append(" "); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				sb.append(s).append(" "); //$NON-NLS-1$
			}
		}
		String commandAsSingleString = sb.toString();

		if (downloadDialog != null) {
			System.out.println(commandAsSingleString);
			downloadDialog.logMessageToLogFile(commandAsSingleString);
		} else {
			System.out.println(commandAsSingleString);
		}

		try {
			ProcessBuilder pb = new ProcessBuilder(cmd);
			Process client = pb.start();
			ALoaderHelper.startReader(client.getErrorStream());
			ALoaderHelper.startReader(client.getInputStream());
		} catch (IOException ioe) {
			logErrorInTemp(ioe);
			if (downloadDialog != null)
				downloadDialog.logResource("ERROR_STARTING_ARIS.ERR", ioe); //$NON-NLS-1$
			else
				ioe.printStackTrace();
		}
	}

	/**
	 * do some initialization with defined arguments
	 * 
	 * @param args
	 * @param systemPropertiesFromJAR
	 * @param appPropertiesFromJAR
	 */
	protected void initArgs(String[] args, String[] systemPropertiesFromJAR, String[] appPropertiesFromJAR) {
		// get parameters without which nothing else could happen
		m_loaderParameters = new HashMap<String, String>();
		initProperties(args, m_loaderParameters);

		m_systemParameters = new HashMap<String, String>();
		initProperties(systemPropertiesFromJAR, m_systemParameters);

		m_appParameters = new HashMap<>();
		initProperties(appPropertiesFromJAR, m_appParameters);

		DEBUGTOOL = new DebugTool(m_loaderParameters.get("logfile")); //$NON-NLS-1$

		// set default proxyselector, use proxy if in system settings
		AProxyProvider.setSystemProxySettings();

		setConfigPath();
	}

	/**
	 * initializes properties that are set as applet parameters or as arguments
	 * 
	 * @param args
	 * @param parameters
	 */
	private void initProperties(String[] args, HashMap<String, String> parameters) {
		for (int i = 0; i + 1 < args.length; i += 2) {
			String key = args[i];
			String arg = args[i + 1];
			parameters.put(key, arg);
		}
	}

	/**
	 * set the config path
	 */
	private void setConfigPath() {
		// set config path
		String userHome = getParameter("configpath"); //$NON-NLS-1$
		if (userHome == null) {
			userHome = getParameter("cp"); //$NON-NLS-1$
		}
		if (userHome != null) {
			ALoaderHelper.setUserHome(userHome);
		}
	}

	/**
	 * Creates, initializes and starts the client container.
	 * 
	 * @param p_downloadUserCfg
	 *          if true user.cfg and bpprofile.cfg will be downloaded (only if a
	 *          remote dir is set).
	 * @throws Exception
	 *            when the update or the container creation fails
	 */
	protected void startApp(boolean p_downloadUserCfg) throws Exception {
		if (m_remoteDir != null) {
			// (re)download user.cfg and bpprofile.cfg if p_downloadUserCfg is set
			AArisUpdate update = new AArisUpdate(ALoaderHelper.getPlatform(), this);
			if (p_downloadUserCfg) {
				String strConfiguration = m_loaderParameters.get(CONFIGURATION);
				if (strConfiguration != null) {
					update.downloadCfg("user.cfg", getConfigDir(), //$NON-NLS-1$
							strConfiguration + ".cfg"); //$NON-NLS-1$
				}
				update.downloadCfg("bpprofile.cfg", getConfigDir(), //$NON-NLS-1$
						"bpprofile.cfg"); //$NON-NLS-1$
			}
		}

		if (SwingUtilities.isEventDispatchThread()) {
			m_clientApplet = createContainer();
		} else {
			SwingUtilities.invokeAndWait(() -> {
				try {
					m_clientApplet = createContainer();
				} catch (Exception e) {
					e.printStackTrace();
					AArisLoader.logErrorInTemp(e);
				}
			});
		}
		SwingUtilities.invokeLater(() -> {
			try {
				m_clientApplet.init();
				SwingUtilities.invokeLater(() -> {
					m_clientApplet.start();
					m_clientApplet.showGUI();
				});
			} catch (Exception e) {
				e.printStackTrace();
				AArisLoader.logErrorInTemp(e);
			}
		});
	}

	/**
	 * get URL for configuration, return null if the URL is malformed
	 * 
	 * @return URL of the applet configuration
	 */
	private URL getAppletConfigURL() {
		try {
			return new URL(addSlashIfNecessary(m_remoteDir.toExternalForm()) + getConfigDir()
			+ "arisloader.cfg"); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * determine the applet's installation directory
	 * 
	 * @param downloadDialog
	 * @return the installation directory
	 */
	private String getAppletInstallDir(IDownloadDialog downloadDialog) {

		// first take the download client path from config, if available and
		// writable
		String dir = m_config.getDownloadClientPath();
		if (isDefined(dir)) {
			try {
				String str = downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_PATH_CHECK.STR");
				log(str + " " + ALoaderHelper.appendServerIPWithoutCheck(dir + WEBCLIENT_SUBDIR, m_serverIP), downloadDialog);
				dir = ALoaderHelper.appendServerIP(dir + WEBCLIENT_SUBDIR, m_serverIP);
				if (checkWriteAccess(dir)) {
					str = downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_USE_PATH_FROM_LOADER_CFG.STR");
					log(str, downloadDialog);
					return dir;
				} else {
					str = downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_NO_ACCESS_FOR_PATH_FROM_LOADER_CFG.STR");
					log(str + " " + dir, downloadDialog);
				}
			} catch (Exception e) {
				AArisLoader.logErrorInTemp(e);
			}
		}

		// next, try environmentvariable
		String homeVariable = getArisHome();
		String directory = ALoaderHelper.fixTrailingSlash(System.getenv(homeVariable));
		if (isDefined(directory)) {
			log("Environment variable " + homeVariable + " exists, checking access rights...", downloadDialog); //$NON-NLS-1$ //$NON-NLS-2$
			dir = ALoaderHelper.appendServerIP(directory + WEBCLIENT_SUBDIR, m_serverIP);

			if (checkWriteAccess(dir)) {
				log("Using environment variable " + homeVariable, downloadDialog); //$NON-NLS-1$
				return dir;
			} else {
				log("No access right in directory specified by Environment variable " + homeVariable + ".", downloadDialog);  //$NON-NLS-1$//$NON-NLS-2$
			}
		}
		
		// last resort will be the defaultdirectory
		log("Using default directory", downloadDialog);		 //$NON-NLS-1$
		String strArisDir = getArisDir();
		if (isRunningUnderWindowsVista()) {
			return ALoaderHelper.appendServerIP(
					ALoaderHelper.getUserHome() + "/AppData/LocalLow/" + strArisDir + File.separator + WEBCLIENT_SUBDIR, //$NON-NLS-1$
					m_serverIP);
		}
		return ALoaderHelper.appendServerIP(ALoaderHelper.getUserHome() + File.separator + strArisDir + File.separator + WEBCLIENT_SUBDIR,
				m_serverIP);
	}

	/**
	 * check whether the user has write access to the specified path
	 * 
	 * @param path
	 * @return true or false
	 */
	private static boolean checkWriteAccess(String path) {
		File dir = new File(path);
		dir.mkdirs();
		return dir.exists() && dir.canWrite();
	}

	/**
	 * Get the name of the environment variable defining the ARIS home directory.
	 * 
	 * @return Name of the environment variable
	 */
	private synchronized String getArisHome() {
		if (m_arisHomeEnv == null) {
			final String ARIS_HOME_ENV_PREFIX = "ARIS_HOME_ENV"; //$NON-NLS-1$
			final String ARISHOMEFALLBACK = "ARISHOME";		 //$NON-NLS-1$

			PropertyResourceBundle property = ALoaderHelper.getUserhomeProperty();
			if (property != null) {
				m_arisHomeEnv = (String) property.handleGetObject(ARIS_HOME_ENV_PREFIX);
			}
			if ((m_arisHomeEnv == null) || (m_arisHomeEnv.length() == 0)) {
				m_arisHomeEnv = ARISHOMEFALLBACK;
			}
		}
		return m_arisHomeEnv;
	}

	private static boolean isDefined(String str) {
		return ((str != null) && (str.trim().length() > 0));
	}

	private static boolean isRunningUnderWindowsVista() {
		return System.getProperty("os.name").contains("Vista");  //$NON-NLS-1$//$NON-NLS-2$
	}

	/**
	 * Creates the client container, by loading the main class of the client with
	 * the context class loader.
	 * 
	 * @return the client container
	 * @throws Exception
	 *            Whenever the client can't be started (eg. the startup class is
	 *            not found or initializing classes leads to an error)
	 */
	private IApplication createContainer() throws Exception {
		if (m_clientApplet != null) {
			return m_clientApplet;
		}

		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Class<?> container = loader.loadClass(MAINCLASS);

		Constructor<?> c = container.getConstructors()[0];
		IApplication applet = (IApplication) c.newInstance(this);

		applet.initDirs();

		if (m_remoteDir == null) {
			try {
				m_remoteDir = new URL("http://"); //$NON-NLS-1$
			} catch (MalformedURLException urle) {
				// avoid exception, cannot happen
			}
		}

		return applet;
	}

	private static AArisLoader createArisLoader(String[] args, boolean isAppletReplacementJAR,
			String[] systemPropertiesFromJAR, String[] appPropertiesFromJAR) {
		// the loader is created on the event dispatch thread
		final AtomicReference<AArisLoader> ref = new AtomicReference<>();
		if (SwingUtilities.isEventDispatchThread()) {
			AArisLoader loader = new AArisLoader(isAppletReplacementJAR);
			loader.initArgs(args, systemPropertiesFromJAR, appPropertiesFromJAR);
			return loader;
		} else {
			try {
				SwingUtilities.invokeAndWait(() -> {
					AArisLoader loader = new AArisLoader(isAppletReplacementJAR);
					loader.initArgs(args, systemPropertiesFromJAR, appPropertiesFromJAR);
					ref.set(loader);
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ref.get();
		}
	}

	/////////////////////////////
	//// IClientStub impl
	/////////////////////////////
	/**
	 * Returns the client install directory
	 * 
	 * @return Client install directory
	 */
	@Override
	public String getLocalDir() {
		return m_localDir;
	}

	/**
	 * Returns the user's home directory
	 * 
	 * @return User's home directory
	 */
	@Override
	public String getUserProfileDir() {
		String homeFromLauncher = getHomeFromLauncher();
		return ALoaderHelper.getUserProfileDir(homeFromLauncher);
	}

	@Override
	public String getArisDir()   {
		String homeFromLauncher = getHomeFromLauncher();
		return (homeFromLauncher != null) ? homeFromLauncher : ALoaderHelper.getArisDir();
	}

	/**
	 * Retrieves the remote dir ({@link URL}) from where the client
	 * (-installation)is started
	 */
	@Override
	public URL getRemoteDir() {
		return m_remoteDir;
	}

	/**
	 * Returns the applet's codebase. If it is not available, the parameter
	 * 'codebase' is used, or the user dir if that parameter is not set.
	 * 
	 * @return A {@link URL} representing the codebase.
	 */
	@Override
	public URL getCodeBase() {
		try {
			return super.getCodeBase();
		} catch (Exception e) {
			// ignore: may cause error in Desktop Mode
		}

		try {
			String codebase = getParameter(CODEBASE);
			if (codebase == null) {
				try {
					return new URL("file:///" + System.getProperty("user.dir")); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (MalformedURLException e) {
					return null;
				}
			} else {
				return new URL(codebase);
			}
		} catch (MalformedURLException e) {
			return null;
		}
	}

	AProxyProvider getProxyProvider() {
		return m_proxyProvider;
	}

	AConfig getConfig() {
		return m_config;
	}

	// Weblaunch applet context
	@Override
	public boolean showDocument(URL p_url) {
		getAppletContext().showDocument(p_url, "_blank"); //$NON-NLS-1$
		return true;
	}

	public static String currentTimestamp() {
		Calendar c = Calendar.getInstance();
		DateFormat f = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		String format = f.format(c.getTime());
		format = format.replace(":", "-");  //$NON-NLS-1$//$NON-NLS-2$
		format = format.replace("\\", "-"); //$NON-NLS-1$//$NON-NLS-2$
		format = format.replace("/", "-");  //$NON-NLS-1$//$NON-NLS-2$
		format = format.replace(" ", "_");  //$NON-NLS-1$//$NON-NLS-2$
		format = format.replace(",", "_");  //$NON-NLS-1$//$NON-NLS-2$
		return format;
	}

	String getLibDir() {
		String s = m_isAppletReplacementJAR ? m_loaderParameters.get(LIB_SUB_PATH) : "lib"; //$NON-NLS-1$
		return addSlashIfNecessary(s);
	}

	String getConfigDir() {
		String s = m_isAppletReplacementJAR ? m_loaderParameters.get(CONFIG_SUB_PATH) : "config"; //$NON-NLS-1$
		return addSlashIfNecessary(s);
	}

	/**
	 * @return false, if m_isAppletReplacementJAR is not set, else whether the
	 *         property {@link #IS_CHECK_FOR_ARIS_CLIENT_FILES_NEEDED} is true
	 */
	boolean isCheckForARISClientFilesNeeded() {
		boolean isCheckForARISClientFilesNeeded = false;
		if (m_isAppletReplacementJAR) {
			isCheckForARISClientFilesNeeded = Boolean.TRUE.toString()
					.equalsIgnoreCase(m_loaderParameters.get(IS_CHECK_FOR_ARIS_CLIENT_FILES_NEEDED));
		}
		return isCheckForARISClientFilesNeeded;
	}

	/**
	 * @return true, if m_isAppletReplacementJAR is not set, else whether the
	 *         property {@link #IS_SHOULD_ADD_ARIS_PARAMS} is true
	 */
	private boolean isShouldAddARISParams() {
		boolean isShouldAddARISParams = true;
		if (m_isAppletReplacementJAR) {
			isShouldAddARISParams = Boolean.TRUE.toString().equalsIgnoreCase(
					m_loaderParameters.get(IS_SHOULD_ADD_ARIS_PARAMS));
		}
		return isShouldAddARISParams;
	}

	/**
	 * 
	 * @return home directory set by param {@link #HOME_DIR_NAME} for loader and
	 *         configured client; may be null
	 */
	private String getHomeFromLauncher() {
		return m_isAppletReplacementJAR ? m_loaderParameters.get(HOME_DIR_NAME) : null;
	}

	/**
	 * 
	 * @return jarName for loader and configured client; is not null
	 */
	String getClassPathJARFileName() {
		String classPathJARFileName = m_isAppletReplacementJAR ? m_loaderParameters.get(CLASS_PATH_JAR_NAME)
				: ARIS_CLIENT_WEBSTART_JAR;
		return (classPathJARFileName != null) && (!classPathJARFileName.isEmpty()) ? classPathJARFileName
				: ARIS_CLIENT_WEBSTART_JAR;
	}

}
