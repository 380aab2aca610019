/*
 * Launches a desktop client in one of three modes: as an applet, as a JNLP launch marked by a
 * codebaseJNLP tag parameter, or as a standalone JAR whose META-INF carries loader, app and system
 * properties. main and startARIS build a loader from key/value argument pairs. In JAR or IDE-debug
 * mode, init works out the remote base URL, picks a writable local download folder, runs the
 * update and then starts the client as a separate java process. Otherwise startApp creates the
 * container class in this JVM and drives its lifecycle on the Swing event thread. The static
 * m_remoteDir and the m_loaderParameters map are shared by most methods, so
 * initializeDirectoriesBeforeConfig must run before the config URL is built, and m_config must be
 * set before initializeDirectoriesWithConfig.
 */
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

public class AArisLoader extends JApplet implements IClientStub
{
  /**
   * System property key used for the trust store -D options that createCommandTemplate writes.
   */
  public static final String JAVAX_NET_SSL_TRUST_STORE = "javax.net.ssl.trustStore";

  /**
   * Loader parameter naming a configuration; startApp downloads "<value>.cfg" and stores it as
   * user.cfg.
   */
  public static final String CONFIGURATION = "configuration";
  
  /**
   * for JAR Loader
   */
  private static final String CODEBASE = "codebase";
  
  /**
   * Used only in replacement-JAR mode. A valid URL here becomes the remote base as given, without
   * the last-directory stripping that codebase URLs get.
   */
  private static final String REMOTE_BASE_DIR = "remotebasedir";

  /**
   * Read by getConfigDir in replacement-JAR mode; when absent the config directory prefix becomes
   * the empty string.
   */
  private static final String CONFIG_SUB_PATH = "configsubpath";

  /**
   * Read by getLibDir in replacement-JAR mode; when absent the lib directory prefix becomes the
   * empty string.
   */
  private static final String LIB_SUB_PATH = "libsubpath";

  /**
   * Read by getHomeFromLauncher; overrides the default home directory name, in replacement-JAR
   * mode only.
   */
  private static final String HOME_DIR_NAME = "homedirname";

  /**
   * Read by getClassPathJARFileName; a missing or empty value falls back to the default JAR name.
   */
  private static final String CLASS_PATH_JAR_NAME = "classpathjarname";

  /**
   * Main class for the child process in replacement-JAR mode; without it, the child runs this
   * loader class.
   */
  private static final String CLASS_TO_START = "classtostart";

  /**
   * Only the case-insensitive string "true" enables the check, and only in replacement-JAR mode.
   */
  private static final String IS_CHECK_FOR_ARIS_CLIENT_FILES_NEEDED = "isCheckForARISClientFilesNeeded";

  /**
   * In replacement-JAR mode only "true" adds the proxy and appserver arguments; applet and JNLP
   * modes always add them.
   */
  private static final String IS_SHOULD_ADD_ARIS_PARAMS = "isShouldAddARISParams";

  /**
   * A non-empty applet tag value switches to JNLP mode and serves as the codebase.
   */
  private static final String CODEBASE_JNLP = "codebaseJNLP";

  /**
   * Default classpath JAR name if no specific is set in the loader.properties
   */
  static final String ARIS_CLIENT_WEBSTART_JAR = "y-aris-client-webstart.jar";
  
  /**
   * Shared timer and log helper. initArgs creates it from the "logfile" parameter, or init creates
   * it lazily; printTime calls mark the launch phases.
   */
  private static DebugTool DEBUGTOOL;

  /**
   * Appended to every candidate install directory before the server identifier.
   */
  private static final String WEBCLIENT_SUBDIR = "DownloadClient";

  private static final String PARAM_APPLETMODE = "appletmode";

  private static final String PARAM_UNPACKDLL = "unpackdll";

  /**
   * Applet tag parameter giving N; the real parameters are param0 through paramN-1, each in
   * "key=value" form.
   */
  private static final String PARAM_PARAMSCOUNT = "paramscount";

  /**
   * Caches the name of the environment variable that getArisHome resolves once; it is not the
   * variable's value.
   */
  private static String m_arisHomeEnv = null;

  /**
   * 32 * 1024 = 32768 bytes.
   */
  public static int BUF_SIZE = 32 * 1024;

  static final String UTF_8 = "UTF-8";

  /**
   * Loaded by name in createContainer through the context class loader.
   */
  private static final String MAINCLASS = "com.obredor.modeling.client.container.common.AARISClientContainer";

  /**
   * Static, so it is shared by all instances; main may set it from the aris.remote.dir system
   * property before startApp reads it.
   */
  private static URL m_remoteDir;

  /**
   * Starts as the working directory and is replaced by the chosen install directory in
   * initializeDirectoriesWithConfig.
   */
  private String m_localDir;

  private final boolean m_isAppletReplacementJAR;

  private AConfig m_config;

  private AProxyProvider m_proxyProvider;

  /**
   * Holds the in-process container. It stays null when the client runs as a separate process, so
   * start, stop and destroy then do nothing.
   */
  protected IApplication m_clientApplet;

  /**
   * Filled from the argument pairs by initArgs, or rebuilt from the applet tag in init for applet
   * and JNLP modes.
   */
  private HashMap<String, String> m_loaderParameters;

  /**
   * Pairs from app.properties, passed after the main class as separate key and value arguments.
   */
  private HashMap<String, String> m_appParameters;

  /**
   * Pairs from system.properties, passed as -Dkey=value JVM options.
   */
  private HashMap<String, String> m_systemParameters;

  /**
   * File-name-safe server identifier used as the last segment of the local download path.
   */
  private String m_serverIP;
  
  /**
   * "host:port" of the remote base. URL.getPort gives -1 when the URL names no port, e.g.
   * "srv:-1".
   */
  private String m_serverNameAndPort;

  private boolean m_bIsJNLP = false;
  
  public AArisLoader()
  {
    // The no-argument form selects applet mode.
    this(false);
  }

  public AArisLoader(boolean isAppletReplacementJAR)
  {
    // The working directory is the initial local directory, and appendEndorsedJarsToClassPath
    // relies on it before init replaces it.
    m_localDir = System.getProperty("user.dir");
    m_isAppletReplacementJAR = isAppletReplacementJAR;
  }
  
  /**
   * Adds every file ending in ".jar" (case-sensitive) under <localDir>/endorsed to the class path.
   * Callers run this before init, so the scan happens in the working directory.
   */
  private void appendEndorsedJarsToClassPath()
  {
    final String path = this.getLocalDir();
    final File endorsed = new File(path + File.separator + "endorsed");
    if (endorsed.exists() && endorsed.isDirectory())
    {
      final File[] files = endorsed.listFiles();
      for (final File file : files)
      {
        if (file.getName().endsWith(".jar"))
        {
          System.out.println("add endorsed jar: " + file.getName());
          AClassPathAppender.addURL(file.getAbsolutePath());
        }
      }
    }
  }

  boolean isAppletReplacementJAR()
  {
    return m_isAppletReplacementJAR;
  }

  /**
   * returns a parameter value. For JAR loader the parameter value is read from a parameter-map.
   * For applet loader the parameter value is read from the applet-tag.
   * @param p_paramName
   * @return parameter value as a String
   */
  @Override
  public String getParameter(String p_paramName)
  {
    // unpacking is always enabled
    if (p_paramName.equalsIgnoreCase(PARAM_UNPACKDLL))
    {
      // The parameter name is compared without regard to case, so "UnpackDll" also returns "1".
      return "1";
    }
    
    // Other names are looked up case-sensitively. In applet mode init stores the keys in lower
    // case, so callers must ask in lower case; before initArgs or init, every lookup gives null.
    return m_loaderParameters != null ? m_loaderParameters.get(p_paramName) : null;
  }

  /**
   * Resolves m_remoteDir. A valid remotebasedir in JAR mode is used unchanged. Otherwise the JNLP
   * codebase, the applet codebase or the ARISLOADER_PATH debug path is used, and its last
   * directory is stripped.
   */
  private void initializeDirectoriesBeforeConfig()
  {
    if (m_isAppletReplacementJAR)
    {
      final String remoteDirFromProperties = m_loaderParameters.get(REMOTE_BASE_DIR);
      if (remoteDirFromProperties != null)
      {
        final String remoteDirWithSlash = addSlashIfNecessary(remoteDirFromProperties);
        try
        {
          m_remoteDir = new URL(remoteDirWithSlash);
          setServerNameAndPort();
          return;
        }
        catch (final MalformedURLException e)
        {
          // A malformed remotebasedir falls through to the codebase-based resolution below.
          logErrorInTemp(e);
        }
      }
    }
    
    try
    {
      if(!isDebugDownloadClientPerIDE())
      {
        // super.getParameter reads the applet tag directly, bypassing this class's map-based
        // override.
        final String codebaseFromJNLPParamer = super.getParameter(CODEBASE_JNLP);
        if(codebaseFromJNLPParamer == null || codebaseFromJNLPParamer.isEmpty())
        {
          m_remoteDir = super.getCodeBase();
        }
        else
        {
          m_remoteDir = new URL(addSlashIfNecessary(codebaseFromJNLPParamer));
          m_bIsJNLP = true;
        }

      }
      else
      {
        m_remoteDir = new URL(addSlashIfNecessary(getARISLoaderPathFromSystemENVForDebugInIDE()));
      }
    }
    catch (final MalformedURLException e)
    {
      logErrorInTemp(e);
    }

    // Taken before stripping; removing a path segment does not change host or port.
    setServerNameAndPort();
    
    //  strip off last directory
    String url = m_remoteDir.toExternalForm();
    if (url.endsWith("/"))
    {
      url = url.substring(0, url.length() - 1);
    }
    final int index = url.lastIndexOf('/');
    url = url.substring(0, index + 1);
    try
    {
      // If the rebuilt URL is malformed, the unstripped URL stays in place.
      m_remoteDir = new URL(addSlashIfNecessary(url));
    }
    catch (final MalformedURLException e)
    {
    }
  }
   
  private void setServerNameAndPort()
  {
    m_serverNameAndPort = m_remoteDir.getHost() + ":" + m_remoteDir.getPort();
  }

  /**
   * A null input gives "", so a missing sub-path parameter adds no prefix; "lib" becomes "lib/",
   * and "lib/" is returned unchanged.
   */
  public static String addSlashIfNecessary(String dir)
  {
    if (dir == null)
    {
      return "";
    }
    if (!dir.endsWith("/"))
    {
      dir += "/";
    }
    return dir;
  }

  @Override
  public void start()
  {
    if (m_clientApplet != null)
    {
      // The in-process container gets start followed by showGUI, the same order startApp uses.
      m_clientApplet.start();
      m_clientApplet.showGUI();
    }
  }

  @Override
  public void stop()
  {
    if (m_clientApplet != null)
    {
      m_clientApplet.stop();
    }
  }

  @Override
  public void destroy()
  {
    if (m_clientApplet != null)
    {
      m_clientApplet.destroy();
    }
  }

  public static void main(String[] args)
  {
    try
    {
      // When loader.properties is present, JAR mode is on and its pairs come before the
      // command-line pairs. initProperties lets later pairs overwrite earlier ones, so a
      // command-line key overrides the same key from the file.
      final String[] argsFromJAR = getArgsFromDownloadedJARAsAppletReplacement(args, "loader.properties", true);
      String [] appPropertiesFromJAR = new String[]{};
      String [] systemPropertiesFromJAR = new String[]{};
      boolean isAppletReplacementJAR = argsFromJAR.length > 0;
      if (isAppletReplacementJAR)
      {
        // The app and system property files are optional, so a read failure shows no dialog.
        appPropertiesFromJAR = getArgsFromDownloadedJARAsAppletReplacement(args, "app.properties", false);
        systemPropertiesFromJAR = getArgsFromDownloadedJARAsAppletReplacement(args, "system.properties", false);
        args = argsFromJAR;
      }
      // Setting ARISLOADER_PATH forces the JAR-mode path even when the class was not loaded from a
      // JAR.
      final boolean debugDownloadClientPerIDE = isDebugDownloadClientPerIDE();
      if (debugDownloadClientPerIDE)
      {
        isAppletReplacementJAR = true;
      }

      final AArisLoader loader = createArisLoader(args, isAppletReplacementJAR, systemPropertiesFromJAR, appPropertiesFromJAR);
      if (loader == null) return;

      loader.appendEndorsedJarsToClassPath();
      // A system property can name the remote directory directly; this also asks startApp to
      // download the user configuration files.
      final String remoteDir = System.getProperty("aris.remote.dir");
      boolean downloadUserCfg = false;
      if (remoteDir != null)
      {
        m_remoteDir = new URL(remoteDir);
        downloadUserCfg = true;
      }
      // In these modes init downloads, launches the client as a child process, and then this JVM
      // exits; the other mode runs the client in-process.
      if (debugDownloadClientPerIDE || isAppletReplacementJAR)
      {
        loader.init();
        System.exit(0);
        return;
      }

      loader.startApp(downloadUserCfg);
    }
    catch (final Exception e)
    {
      e.printStackTrace();
      logErrorInTemp(e);
    }
  }

  /**
   * read a properties file from META-INF of the JAR to get parameters for loader.
   * @param args: possible command-Line parameters for JAR
   * @param propertyName name of the properties file in META-INF
   * @param errorMessageIsObligatory flag that show if an error message should be displayed to the user if file could not be readed
   * @return string array with both key and value of the properties
   */
  private static String[] getArgsFromDownloadedJARAsAppletReplacement(String[] args, final String propertyName, boolean errorMessageIsObligatory)
  {

    // Null when this class was not loaded from a JAR, which yields an empty array and so no JAR
    // mode.
    final String loaderpropertiesPath = getURLToResourceInMetaInfAsString(propertyName);
    if (loaderpropertiesPath != null)
    {
      try
      {
        final Collection<String> colArgumentsFromProperties = getPropertiesMapFromFile(loaderpropertiesPath);
        // A missing or empty properties file also yields an empty array.
        if ((colArgumentsFromProperties != null) && (!colArgumentsFromProperties.isEmpty()))
        {
          // Command-line arguments go after the file's pairs, so they win on duplicate keys.
          if (args != null) Collections.addAll(colArgumentsFromProperties, args);
          return colArgumentsFromProperties.toArray(new String[]{});
        }
      }
      catch (final Throwable e)
      {
        // The error goes to a temp log; when that log was written, the dialog adds the log file
        // path.
        final String strFileName = logErrorInTemp(e);

        if (errorMessageIsObligatory)
        {
          Properties properties = AProxyUserDialog.getPropertyFile(Locale.getDefault());

          JOptionPane.showMessageDialog(null, properties.getProperty("LOADER_AS_JAR_UNABLE_TO_GET_CONNECTION_PROPERTIES.STR")
                                              + (strFileName != null ? "\n\n" + properties.getProperty("LOADER_AS_JAR_UNABLE_TO_GET_CONNECTION_PROPERTIES_MORE_INFO.STR") + " " + strFileName : ""));
        }
      }
    }

    return new String[]{};
  }

  /**
   * Builds a URL to a file in the META-INF folder of the JAR holding this class. Example:
   * "jar:file:/x/l.jar!/com/.../AArisLoader.class" becomes
   * "jar:file:/x/l.jar!/META-INF/loader.properties".
   */
  static String getURLToResourceInMetaInfAsString(final String filename)
  {
    final Class<AArisLoader> classARISLoader = AArisLoader.class;
    final String className = classARISLoader.getSimpleName() + ".class";
    final String classPath = classARISLoader.getResource(className).toString();

    if (!classPath.startsWith("jar"))
    {
      // Class not from JAR
      return null;
    }
    return classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/" + filename;
  }

  /**
   * Returns keys and values as one flat list in the form key1, value1, key2, value2, or null when
   * the file does not exist. The order follows the bundle's key enumeration, which need not match
   * the order in the file.
   */
  static List<String> getPropertiesMapFromFile(final String loaderpropertiesPath) throws IOException
  {
    InputStream inputStream;
    try
    {
      inputStream = new URL(loaderpropertiesPath).openStream();
    }
    catch (final FileNotFoundException e)
    {
      // No such properties file in the JAR
      return null;
    }
    final PropertyResourceBundle propertiesLoader = new PropertyResourceBundle(inputStream);

    final Enumeration<String> keys = propertiesLoader.getKeys();

    final List<String> colArgumentsFromProperties = new ArrayList<String>();

    while (keys.hasMoreElements())
    {
      final String strKey = keys.nextElement();
      final String strValue = propertiesLoader.getObject(strKey).toString();
      if (strValue != null)
      {
        colArgumentsFromProperties.add(strKey);
        colArgumentsFromProperties.add(strValue);
      }
    }

    inputStream.close();

    return colArgumentsFromProperties;
  }

  /**
   * Appends the exception class and its stack trace, including every cause, to a timestamped file
   * in the temp directory. Returns the absolute path, or null if the file could not be written.
   */
  static String logErrorInTemp(final Throwable e)
  {
    final String strTempFolder = System.getProperty("java.io.tmpdir");
    final File fErrorStack = new File(strTempFolder + File.separator + "StartARISFailed_" + AArisLoader.currentTimestamp() + ".log");
    try
    {
      if (!fErrorStack.exists()) fErrorStack.createNewFile();

      final FileOutputStream fos = new FileOutputStream(fErrorStack, true);
      fos.write(e.getClass().toString().getBytes(AArisLoader.UTF_8));
      logStartException(e, fos);
      fos.close();
    }
    catch (final Throwable e1)
    {
      e1.printStackTrace();
      return (null);
    }
    return fErrorStack.getAbsolutePath();
  }

  /**
   * Writes a line break and then one line per stack frame, then recurses into the cause; a null
   * cause ends the recursion. Exception messages are not written.
   */
  private static void logStartException(final Throwable e, final FileOutputStream fos) throws IOException
  {
    if (e == null) { return; }

    final byte[] LINEFEED = "\n".getBytes(UTF_8);
    fos.write(LINEFEED);

    final StackTraceElement[] stackTrace = e.getStackTrace();
    for (final StackTraceElement stackTraceElement : stackTrace)
    {
      fos.write(stackTraceElement.toString().getBytes(UTF_8));
      fos.write(LINEFEED);
    }
    logStartException(e.getCause(), fos);
  }

  private static boolean isJRE18()
  {
    final String javaVersion = getJavaVersion();
    // Example: "1.8.0_292" matches, while "11.0.2" and "1.7.0_80" do not.
    return javaVersion.startsWith("1.8");
  }

  /**
   * @return true for Java 9 or later (version numbers without the "1." prefix)
   */
  static boolean isJRE19()
  {
    return !getJavaVersion().startsWith("1.");
  }

  private static boolean isUnsupportedVersion()
  {
    // Any version other than 1.8 counts as unsupported, including 9 and later. init then forces a
    // private JRE, and startARIS stops with a dialog.
    return !isJRE18();
  }

  static String getJavaVersion()
  {
    return System.getProperty("java.version");
  }

  private static void reportOldJRE()
  {
    final Properties properties = AProxyUserDialog.getPropertyFile(Locale.getDefault());
    // Shows the localized OLD_JRE text with the running version filled in.
    JOptionPane.showMessageDialog(null, AArisAppletUpdate.format(properties.getProperty("OLD_JRE.STR"), getJavaVersion()));
  }

  /**
   * parameter must be given in the form:
   * key value
   * as expected from applet
   */
  public static void startARIS(final String[] args)
  {
    // On an unsupported JVM nothing is created, and the user only sees the version dialog.
    if (isUnsupportedVersion())
    {
      reportOldJRE();
      return;
    }

    try
    {
      // Runs in applet mode with no JAR property files, and then starts the container in-process
      // through startApp.
      AArisLoader loader = createArisLoader(args, false, new String[]{}, new String[]{});

      if (loader != null)
      {
        loader.appendEndorsedJarsToClassPath();
        loader.startApp(false);
      }
    }
    catch (final Exception e)
    {
      e.printStackTrace();
      logErrorInTemp(e);
    }
  }

  @Override
  public void init()
  {
    // Declared outside the try so the finally block can hide the dialog even when a later step
    // fails.
    IDownloadDialog downloadDialog = null;
    // Must run first, because getAppletConfigURL and the proxy setup depend on m_remoteDir.
    initializeDirectoriesBeforeConfig();
    try
    {
      m_proxyProvider = new AProxyProvider(getCodeBase(), m_isAppletReplacementJAR);
      // The update is built from the remote arisloader.cfg URL, and it supplies both the progress
      // dialog and the parsed configuration.
      final AArisAppletUpdate update = new AArisAppletUpdate(ALoaderHelper.getPlatform(), this, getAppletConfigURL());
      downloadDialog = update.getDownloadDialog();
      m_config = update.getConfig();

      // Needs m_config, so it must follow the update's construction.
      initializeDirectoriesWithConfig(update);

      final boolean unsupport = isUnsupportedVersion();
      // A private JRE is used when the configuration names one or when the running JVM is
      // unsupported.
      final boolean bUsePrivateJRE = m_config.getPrivateJRE() != null || unsupport;

      // Applet and JNLP modes replace the argument map with values from the launch tag.
      if (!isDebugDownloadClientPerIDE() && !m_isAppletReplacementJAR)
      {
        m_loaderParameters = new HashMap<String, String>();
        if (m_bIsJNLP)
        {
          // JNLP mode copies a fixed set of five tag parameters, storing the JNLP codebase under
          // the "codebase" key.
          m_loaderParameters.put(CODEBASE, super.getParameter(CODEBASE_JNLP));
          m_loaderParameters.put(PARAM_APPLETMODE, super.getParameter(PARAM_APPLETMODE));
          m_loaderParameters.put("language", super.getParameter("language"));
          m_loaderParameters.put(CONFIGURATION, super.getParameter(CONFIGURATION));
          m_loaderParameters.put("tenant", super.getParameter("tenant"));
        }
        else
        {
          // Example: with paramscount "1" and param0 "Language=en", the key becomes "language"
          // (lower case) and the value everything after the first '=', "en".
          final int count = Integer.parseInt(super.getParameter(PARAM_PARAMSCOUNT));
          for (int i = 0; i < count; i++)
          {
            final String strParamKey = "param" + String.valueOf(i);
            final String strParamValue = super.getParameter(strParamKey);
            System.out.println("Applet parameter " + strParamKey + ": " + strParamValue);
            if (strParamValue == null)
            {
              continue;
            }
            int pos = strParamValue.indexOf('=');
            final String key = strParamValue.substring(0, pos).toLowerCase();
            final String value = strParamValue.substring(pos + 1);
            System.out.println("          -> program parameter " + key + ": " + value);
            m_loaderParameters.put(key, value);
          }

        }
      }
      // Only needed when initArgs, which sets the tool itself, did not run.
      if (DEBUGTOOL == null)
      {
        DEBUGTOOL = new DebugTool(m_loaderParameters.get("logfile"));
      }
      DEBUGTOOL.printTime();
      // When the update reports failure, no client process is started.
      if (!update.update(bUsePrivateJRE))
      {
        DEBUGTOOL.printTime();
        return;
      }
      DEBUGTOOL.printTime();

      // The child process is launched before the update's dialog is hidden.
      initApp(downloadDialog);
      update.hideDialog();
    }
    catch (final Exception ex)
    {
      ex.printStackTrace();
      logErrorInTemp(ex);
    } finally
    {
      if (downloadDialog != null)
      {
        downloadDialog.hideFrame();
      }

      // In JNLP mode the loader JVM exits after the launch attempt, whether it succeeded or
      // failed.
      if (m_bIsJNLP)
      {
        System.exit(0);
      }
    }

  }

  private void initializeDirectoriesWithConfig(final AArisAppletUpdate update)
  {
    // get server name or ip from host name
    final String strUseServerNameAsDownloadFolderName = m_config.getUseServerNameAsDownloadFolderName();
    // With the configuration flag "true", the identifier is host and port, e.g. "srv:8080" becomes
    // "srv_8080". Otherwise the host is resolved to its IP address, falling back to the host name
    // when lookup fails.
    if ((strUseServerNameAsDownloadFolderName != null) && strUseServerNameAsDownloadFolderName.equalsIgnoreCase(Boolean.TRUE.toString()))
    {
      m_serverIP = replaceInvalidChars(m_serverNameAndPort);
    }
    else
    {
      final String strServerName = m_remoteDir.getHost();
      try
      {
        final InetAddress addr = InetAddress.getByName(strServerName);
        m_serverIP = addr.getHostAddress();
      }
      catch (final UnknownHostException e)
      {
        m_serverIP = strServerName;
      }
      m_serverIP = replaceInvalidChars(m_serverIP);
    }


    final IDownloadDialog downloadDialog = update.getDownloadDialog();
    final Properties properties = AProxyUserDialog.getPropertyFile(Locale.getDefault());

    // use temp dir
    final String tempDir = System.getProperty("java.io.tmpdir");
    log(properties.getProperty("TEMP_DIR.STR") + " " + tempDir, downloadDialog);

    // Picks the first writable candidate directory; the update's local file cache is then pointed
    // at it.
    m_localDir = getAppletInstallDir(downloadDialog);
    log(properties.getProperty("LOCAL_DOWNLOAD_DIR.STR") + " " + m_localDir, downloadDialog);
    update.updateLocalFileCacheLocalDir(m_localDir);

    // Creates the lib and plugins folders under the chosen directory, so later downloads have
    // somewhere to go.
    final String localDirWithSlash = addSlashIfNecessary(m_localDir);
    final String sPluginDir = localDirWithSlash +"plugins/";
    final String sLibDir = localDirWithSlash + getLibDir();

    final File libDir = new File(sLibDir);
    if (!libDir.exists())
    {
      libDir.mkdirs();
    }
    final File pluginDir = new File(sPluginDir);
    if (!pluginDir.exists())
    {
      pluginDir.mkdirs();
    }
  }

  /**
   * Replaces each of : / \ * ? " < > | with '_' so the value can be used as a folder name; null is
   * passed through.
   */
  public static String replaceInvalidChars(final String s)
  {
    final char REPLACED = '_';
    return s == null ? null : s.replace(':', REPLACED).replace('/', REPLACED).replace('\\', REPLACED).replace('*', REPLACED).replace('?', REPLACED).replace('"', REPLACED).replace('<', REPLACED)
        .replace('>', REPLACED).replace('|', REPLACED);
  }

  /**
   * Goes to the dialog's log when there is a dialog, otherwise to standard error.
   */
  private void log(final String s, final IDownloadDialog downloadDialog)
  {
    if (downloadDialog != null)
    {
      downloadDialog.logMessage(s);
    }
    else
    {
      System.err.println(s);
    }
  }

  /**
   * Debug mode is on exactly when the ARISLOADER_PATH system property is set; its value then
   * serves as the remote URL before stripping.
   */
  static boolean isDebugDownloadClientPerIDE()
  {
    return getARISLoaderPathFromSystemENVForDebugInIDE() != null;
  }

  private static String getARISLoaderPathFromSystemENVForDebugInIDE()
  {
    return System.getProperty("ARISLOADER_PATH");
  }

  /**
   * Builds the child command in a fixed order: executable and JVM options, proxy options, JAR
   * system -D options, the main class, and then the program arguments. Everything after the class
   * name reaches the client's main as arguments, so the -D options must come before it.
   */
  private void initApp(final IDownloadDialog downloadDialog)
  {
    final List<String> cmdArray = new ArrayList<String>();

    final boolean shouldAddARISParams = isShouldAddARISParams();

    createCommandTemplate(cmdArray, m_config, shouldAddARISParams);
    DEBUGTOOL.printTime();

    if (shouldAddARISParams)
    {
      // Proxy arguments are added only when the ARIS parameters are enabled, just as for the
      // appserver block at the end.
      m_proxyProvider.setAppProxyParams(cmdArray);
    }
    if (m_isAppletReplacementJAR)
    {
      addJARSystemParametersToCommand(cmdArray, downloadDialog);
    }
    addStartClassName(cmdArray);
    DEBUGTOOL.printTime();

    if (m_isAppletReplacementJAR)
    {
      addJARAppParametersToCommand(cmdArray, downloadDialog);
    }
    else if(m_bIsJNLP)
    {
      addJNLPParametersToCommand(cmdArray, downloadDialog);
    }
    else
    {
      addAppletParametersToCommand(cmdArray, downloadDialog);
    }

    if (shouldAddARISParams)
    {
      addARISStuffToCmd(downloadDialog, cmdArray);
    }

    DEBUGTOOL.printTime();

    startCommand(cmdArray, downloadDialog);

    DEBUGTOOL.printTime();
  }

  /**
   * These parameter are appended for the applet as well as for the jar-file (ARIS classic)
   * @param downloadDialog
   * @param cmdArray
   */
  private void addARISStuffToCmd(final IDownloadDialog downloadDialog, final List<String> cmdArray)
  {
    // Adds the server and SSL arguments, both derived from the remote URL. Applet parameters
    // containing "appserver" or "usessl" are skipped elsewhere, so these are the only copies.
    cmdArray.add("appserver");
    cmdArray.add(m_serverNameAndPort);

    cmdArray.add("usessl");
    // "true" for an https remote URL, otherwise "false".
    cmdArray.add(m_remoteDir.getProtocol().contains("https") ? "true" : "false");

    final String forceSSL = m_config.getForceSSL();
    // forcessl is added only when the configuration says "true" (any case), and is then passed as
    // "true".
    if ((forceSSL != null) && forceSSL.equalsIgnoreCase(Boolean.TRUE.toString()))
    {
      cmdArray.add("forcessl");
      cmdArray.add(forceSSL.toLowerCase());
      log(downloadDialog.getStringFromLoaderProperties("CLIENT_PARAMETER_SSL.STR"), downloadDialog);
    }

    final String doNotStoreConnectionPasswords = m_config.getDoNotStoreConnectionPasswords();
    if ((doNotStoreConnectionPasswords != null) && doNotStoreConnectionPasswords.equalsIgnoreCase(Boolean.TRUE.toString()))
    {
      cmdArray.add("donotstoreconnectionpasswords");
      cmdArray.add(doNotStoreConnectionPasswords.toLowerCase());
      log(downloadDialog.getStringFromLoaderProperties("CLIENT_PARAMETER_NO_PASSWORD.STR"), downloadDialog);
    }
  }

  /**
   * In applet mode this uses the tag's "code" attribute. In JAR mode it uses classtostart, or else
   * this class, so the child JVM runs the loader's own main.
   */
  private void addStartClassName(final List<String> cmdArray)
  {
    if (!m_isAppletReplacementJAR)
    {
      cmdArray.add(super.getParameter("code"));
    }
    else
    {
      final String parameter = this.getParameter(CLASS_TO_START);
      if (parameter != null)
      {
      cmdArray.add(parameter);
      }
      else
      {
        cmdArray.add(this.getClass().getCanonicalName());
      }
    }
  }

  /**
   * Example: key "client-language" with value "en&language" becomes "-Dclient-language=en".
   */
  private void addJARSystemParametersToCommand(final List<String> cmdArray, final IDownloadDialog downloadDialog)
  {
    for (final Map.Entry<String, String> param : m_systemParameters.entrySet())
    {
      final String key = param.getKey();
      cmdArray.add("-D" + checkBugForConfiguration(key, downloadDialog) + "=" + checkBugForConfiguration(param.getValue(), downloadDialog));
    }
  }

  /**
   * Each pair becomes two separate arguments, key and then value, in the map's iteration order.
   */
  private void addJARAppParametersToCommand(final List<String> cmdArray, final IDownloadDialog downloadDialog)
  {
    for (final Map.Entry<String, String> param : m_appParameters.entrySet())
    {
      final String key = param.getKey();
      cmdArray.add(checkBugForConfiguration(key, downloadDialog));
      cmdArray.add(checkBugForConfiguration(param.getValue(), downloadDialog));
    }
  }

  /**
   * Passes the five JNLP values collected in init as key and value arguments.
   */
  private void addJNLPParametersToCommand(final List<String> cmdArray, final IDownloadDialog downloadDialog)
  {
    for(final Map.Entry<String, String> param : m_loaderParameters.entrySet())
    {
      final String key = param.getKey();
      cmdArray.add(checkBugForConfiguration(key, downloadDialog));
      cmdArray.add(checkBugForConfiguration(param.getValue(), downloadDialog));
    }
  }

  private void addAppletParametersToCommand(final List<String> cmdArray, final IDownloadDialog downloadDialog)
  {
    // Re-reads the tag parameters in their original case, unlike init, which lower-cases the keys
    // for the map.
    final int count = Integer.parseInt(super.getParameter(PARAM_PARAMSCOUNT));
    for (int i = 0; i < count; i++)
    {
      final String param = super.getParameter("param" + String.valueOf(i));
      downloadDialog.logMessageToLogFile("Client parameter: " + param);
      // The check looks for "appserver" or "usessl" anywhere in the parameter, including its
      // value.
      if ((param == null) || (param.contains("appserver")) || (param.contains("usessl")))
      {
        continue;
      }
      int pos = param.indexOf('=');
      final String strParameterKey = param.substring(0, pos);
      final String strParamValue = param.substring(pos + 1);
      downloadDialog.logMessageToLogFile("          -> program parameter " + strParameterKey + ": " + strParamValue);
      cmdArray.add(checkBugForConfiguration(strParameterKey, downloadDialog));
      cmdArray.add(checkBugForConfiguration(strParamValue, downloadDialog));
    }
  }

  /**
   * Only a trailing "&language" is removed, by cutting at its first occurrence: "en&language"
   * becomes "en". Any other value, including null, is returned as is.
   */
  private String checkBugForConfiguration(final String strParameter, final IDownloadDialog downloadDialog)
  {
    final String WRONG_LANGUAGE_PARAM = "&language";
    if ((strParameter != null) && strParameter.endsWith(WRONG_LANGUAGE_PARAM))
    {
      // within jar: instead of -Dclient-language=en&language
      // we need -Dclient-language=en
      final String strParameterNew = strParameter.substring(0, strParameter.indexOf(WRONG_LANGUAGE_PARAM));
      downloadDialog.logMessageToLogFile("detected incorrect parameter, adjusting: " + strParameter + " to " + strParameterNew);
      return strParameterNew;
    }
    return strParameter;
  }

  private void createCommandTemplate(final List<String> cmdArray, final AConfig config, final boolean shouldAddARISParams)
  {
    // ALoaderHelper.getJavaEXE puts the executable and its options at the start of the list.
    ALoaderHelper.getJavaEXE(cmdArray, config, m_remoteDir, m_isAppletReplacementJAR, shouldAddARISParams);
    cmdArray.add("-cp"); //$NON-NLS-1$

    // A single JAR forms the class path, e.g. localDir + "lib/" + "y-aris-client-webstart.jar" in
    // applet mode.
    String classPath = addSlashIfNecessary(m_localDir) + getLibDir() + getClassPathJARFileName();
    cmdArray.add(classPath);

    appendJavaProperties(cmdArray, m_config.getJavaProperties());

    cmdArray.add("-Duser.dir=" + m_localDir);

    final String trustStore = config.getTrustStore();

    if (trustStore != null)
    {
      // The configured trust store file is resolved inside the local lib directory.
      cmdArray.add("-D" + JAVAX_NET_SSL_TRUST_STORE + "=" + addSlashIfNecessary(m_localDir) + getLibDir() + trustStore);
    }
    final String password = config.getPassword();
    if (password != null)
    {
      cmdArray.add("-Djavax.net.ssl.trustStorePassword=" + password);
    }

	// A cacerts file in the local config directory produces a second trustStore option placed
	// after the one above, so the command can carry both.
	final String pathnameCacerts = addSlashIfNecessary(m_localDir) + getConfigDir() + "cacerts";

    if(new File(pathnameCacerts).exists())
    {
      cmdArray.add("-D" + JAVAX_NET_SSL_TRUST_STORE + "=" + pathnameCacerts);
    }

  }

  /**
   * Splits on ';' and prefixes each part with -D: "a=1;b=2" gives "-Da=1" and "-Db=2". An empty
   * string adds nothing.
   */
  private void appendJavaProperties(final List<String> cmdArray, final String javaProperties)
  {
    if (javaProperties.length() == 0)
    {
      return;
    }
    final String[] properties = javaProperties.split(";");
    for (final String p : properties)
    {
      cmdArray.add("-D" + p);
    }
  }

  private void startCommand(final List<String> cmdArray, final IDownloadDialog downloadDialog)
  {
    // The array form is needed by ProcessBuilder and is also what gets logged.
    final String[] cmd = cmdArray.toArray(new String[]{});
    if (downloadDialog != null)
    {
      downloadDialog.setStatusText(downloadDialog.getStringFromLoaderProperties("ARIS_IS_GOING_TO_BE_STARTED.STR"));
      downloadDialog.setProgressBarToMaximum();
    }
    else
    {
      System.out.println("Starting client...");
    }
    final StringBuilder sb = new StringBuilder();
    // The logged copy of the command masks the trust store password, while the real command keeps
    // it.
    for (final String s : cmd)
    {
      // keep the trust store password out of the log
      if (s != null && s.startsWith("-Djavax.net.ssl.trustStorePassword="))
      {
        sb.append("-Djavax.net.ssl.trustStorePassword=***").append(" ");
      }
      else
      {
        sb.append(s).append(" ");
      }
    }
    final String commandAsSingleString = sb.toString();
    if (downloadDialog != null)
    {
      downloadDialog.logMessageToLogFile(commandAsSingleString);
    }
    else
    {
      System.out.println(commandAsSingleString);
    }

    try
    {
      // The loader starts the process and returns without waiting for it to finish.
      final ProcessBuilder pb = new ProcessBuilder(cmd);
      final Process client = pb.start();

      // Both output pipes are handed to ALoaderHelper.startReader; a child whose pipes are never
      // read can block once their buffers fill.
      ALoaderHelper.startReader(client.getErrorStream());
      ALoaderHelper.startReader(client.getInputStream());
    }
    catch (final IOException ioe)
    {
      logErrorInTemp(ioe);
      if (downloadDialog != null)
      {
        downloadDialog.logResource("ERROR_STARTING_ARIS.ERR", ioe);
      }
      else
      {
        ioe.printStackTrace();
      }
    }
  }

  /**
   * init applet parameter from args in the form:
   * key value
   * @param args
   */
  protected void initArgs(final String[] args, final String[] systemPropertiesFromJAR, final String[] appPropertiesFromJAR)
  {
    // Fills three maps from flat key/value arrays, recreates the debug tool, applies the system
    // proxy settings, and sets the user home from configpath or cp.
    m_loaderParameters = new HashMap<String, String>();
    initProperties(args, m_loaderParameters);


    m_systemParameters = new HashMap<String, String>();
    initProperties(systemPropertiesFromJAR, m_systemParameters);

    m_appParameters = new HashMap<String, String>();
    initProperties(appPropertiesFromJAR, m_appParameters);

    DEBUGTOOL = new DebugTool(m_loaderParameters.get("logfile"));

    AProxyProvider.setSystemProxySettings();

    setConfigPath();
  }

  private void initProperties(final String[] args, final HashMap<String, String> parameters)
  {
    // Pairs are read as (0,1), (2,3) and so on; a trailing odd element is ignored, so
    // ["a","1","b"] yields only a=1. Duplicate keys keep the last value.
    for (int i = 0; i + 1 < args.length; i += 2)
    {
      final String key = args[i];
      final String arg = args[i + 1];
      parameters.put(key, arg);
    }
  }

  /**
   * configpath takes precedence; cp is consulted only when configpath is absent.
   */
  private void setConfigPath()
  {
    // configpath / cp
    String userHome = getParameter("configpath");
    if (userHome == null)
    {
      userHome = getParameter("cp");
    }
    if (userHome != null)
    {
      ALoaderHelper.setUserHome(userHome);
    }
  }

  protected void startApp(final boolean p_downloadUserCfg) throws Exception
  {
    // The configuration files are downloaded only when a remote directory is known and main
    // requested the download.
    if (m_remoteDir != null)
    {
      final AArisUpdate update = new AArisUpdate(ALoaderHelper.getPlatform(), this);

      if (p_downloadUserCfg)
      {
        final String strConfiguration = m_loaderParameters.get(CONFIGURATION);
        if (strConfiguration != null)
        {
          // Fetches "<configuration>.cfg" and saves it as user.cfg in the config directory;
          // bpprofile.cfg is always fetched under its own name.
          update.downloadCfg("user.cfg", getConfigDir(), strConfiguration + ".cfg");
        }
        update.downloadCfg("bpprofile.cfg", getConfigDir(), "bpprofile.cfg");
      }
    }

    m_clientApplet = createContainer();

    // init runs on the event thread. start and showGUI are queued as a later event, so they run
    // only after init has returned.
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        m_clientApplet.init();
        SwingUtilities.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            m_clientApplet.start();
            m_clientApplet.showGUI();
          }
        });
      }
    });
  }

  private URL getAppletConfigURL()
  {
    try
    {
      return new URL(addSlashIfNecessary(m_remoteDir.toExternalForm()) + getConfigDir() + "arisloader.cfg");
    }
    catch (final MalformedURLException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * returns base directory from local applet installation.
   * This directory will contain the directories for installation of modules and other files.
   * @return String containing the directory description
   */
  private String getAppletInstallDir(final IDownloadDialog downloadDialog)
  {
    // Tries three places in order: the configured download path, the folder named by an
    // environment variable, and a default under the user home. Each gets DownloadClient and the
    // server identifier appended.
    String dir = m_config.getDownloadClientPath();

    if (isDefined(dir))
    {
      try
      {
        // The path is logged through the unchecked variant before appendServerIP builds the one
        // actually used.
        log(downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_PATH_CHECK.STR") + " " + ALoaderHelper.appendServerIPWithoutCheck(dir + WEBCLIENT_SUBDIR, m_serverIP), downloadDialog);
        dir = ALoaderHelper.appendServerIP(dir + WEBCLIENT_SUBDIR, m_serverIP);
        // checkWriteAccess creates the folder, so even a rejected candidate may leave an empty
        // directory behind.
        if (checkWriteAccess(dir))
        {
          log(downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_USE_PATH_FROM_LOADER_CFG.STR"), downloadDialog);
          return dir;
        }
        else log(downloadDialog.getStringFromLoaderProperties("DOWNLOAD_CLIENT_NO_ACCESS_FOR_PATH_FROM_LOADER_CFG.STR"), downloadDialog);
      }
      catch (final Exception e1)
      {
        logErrorInTemp(e1);
      }
    }

    // Check if install dir can be found via ARIS_HOME variable
    final String homeVariable = getArisHome();
    // The variable's name comes from getArisHome rather than being fixed, and its value is
    // normalized by fixTrailingSlash.
    final String directory = ALoaderHelper.fixTrailingSlash(System.getenv(homeVariable));

    if (isDefined(directory))
    {
      log("Environment variable " + homeVariable + " exists, checking access rights...", downloadDialog);

      dir = ALoaderHelper.appendServerIP(directory + WEBCLIENT_SUBDIR, m_serverIP);
      if (checkWriteAccess(dir))
      {
        log("Using environment variable " + homeVariable, downloadDialog);
        return dir;
      }
      log("No access right in directory specified by Environment variable " + homeVariable + ".", downloadDialog);
    }

    // Use ARIS default directory in user profile directory
    log("Using default directory", downloadDialog);
    final String strArisDir = getArisDir();
    // Special handling for Windows Vista and user home directory
    if (isRunningUnderWindowsVista())
    {
      return ALoaderHelper.appendServerIP(ALoaderHelper.getUserHome() + "/AppData/LocalLow/" + strArisDir + File.separator + WEBCLIENT_SUBDIR, m_serverIP);
    }
    else
    {
      return ALoaderHelper.appendServerIP(ALoaderHelper.getUserHome() + File.separator + strArisDir + File.separator + WEBCLIENT_SUBDIR, m_serverIP);
    }
  }

  /**
   * Creates the directory if needed. It counts as usable only when it exists afterwards and the
   * user may write into it.
   */
  private static boolean checkWriteAccess(final String path)
  {
    final File dir = new File(path);
    dir.mkdirs();
    return dir.exists() && dir.canWrite();
  }

  /**
   * Synchronized because the name is cached in a static field. It reads ARIS_HOME_ENV from the
   * user-home properties; a missing or empty value falls back to "ARISHOME".
   */
  private synchronized String getArisHome()
  {
    if (m_arisHomeEnv == null)
    {
      // Check if install dir can be found via ARIS_HOME variable
      final String ARIS_HOME_ENV_PREFIX = "ARIS_HOME_ENV";
      final String ARISHOMEFALLBACK = "ARISHOME";
      final PropertyResourceBundle property = ALoaderHelper.getUserhomeProperty();

      if (property != null)
      {
        m_arisHomeEnv = (String) property.handleGetObject(ARIS_HOME_ENV_PREFIX);
      }
      if ((m_arisHomeEnv == null) || (m_arisHomeEnv.length() == 0))
      {
        m_arisHomeEnv = ARISHOMEFALLBACK;
      }
    }
    return m_arisHomeEnv;
  }

  private static boolean isDefined(final String str)
  {
    // Strings made only of whitespace count as undefined.
    return (str != null) && (str.trim().length() > 0);
  }

  private static boolean isRunningUnderWindowsVista()
  {
    return System.getProperty("os.name").contains("Vista");
  }

  /**
   * creates main container
   * @return returns the container
   * @throws Exception
   */
  private IApplication createContainer() throws Exception
  {
    // Returns the existing container, so repeated calls create only one.
    if (m_clientApplet != null)
    {
      return m_clientApplet;
    }
    final ClassLoader loader = Thread.currentThread().getContextClassLoader();
    final Class<?> container = loader.loadClass(MAINCLASS);
    // Takes the first public constructor and passes this loader to it, so the container class is
    // expected to offer a single public constructor accepting it.
    final Constructor<?> constructor = container.getConstructors()[0];
    final IApplication applet = (IApplication) constructor.newInstance(this);
    applet.initDirs();
    if (m_remoteDir == null)
    {
      try
      {
        // After this, getRemoteDir returns a non-null URL with no host when no remote directory
        // was set.
        m_remoteDir = new URL("http://");
      }
      catch (final MalformedURLException e)
      {
      }
    }
    return applet;
  }

  private static AArisLoader createArisLoader(final String[] args, final boolean isAppletReplacementJAR, final String[] systemPropertiesFromJAR, final String[] appPropertiesFromJAR)
  {
    // Always returns a new loader with its arguments applied.
    final AArisLoader loader = new AArisLoader(isAppletReplacementJAR);
    loader.initArgs(args, systemPropertiesFromJAR, appPropertiesFromJAR);
    return loader;
  }

  /* (non-Javadoc)
   * @see com.obredor.modeling.client.loader.IClientStub#getLocalDir()
   */
  @Override
  public String getLocalDir()
  {
    return m_localDir;
  }

  /* (non-Javadoc)
   * @see com.obredor.modeling.client.loader.IClientStub#getUserProfileDir()
   */
  @Override
  public String getUserProfileDir()
  {
    final String homeFromLauncher = getHomeFromLauncher();
    return ALoaderHelper.getUserProfileDir(homeFromLauncher);
  }

  /**
   * Returns home dir name either from launcher (parameter HOME_DIR_NAME) or from ALoaderHelper.getArisDir
   * method
   * @return
   */
  @Override
  public String getArisDir()
  {
    final String homeFromLauncher = getHomeFromLauncher();
    // In replacement-JAR mode, homedirname takes precedence over the helper's default.
    return homeFromLauncher != null ? homeFromLauncher : ALoaderHelper.getArisDir();
  }

  /* (non-Javadoc)
   * @see com.obredor.modeling.client.loader.IClientStub#getRemoteDir()
   */
  @Override
  public URL getRemoteDir()
  {
    return m_remoteDir;
  }

  /* (non-Javadoc)
   * @see com.obredor.modeling.client.loader.IClientStub#getCodeBase()
   */
  @Override
  public URL getCodeBase()
  {
    try
    {
      // Outside an applet context the superclass call fails, which triggers the fallbacks below.
      return super.getCodeBase();
    }
    catch (final Exception e)
    {
      // fall back to the codebase parameter
      try
      {
        final String codebase = getParameter(CODEBASE);
        if (codebase == null)
        {
          try
          {
            return new URL("file:///" + System.getProperty("user.dir"));
          }
          catch (final MalformedURLException e1)
          {
            return null;
          }
        }
        return new URL(codebase);
      }
      catch (final MalformedURLException e1)
      {
        return null;
      }
    }
  }

  AProxyProvider getProxyProvider()
  {
    return m_proxyProvider;
  }

  AConfig getConfig()
  {
    return m_config;
  }

  /* (non-Javadoc)
   * @see com.obredor.modeling.client.loader.IClientStub#showDocument(java.net.URL)
   */
  @Override
  public boolean showDocument(final URL p_url)
  {
    // Opens the URL in a new browser window through the applet context and always reports true.
    getAppletContext().showDocument(p_url, "_blank");
    return true;
  }

  /**
   * Returns the current date and time in a form usable in file names.
   *
   * @return
   */
  public static String currentTimestamp()
  {
    // Uses the locale's medium date and time format, so the result differs by locale. ':', '\',
    // '/' become '-' and spaces and commas become '_', making the text usable in a file name.
    final Calendar calendar = Calendar.getInstance();
    final DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    String format = formatter.format(calendar.getTime());
    format = format.replace(":", "-");
    format = format.replace("\\", "-");
    format = format.replace("/", "-");
    format = format.replace(" ", "_");
    format = format.replace(",", "_");
    return format;
  }

  String getLibDir()
  {
    // JAR mode takes libsubpath, and a missing value becomes ""; other modes use "lib/".
    String s = m_isAppletReplacementJAR ? m_loaderParameters.get(LIB_SUB_PATH) : "lib";
    return addSlashIfNecessary(s);
  }

  String getConfigDir()
  {
    // JAR mode takes configsubpath, and a missing value becomes ""; other modes use "config/".
    String s = m_isAppletReplacementJAR ? m_loaderParameters.get(CONFIG_SUB_PATH) : "config";
    return addSlashIfNecessary(s);
  }

  boolean isCheckForARISClientFilesNeeded()
  {
    boolean isCheckForARISClientFilesNeeded = false;
    if (m_isAppletReplacementJAR)
    {
      // True only in replacement-JAR mode and only for the value "true" in any case; a missing
      // value gives false.
      isCheckForARISClientFilesNeeded = Boolean.TRUE.toString().equalsIgnoreCase(m_loaderParameters.get(IS_CHECK_FOR_ARIS_CLIENT_FILES_NEEDED));
    }
    return isCheckForARISClientFilesNeeded;
  }

  /**
   * Returns flag isShouldAddARISParams from loader.properties
   * Always true for applet version. For jar version depends on flag isShouldAddARISParams
   * @return
   */
  private boolean isShouldAddARISParams()
  {
    boolean isShouldAddARISParams = true;
    if (m_isAppletReplacementJAR)
    {
      // A missing flag in JAR mode gives false, the opposite of the applet default.
      isShouldAddARISParams = Boolean.TRUE.toString().equalsIgnoreCase(m_loaderParameters.get(IS_SHOULD_ADD_ARIS_PARAMS));
    }
    return isShouldAddARISParams;
  }

  /**
   * Returns HOME_DIR_NAME attribute from loader.properties and null if not exists. Only for Applets replacement JAR
   * @return HOME_DIR_NAME attribute
   */
  private String getHomeFromLauncher()
  {
    // Returns null outside replacement-JAR mode, which lets getArisDir fall back to the helper's
    // default.
    return m_isAppletReplacementJAR ? m_loaderParameters.get(HOME_DIR_NAME) : null;
  }

  /**
   * Get classpathjarname from parameters
   * If parameters is null or empty - take the default name
   *
   * @return
  */
  String getClassPathJARFileName()
  {
    String classPathJARFileName = m_isAppletReplacementJAR ?  m_loaderParameters.get(CLASS_PATH_JAR_NAME) : ARIS_CLIENT_WEBSTART_JAR;

    // A missing or empty configured name falls back to y-aris-client-webstart.jar.
    return (classPathJARFileName == null || classPathJARFileName.isEmpty()) ? ARIS_CLIENT_WEBSTART_JAR : classPathJARFileName;
  }
}
