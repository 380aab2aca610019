package com.obredor.modeling.client.loader;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * Finds the proxy to the download server, tests the connection of the loader started as JAR and
 * passes the proxy on to the client. The proxy in use is kept in the system properties that every
 * download reads ({@link ALocalFileCache#getURLConnection(URL)}).
 */
class AProxyProvider
{
    static final String USE_PROXY = "com.obredor.modeling.client.useProxy"; //$NON-NLS-1$
    static final String PROXY_HOST = "com.obredor.modeling.client.proxyHost"; //$NON-NLS-1$
    static final String PROXY_PORT = "com.obredor.modeling.client.proxyPort"; //$NON-NLS-1$
    static final String PROXY_AUTHORIZATION = "com.obredor.modeling.client.proxyAuthorization"; //$NON-NLS-1$

    /**
     * The user entered for the proxy, offered again when the dialog reappears.
     */
    private String m_user = ""; //$NON-NLS-1$

    /**
     * Looks up the proxy to the codebase, unless a proxy is set already.
     * 
     * @param p_codeBase
     *            the codebase of the loader
     * @param p_isAppletReplacementJAR
     *            true for the loader started as JAR; the proxy is looked up the same way
     */
    AProxyProvider(URL p_codeBase, boolean p_isAppletReplacementJAR)
    {
        findProxy(p_codeBase);
    }

    /**
     * Passes a proxy that the loader got from its parent on to the client in this JVM through the
     * standard proxy properties. Without one, the proxy of the system settings is used.
     */
    static void setSystemProxySettings()
    {
        if (!"true".equals(System.getProperty(USE_PROXY))) //$NON-NLS-1$
        {
            System.setProperty("java.net.useSystemProxies", "true"); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        for (String protocol : new String[] { "http", "https" }) //$NON-NLS-1$ //$NON-NLS-2$
        {
            System.setProperty(protocol + ".proxyHost", System.getProperty(PROXY_HOST)); //$NON-NLS-1$
            System.setProperty(protocol + ".proxyPort", System.getProperty(PROXY_PORT)); //$NON-NLS-1$
        }
        String authorization = System.getProperty(PROXY_AUTHORIZATION, ""); //$NON-NLS-1$
        if (authorization.length() > 0)
        {
            String[] userAndPassword = new String(Base64.getDecoder().decode(authorization), StandardCharsets.UTF_8)
                .split(":", 2); //$NON-NLS-1$
            Authenticator.setDefault(new ProxyAuthenticator(userAndPassword[0], userAndPassword[1]));
        }
    }

    /**
     * @return true if the downloads go through a proxy
     */
    boolean isUsed()
    {
        return "true".equals(System.getProperty(USE_PROXY)); //$NON-NLS-1$
    }

    InputStream getInputStreamForURLWithProxy(URL p_url) throws IOException
    {
        return ALocalFileCache.getURLConnection(p_url).getInputStream();
    }

    /**
     * Tests the connection to the server. When a proxy is used and it refuses the connection, the
     * user may enter the proxy and its credentials, or remove the proxy, and the test is repeated.
     * 
     * @param p_url
     *            a file of the server
     * @param p_locale
     *            the locale of the dialog
     * @param p_downloadDialog
     *            the download dialog
     * @return false if the user canceled
     */
    boolean testProxyConnectionForJARLauncher(URL p_url, Locale p_locale, IDownloadDialog p_downloadDialog)
    {
        findProxy(p_url);
        while (true)
        {
            boolean connectFailed = false;
            try
            {
                URLConnection connection = ALocalFileCache.getURLConnection(p_url);
                if (!(connection instanceof HttpURLConnection) || !isRefusedByProxy((HttpURLConnection) connection))
                {
                    return true;
                }
            }
            catch (IOException e)
            {
                // without a proxy, reading the configuration reports the server
                if (!isUsed())
                {
                    return true;
                }
                p_downloadDialog.logMessage(e.getMessage(), e);
                connectFailed = true;
            }
            AProxyUserDialog dialog = new AProxyUserDialog(p_locale, true, System.getProperty(PROXY_HOST, ""), //$NON-NLS-1$
                Integer.parseInt(System.getProperty(PROXY_PORT, "-1")), m_user, "", connectFailed, !connectFailed, true); //$NON-NLS-1$ //$NON-NLS-2$
            dialog.setVisible(true);
            if (dialog.isCanceled())
            {
                p_downloadDialog.logResource("ID_CLIENT_APROXYUSER_DIALOG_NOT_ABLE_TO_CONNECT_WITH_THESE_SETTINGS_1.WRG"); //$NON-NLS-1$
                return false;
            }
            if (dialog.isRemoveProxySet())
            {
                System.setProperty(USE_PROXY, "false"); //$NON-NLS-1$
            }
            else
            {
                m_user = dialog.getUserName();
                setProxy(dialog.getProxy().trim(), dialog.getPort(), m_user, dialog.getPassword());
            }
        }
    }

    /**
     * @return true if the proxy wants credentials; some proxies answer wrong ones with 401
     */
    private boolean isRefusedByProxy(HttpURLConnection p_connection) throws IOException
    {
        int responseCode = p_connection.getResponseCode();
        return responseCode == HttpURLConnection.HTTP_PROXY_AUTH
            || (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && isUsed());
    }

    /**
     * Adds the proxy in use as system properties to the start command of the client.
     * 
     * @param cmdArray
     *            the start command
     */
    void getAppProxyParams(List<String> cmdArray)
    {
        if (isUsed())
        {
            for (String property : new String[] { USE_PROXY, PROXY_HOST, PROXY_PORT, PROXY_AUTHORIZATION })
            {
                if (System.getProperty(property) != null)
                {
                    cmdArray.add("-D" + property + "=" + System.getProperty(property)); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
    }

    /**
     * Uses the proxy of the proxy selector for the URL, unless a proxy is set already.
     */
    private static void findProxy(URL p_url)
    {
        if (System.getProperty(USE_PROXY) != null || p_url == null || !p_url.getProtocol().startsWith("http")) //$NON-NLS-1$
        {
            return;
        }
        try
        {
            for (Proxy proxy : ProxySelector.getDefault().select(p_url.toURI()))
            {
                if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress)
                {
                    InetSocketAddress address = (InetSocketAddress) proxy.address();
                    setProxy(address.getHostString(), Integer.toString(address.getPort()), "", ""); //$NON-NLS-1$ //$NON-NLS-2$
                    return;
                }
            }
        }
        catch (URISyntaxException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets the proxy that all downloads use; with a user, the proxy gets the credentials.
     */
    private static void setProxy(String p_host, String p_port, String p_user, String p_password)
    {
        System.setProperty(USE_PROXY, "true"); //$NON-NLS-1$
        System.setProperty(PROXY_HOST, p_host);
        System.setProperty(PROXY_PORT, p_port);
        if (p_user.length() == 0)
        {
            System.clearProperty(PROXY_AUTHORIZATION);
            return;
        }
        System.setProperty(PROXY_AUTHORIZATION,
            Base64.getEncoder().encodeToString((p_user + ":" + p_password).getBytes(StandardCharsets.UTF_8))); //$NON-NLS-1$
        Authenticator.setDefault(new ProxyAuthenticator(p_user, p_password));
    }
}
