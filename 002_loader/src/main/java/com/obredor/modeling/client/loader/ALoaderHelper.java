package com.obredor.modeling.client.loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.PropertyResourceBundle;

/**
 * Some Helper function for the other classes.
 * 
 * 
 */
public final class ALoaderHelper
{
    /**
     * Constructor which never needs to be called.
     */
    private ALoaderHelper()
    {
    }

    // --------------------------------------------------------------------------
    // Internal Static Constants
    // --------------------------------------------------------------------------
    /**
     * ARISuser.home, falling back to USERPROFILE, then to user.home
     */
    private static String m_userHome = null;

    /**
     * Computed once by getUserProfileDir() and never reset, even when setUserHome() is called
     * later.
     */
    private static String m_userProfileDir = null;

    /**
     * current ArisDir
     */
    private static String m_arisDir = null;

    /**
     * current UserDocumentDir
     */
    private static String m_strUserDocumentDir = null;

    /**
     * OEM profile defined by the starter
     */
    private static String m_oemProfile = null;

    /**
     * cached content of userhome.properties
     */
    private static PropertyResourceBundle m_userhomeProperty = null;

    public static final String ARISUSER_HOME_FROM_ARISLOADER_CFG = "ARISuser.home";

    public static final String BPPROFILE_CFG = "bpprofile.cfg";

    public static final String USER_CFG = "user.cfg";

    /**
     * Path of an extracted private JRE; empty if the system JRE is used.
     */
    private static String m_extractedJRE = "";

    /**
     * Helper function to get the user.home from the system
     * 
     * @return the user.home
     */
    public static String getUserHome()
    {
        // The system property wins, then the USERPROFILE environment variable, which only Windows
        // sets, then user.home. A null or empty value is looked up again on every call.
        if (m_userHome == null || m_userHome.isEmpty())
        {
            m_userHome = System.getProperty(ARISUSER_HOME_FROM_ARISLOADER_CFG);// "ARISuser.home" is set from the
            // loader config
            if (m_userHome == null || m_userHome.isEmpty())
            {
                m_userHome = System.getenv("USERPROFILE");

            }
            if (m_userHome == null || m_userHome.isEmpty())
            {
                m_userHome = System.getProperty("user.home");
            }
        }

        return m_userHome;
    }

    public static void setUserHome(String p_userHome)
    {
        // Setting null or empty makes the next getUserHome() resolve the value again.
        m_userHome = p_userHome;
    }

    public static String getUserProfileDir()
    {
        if (m_userProfileDir == null)
        {
            // For example, a home of C:\Users\x and the default dir give C:\Users\x\ARIS on
            // Windows. The path is cached even if checkDir() could not create it.
            final String userProfileDir = getUserHome() + File.separator + getArisDir();
            checkDir(userProfileDir);
            m_userProfileDir = userProfileDir;
        }

        return m_userProfileDir;
    }

    /**
     * Returns the profile dir named by the launcher, or the default one.
     * 
     * @param p_homeDirName
     *            name of the profile dir in the user home, or null for the default one
     * @return the profile dir, created if necessary
     */
    public static String getUserProfileDir(String p_homeDirName)
    {
        if (p_homeDirName == null)
        {
            return getUserProfileDir();
        }
        final String userProfileDir = getUserHome() + File.separator + p_homeDirName;
        checkDir(userProfileDir);
        return userProfileDir;
    }

    /**
     * Returns the client aris directory on the current plaform.
     * 
     * @return the name of the client aris directory on the current plaform.
     */
    public synchronized static String getArisDir()
    {
        // With assertions enabled, setOEMProfile() must have been called first.
        assert m_oemProfile != null;

        if (m_arisDir == null)
        {
            final String USER_HOME_PREFIX = "USER_HOME";
            final String ARISDIRFALLBACK = "ARIS";
            // Falls back to "ARIS" when the bundle cannot be read or USER_HOME is missing or
            // empty.
            PropertyResourceBundle property = ALoaderHelper.getUserhomeProperty();
            if (property != null)
            {
                m_arisDir = (String) (property.handleGetObject(USER_HOME_PREFIX));
                if (m_arisDir == null || m_arisDir.length() == 0)
                {
                    m_arisDir = ARISDIRFALLBACK;
                }
            }
            else
            {
                m_arisDir = ARISDIRFALLBACK;
            }
        }
        assert m_arisDir != null;
        return m_arisDir;
    }

    /**
     * Reads property from userhome.properties
     * 
     * @return concrete property
     */
    public static PropertyResourceBundle getUserhomeProperty()
    {
        try
        {
            if (m_userhomeProperty == null)
            {
                // The resource is looked up relative to AArisLoader's package. After an
                // IOException the field stays null, so the next call tries again.
                try (InputStream inUserHomeProperty = AArisLoader.class.getResourceAsStream("userhome.properties"))
                {
                    m_userhomeProperty = new PropertyResourceBundle(inUserHomeProperty);
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        return m_userhomeProperty;
    }

    /**
     * set current OEMProfile
     * 
     * @param p_oemProfile
     *            profile name
     */
    public static void setOEMProfile(final String p_oemProfile)
    {
        m_oemProfile = p_oemProfile;
    }

    /**
     * returns the current OEMProfile
     * 
     * @return the OEM Profile
     */
    static String getOEMProfile()
    {
        return m_oemProfile;
    }

    /**
     * get the user document dir<br>
     * 
     * @return arisuserhome
     */
    public synchronized static String getUserDocumentDir()
    {
        final String USER_DODUMENT_PREFIX = "USER_DOCUMENT_DIR";
        final String ARISDIRFALLBACK = "ARIS";

        if (m_strUserDocumentDir == null)
        {
            PropertyResourceBundle property = ALoaderHelper.getUserhomeProperty();
            if (property != null)
            {
                m_strUserDocumentDir = (String) (property.handleGetObject(USER_DODUMENT_PREFIX));

                if (m_strUserDocumentDir == null || m_strUserDocumentDir.length() == 0)
                {
                    m_strUserDocumentDir = ARISDIRFALLBACK;
                }
            }
            else
            {
                m_strUserDocumentDir = ARISDIRFALLBACK;
            }
        }
        return m_strUserDocumentDir;
    }

    // --------------------------------------------------------------------------
    // Internal Static Methods
    // --------------------------------------------------------------------------
    /**
     * Returns the platform we have to update.
     * 
     * @return the platform we have to update.
     */
    public synchronized static String getPlatform()
    {
        PropertyResourceBundle property = ALoaderHelper.getUserhomeProperty();
        // No null check. If the bundle cannot be read, this throws NullPointerException.
        return (String) (property.handleGetObject("PLATFORM"));
    }

    /**
     * Adds the java executable of the jre and its start parameters to the command line
     * 
     * @param cmdArray
     *            command line to append to
     * @param p_config
     *            config
     * @param p_remoteDir
     *            remote directory passed to the client
     */
    static void getJavaEXE(List<String> cmdArray, AConfig p_config, URL p_remoteDir)
    {
        final String jrepath = getJrePath();

        // Prefers javaw.exe. java.exe is used without checking that it exists.
        StringBuilder jre = new StringBuilder(jrepath).append(File.separatorChar).append("javaw.exe");
        if (!new File(jre.toString()).exists())
        {
            jre = new StringBuilder(jrepath).append(File.separatorChar).append("java.exe");
        }
        // Quoted so that a JRE path containing spaces stays one argument.
        cmdArray.add("\"" + jre.toString() + "\"");
        ALoaderHelper.appendJvmOptions(cmdArray, p_config.getJvmOptions());

        // Add parameters
        cmdArray.add("-Daris.remote.dir=" + p_remoteDir.toExternalForm());

        String userConfigPath = p_config.getUserConfigPath();
        if (userConfigPath != null && userConfigPath.length() > 0)
        {
            // Passed only if the directory exists or could be created. The child reads it through
            // getUserHome().
            if (checkDir(userConfigPath))
            {
                cmdArray.add("-DARISuser.home=" + userConfigPath);
            }
        }
    }

    /**
     * Adds the java executable of the jre and its start parameters to the command line. On Windows
     * the command is the one of {@link #getJavaEXE(List, AConfig, URL)}; elsewhere the executable is
     * bin/java of the extracted private JRE or of the running JRE.
     * 
     * @param cmdArray
     *            command line to append to
     * @param p_config
     *            config
     * @param p_remoteDir
     *            remote directory passed to the client
     * @param p_isAppletReplacementJAR
     *            true for the loader started as JAR; the command does not depend on it
     * @param p_shouldAddARISParams
     *            true if client parameters are added; the command does not depend on it
     */
    static void getJavaEXE(List<String> cmdArray, AConfig p_config, URL p_remoteDir, boolean p_isAppletReplacementJAR,
        boolean p_shouldAddARISParams)
    {
        final int javaIndex = cmdArray.size();
        getJavaEXE(cmdArray, p_config, p_remoteDir);
        if (!System.getProperty("os.name").toLowerCase().contains("windows"))
        {
            final String jrepath = m_extractedJRE != null && m_extractedJRE.length() > 0 ? m_extractedJRE
                : System.getProperty("java.home") + File.separator + "bin";
            cmdArray.set(javaIndex, jrepath + File.separator + "java");
        }
    }

    /**
     * The trust store of the running JRE: javax.net.ssl.trustStore if set, else its cacerts file.
     * 
     * @return the trust store file, which may not exist
     */
    public static File getDefaultKeytoreFileForJRE()
    {
        final String trustStore = System.getProperty("javax.net.ssl.trustStore");
        if (trustStore != null && trustStore.length() > 0)
        {
            return new File(trustStore);
        }
        return new File(System.getProperty("java.home") + File.separator + "lib" + File.separator + "security"
            + File.separator + "cacerts");
    }

    public static String getJrePath()
    {
        if (m_extractedJRE != null && m_extractedJRE.length() > 0)
        {
            //a new private jre is available, we need to use this instead of the system-jre
            return m_extractedJRE;
        }
        // An extracted private JRE takes precedence. Otherwise sun.boot.library.path is used, or
        // java.home/bin if that is unset.
        return System.getProperty("sun.boot.library.path", System.getProperty("java.home") + File.separator + "bin");
    }

    /**
     * Append system java opts to the java command
     * 
     * @param cmdArray
     *            Arguments to java command
     * @param jvmOptions
     *            Arguments given on system java command separated by a whitespace
     */
    public static void appendJvmOptions(List<String> cmdArray, String jvmOptions)
    {
        // Splits on single spaces. The empty strings of doubled spaces or of no options at all
        // are no arguments.
        String[] options = jvmOptions.split(" ");
        for (String option : options)
        {
            if (option.length() > 0)
            {
                cmdArray.add(option);
            }
        }
    }

    /**
     * Checks if the dir isn't there it will be created
     * 
     * @param dirName
     *            dir to create
     * @return true if dir is present false if not
     */
    public static boolean checkDir(String dirName)
    {
        File dir = new File(dirName);
        // Also true when a regular file exists under that name. mkdirs() creates missing parent
        // directories.
        return dir.exists() || dir.mkdirs();
    }

    /**
     * Copies the stream to stderr on a new thread until end of stream. The thread inherits the
     * caller's daemon status.
     */
    static void startReader(final InputStream stream)
    {
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    byte[] buf = new byte[1000];
                    int i;

                    while ((i = stream.read(buf)) >= 0)
                    {
                        System.err.write(buf, 0, i);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * Append the server full ip name to an existing path
     * 
     * @param basefolder
     *            the basefolder
     * @param fullIP
     *            the ip to append
     * @return append the fullIP to a given folder
     */
    public static String appendServerIP(String basefolder, String fullIP)
    {
        String dir = appendServerIPWithoutCheck(basefolder, fullIP);

        checkDir(dir);
        return dir;
    }

    /**
     * Append the server full ip name to an existing path without check dir
     * 
     * @param basefolder
     *            the basefolder
     * @param fullIP
     *            the ip to append
     * @return append the fullIP to a given folder
     */
    public static String appendServerIPWithoutCheck(String basefolder, String fullIP)
    {
        // Either separator is accepted. Otherwise '/' is added, so "C:\dl" and "srv01" give
        // "C:\dl/srv01".
        if (!basefolder.endsWith("/") && !basefolder.endsWith("\\"))
        {
            basefolder += "/";
        }
        return basefolder + fullIP;
    }

    /**
     * Helper function to fix the trailing slash of the path. At the end we will always have a slash character.
     * 
     * @param strPath
     *            The path to fix.
     * @return A path with a trailing slash.
     */
    public static String fixTrailingSlash(String strPath)
    {
        // Null and empty are returned unchanged. Otherwise one leading and one trailing quote and
        // all trailing separators are removed, then exactly one '/' is added. For example,
        // "C:\data\\" becomes "C:\data/" and "/" stays "/".
        if (strPath == null || strPath.length() <= 0)
        {
            return strPath;
        }

        if (strPath.startsWith("\""))
        {
            strPath = strPath.substring(1);
        }

        if (strPath.endsWith("\""))
        {
            strPath = strPath.substring(0, strPath.length() - 1);
        }

        while (strPath.endsWith("/") || strPath.endsWith("\\"))
        {
            strPath = strPath.substring(0, strPath.length() - 1);
        }

        strPath += "/";
        return strPath;
    }

    
    public static void setExtractedJRE(String jre)
    {
        // Null or empty makes getJrePath() use the running JRE again.
        m_extractedJRE = jre;
    }
}
