package com.obredor.modeling.client.loader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * The configuration for starting the client gathered from the loader config file.
 * 
 */
class AConfig
{
    private static final String DOWNLOAD_CLIENT_PATH_KEY = "DownloadClientPath";
    private static final String USERCONFIG_PATH_KEY = "UserConfigPath";
    private static final String JavaProperties = "JavaProperties";
    private static final String MaxHeapSize = "MaxHeapSize";
    private static final String PRIVATEJRE = "PrivateJRE";

    private static final String ClientZIPDownloadURL = "ClientZIPDownloadURL";
    private static final String ForceSSL = "ForceSSL";

    /** do not store connection passwords */
    private static final String DoNotStoreConnectionPasswords = "DoNotStoreConnectionPasswords";

    /** extract the server name and append it to the collaboration download folder */
    private static final String UseServerNameAsDownloadFolderName = "UseServerNameAsDownloadFolderName";

    private static final String SSL_TRUST_STORE = "SSLTrustStore";
    private static final String SSL_PASSWORD = "SSLPassword";
    private String m_downloadClientPath;
    private String m_strClientZIPDownloadURL;
    private String m_userConfigPath;
    private String m_trustStore;
    private String m_password;
    /**
     * Appended only when getJvmOptions() decides the target JVM may still need perm size settings.
     */
    private static final String JDK_17_PERM_PARAM = "-XX:PermSize=64m -XX:MaxPermSize=160m";

    /**
     * Garbage collection fitting the Needs it is similar to Gargage collection above; recent JVMs
     * refuse to start with it.
     */
    private static final String PARALLEL_OLD_GC = "-XX:+UseParallelOldGC ";

    /**
     * -Xss4m Set thread stack size
     * -Dsun.java2d.d3d=false Turn off Direct3D rendering
     * -Djava.util.Arrays.useLegacyMergeSort=true restores the legacy merge sort behaviour
     */
    private static final String STANDARD_SETTINGS = "-XX:+DisableExplicitGC " + // JVM should not use GC
            "-XX:+UseParallelGC " + // Garbage collection fitting the Needs
            PARALLEL_OLD_GC +
            "-Xss4m " +
            "-Dsun.java2d.d3d=false " +
            "-Djava.util.Arrays.useLegacyMergeSort=true " +
            "-Dsun.security.krb5.debug=true " +
            "-Dsun.security.spnego.debug=true";

    /**
     * The JavaProperties given with -Dxxx
     */
    private String m_properties = "";

    /**
     * The MaxHeapSize given with -Xmx
     */
    private Integer m_maxHeapSize = 700;

    /**
     * PrivateJRE, shipped with the application
     */
    private String m_privateJRE;

    private String m_strForceSSL;

    /** do not store connection passwords */
    private String m_strDoNotStoreConnectionPasswords;

    /** extract the server name and append it to the collaboration download folder */
    private String m_strUseServerNameAsDownloadFolderName;

    /**
     * Build up the config file reader.
     * 
     * @param p_configURL
     *            The configURL where to get the config file.
     * @param p_proxyProvider
     *            The proxyProvider
     * @throws IOException
     *             IOException
     */
    AConfig(URL p_configURL, AProxyProvider p_proxyProvider) throws IOException
    {
        // Paths are parsed first and have their trailing slash fixed. Environment variables are
        // replaced afterwards. Keys that are absent stay null, and replaceEnvironmentVariables()
        // returns null unchanged.
        this.parseConfig(p_configURL, p_proxyProvider);

        this.m_downloadClientPath = AConfig.replaceEnvironmentVariables(this.m_downloadClientPath);
        this.m_userConfigPath = AConfig.replaceEnvironmentVariables(this.m_userConfigPath);
    }

    /**
     * Build up the config file reader.
     * 
     * @param p_configURL
     *            The configURL where to get the config file.
     * @param p_proxyProvider
     *            The proxyProvider
     * @param p_downloadDialog
     *            The download dialog of the caller; the config file is read the same way
     * @throws IOException
     *             IOException
     */
    AConfig(URL p_configURL, AProxyProvider p_proxyProvider, IDownloadDialog p_downloadDialog) throws IOException
    {
        this(p_configURL, p_proxyProvider);
    }

    /**
     * Get the jvm options (parameters with '-').
     * 
     * @return The jvm options.
     */
    public String getJvmOptions()
    {
        // With the default heap this starts "-Xmx700m -XX:+DisableExplicitGC ...". The options are
        // later split on single spaces.
        String jvmOptions = "-Xmx" + this.m_maxHeapSize + "m " + STANDARD_SETTINGS;

        // Perm size options and the parallel old GC only apply to JVMs older than 1.9.
        // A private JRE may be older, so the running JVM version can not be relied on when it is used.
        if (!(this.m_privateJRE == null && AArisLoader.isJRE19()))
        {
            jvmOptions = jvmOptions + " " + JDK_17_PERM_PARAM;
        }
        else
        {
            jvmOptions = jvmOptions.replace(PARALLEL_OLD_GC, "");
        }

        return jvmOptions;
    }

    /**
     * Get the download client path.
     * 
     * @return The download client path.
     */
    public String getDownloadClientPath()
    {
        return this.m_downloadClientPath;
    }

    /**
     * Get the user config path.
     * 
     * @return The user config path.
     */
    public String getUserConfigPath()
    {
        return this.m_userConfigPath;
    }

    // --------------------------------------------------------------------------
    // Private Methods
    // --------------------------------------------------------------------------
    /**
     * Parse the config file.
     * 
     * @param p_configURL
     *            the configURL to load from.
     * @param p_proxyProvider
     *            proxyprovider
     * @throws IOException
     *             IOException
     */
    private void parseConfig(URL p_configURL, AProxyProvider p_proxyProvider) throws IOException
    {
        InputStream inputStreamForURL;
        // The proxy path is taken only when a provider is given and reports itself as used.
        if (p_proxyProvider != null && p_proxyProvider.isUsed())
        {
            inputStreamForURL = p_proxyProvider.getInputStreamForURLWithProxy(p_configURL);
        }
        else
        {
            inputStreamForURL = p_configURL.openStream();
        }

        // No charset is given, so the platform default charset decodes the file.
        InputStreamReader streamReader = new InputStreamReader(inputStreamForURL);
        BufferedReader in = new BufferedReader(streamReader);
        String line, key, strValue;
        String[] record;

        // Keys match case-insensitively, and a key that appears again overwrites the earlier
        // value. Lines without '=' give an empty key, which matches no key and is ignored.
        while ((line = in.readLine()) != null)
        {
            record = this.parseLine(line);
            key = record[0].trim();
            strValue = record[1].trim();

            if (key.equalsIgnoreCase(DOWNLOAD_CLIENT_PATH_KEY))
            {
                this.m_downloadClientPath = strValue;
                this.m_downloadClientPath = ALoaderHelper.fixTrailingSlash(this.m_downloadClientPath);
            }
            else if (key.equalsIgnoreCase(USERCONFIG_PATH_KEY))
            {
                this.m_userConfigPath = strValue;
                this.m_userConfigPath = ALoaderHelper.fixTrailingSlash(this.m_userConfigPath);
            }
            else if (key.equalsIgnoreCase(JavaProperties))
            {
                this.m_properties = strValue;
            }
            else if (key.equalsIgnoreCase(MaxHeapSize) && !strValue.isEmpty())
            {
                this.m_maxHeapSize = Integer.valueOf(strValue);
            }
            else if (key.equalsIgnoreCase(ForceSSL) && !strValue.isEmpty())
            {
                this.m_strForceSSL = strValue;
            }
            else if (key.equalsIgnoreCase(DoNotStoreConnectionPasswords) && !strValue.isEmpty())
            {
                this.m_strDoNotStoreConnectionPasswords = strValue;
            }
            else if (key.equalsIgnoreCase(UseServerNameAsDownloadFolderName) && !strValue.isEmpty())
            {
                this.m_strUseServerNameAsDownloadFolderName = strValue;
            }
            else if (key.equalsIgnoreCase(PRIVATEJRE) && !strValue.isEmpty())
            {
                this.m_privateJRE = strValue;
            }
            else if (key.equalsIgnoreCase(SSL_TRUST_STORE))
            {
                this.m_trustStore = strValue;
            }
            else if (key.equalsIgnoreCase(SSL_PASSWORD))
            {
                this.m_password = strValue;
            }
            else if (key.equalsIgnoreCase(ClientZIPDownloadURL) && !strValue.isEmpty())
            {
                this.m_strClientZIPDownloadURL = this.checkClientZIPDownloadURL(strValue);
            }
        }

        streamReader.close();
        in.close();
    }

    /**
     * Check provided ClientZIPDownloadURL
     * 
     * @param p_strClientZIPDownloadURLFromArisLoaderCFG
     *            {@link String} raw {@value #ClientZIPDownloadURL}
     * @return {@link String} validated ClientZIPDownloadURL
     */
    private String checkClientZIPDownloadURL(String p_strClientZIPDownloadURLFromArisLoaderCFG)
    {
        String strClientZIPDownloadURL = p_strClientZIPDownloadURLFromArisLoaderCFG;
        if (!strClientZIPDownloadURL.endsWith("/"))
        {
            strClientZIPDownloadURL += "/";
        }
        return strClientZIPDownloadURL;
    }

    /**
     * Parse the line of the config file to get the key and the value.
     * 
     * @param p_line
     *            the line to parse.
     * @return The key and the value.
     * @throws IOException
     *             IOException
     */
    private String[] parseLine(String p_line) throws IOException
    {
        // Splits at the first '=', so values may contain '='. For example, "JavaProperties=-Da=b"
        // gives the key "JavaProperties" and the value "-Da=b".
        int index = p_line.indexOf('=');

        if (index == -1)
        {
            return new String[] { "", "" };
        }

        return new String[] { p_line.substring(0, index), p_line.substring(index + 1).trim() };
    }

    /**
     * get {@link #m_strForceSSL}
     * 
     * @return {@value #ForceSSL}
     */
    public String getForceSSL()
    {
        return this.m_strForceSSL;
    }

    /**
     * get {@link #m_strDoNotStoreConnectionPasswords}
     * 
     * @return {@value #DoNotStoreConnectionPasswords}
     */
    public String getDoNotStoreConnectionPasswords()
    {
        return this.m_strDoNotStoreConnectionPasswords;
    }

    /**
     * get {@link #m_strUseServerNameAsDownloadFolderName}
     * 
     * @return {@value #UseServerNameAsDownloadFolderName}
     */
    public String getUseServerNameAsDownloadFolderName()
    {
        return this.m_strUseServerNameAsDownloadFolderName;
    }

    /**
     * get {@link #m_trustStore}
     * 
     * @return {@value #SSL_TRUST_STORE}
     */
    public String getTrustStore()
    {
        return this.m_trustStore;
    }

    /**
     * get {@link #m_strClientZIPDownloadURL}
     * 
     * @return {@value #ClientZIPDownloadURL}
     */
    public String getClientZIPDownloadURL()
    {
        return this.m_strClientZIPDownloadURL;
    }

    /**
     * get {@link #m_password}
     * 
     * @return {@value #SSL_PASSWORD}
     */
    public String getPassword()
    {
        return this.m_password;
    }

    /**
     * get {@link #m_properties}
     * 
     * @return {@value #JavaProperties}
     */
    public String getJavaProperties()
    {
        return this.m_properties;
    }

    /**
     * Replaces each %NAME% with the environment value. For example, "%HOME%/cfg" with HOME=/h
     * becomes "/h/cfg". Every '%' must have a closing partner, otherwise substring throws. An
     * unset variable is appended as the text "null".
     */
    static String replaceEnvironmentVariables(String p_original)
    {
        if ((p_original == null) || (p_original.length() == 0))
        {
            return p_original;
        }

        int startPos;
        int endPos;
        // Capacity hint only; the builder grows as needed.
        StringBuilder sb = new StringBuilder(p_original.length() * 2);
        String varName;

        do
        {
            startPos = p_original.indexOf('%', 0);

            if (startPos == -1)
            {
                // no %, add what remains to the new string
                sb.append(p_original);
                break;
            }

            endPos = p_original.indexOf('%', startPos + 1);

            // there is a variable name inside %%
            varName = p_original.substring(startPos + 1, endPos);

            // add part before variable
            sb.append(p_original.substring(0, startPos));

            // add variable content
            sb.append(System.getenv(varName));

            // Continues with the text after the closing '%'. The loop ends when nothing is left.
            p_original = p_original.substring(endPos + 1);
        }
        while (p_original.length() > 0);

        return sb.toString();
    }

    /**
     * get {@link #m_privateJRE}, if the private JRE is used
     * 
     * @return {@value #PRIVATEJRE}
     */
    public String getPrivateJRE()
    {
        return this.m_privateJRE;
    }
}
