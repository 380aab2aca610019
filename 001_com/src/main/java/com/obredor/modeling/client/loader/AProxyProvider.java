package com.obredor.modeling.client.loader;

import com.obredor.modeling.client.loader.ssl.AImportSSLCertificates;

import java.awt.Component;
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
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;

/**
 * Finds the proxy to the download server, tests the connection of the loader started as JAR and
 * passes the proxy on to the client. The proxy in use is kept in the system properties that every
 * download reads ({@link ALocalFileCache#getURLConnection(URL, SSLContext)}). It also holds the SSL
 * context of the downloads, whose trust manager asks the user about certificates that the trust
 * store does not know.
 */
class AProxyProvider implements ILogToOutput {
	static final String USE_PROXY = "com.obredor.modeling.client.useProxy"; //$NON-NLS-1$
	static final String PROXY_HOST = "com.obredor.modeling.client.proxyHost"; //$NON-NLS-1$
	static final String PROXY_PORT = "com.obredor.modeling.client.proxyPort"; //$NON-NLS-1$
	static final String PROXY_AUTHORIZATION = "com.obredor.modeling.client.proxyAuthorization"; //$NON-NLS-1$

	/** password of a trust store for which the configuration names none */
	private static final String DEFAULT_SSL_PASSWORD = "changeit"; //$NON-NLS-1$

	/** client certificates, or null */
	private final KeyManager[] m_keyManagers;
	private AX509TrustManager m_trustManager;
	private SSLContext m_ctx;
	/** the download dialog, once the connection is tested */
	private IDownloadDialog m_downloadDialog;
	/** the user entered for the proxy, offered again when the dialog reappears */
	private String m_user = ""; //$NON-NLS-1$

	AProxyProvider(URL codeBase, boolean isAppletReplacementJAR) throws Exception {
		this(codeBase, isAppletReplacementJAR, false);
	}

	/**
	 * Looks up the proxy to the codebase, unless a proxy is set already, and creates the SSL
	 * context.
	 * 
	 * @param codeBase the codebase of the loader
	 * @param isAppletReplacementJAR true for the loader started as JAR; the proxy is looked up the
	 *                               same way
	 * @param doUseWindowsClientCertificateStore true if the client certificates of the Windows
	 *                                           certificate store are offered to the server
	 * @throws Exception if the SSL context could not be created
	 */
	AProxyProvider(URL codeBase, boolean isAppletReplacementJAR, boolean doUseWindowsClientCertificateStore)
			throws Exception {
		findProxy(codeBase);
		if (doUseWindowsClientCertificateStore) {
			KeyStore keyStore = KeyStore.getInstance("Windows-MY"); //$NON-NLS-1$
			keyStore.load(null, null);
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keyStore, null);
			m_keyManagers = factory.getKeyManagers();
		} else {
			m_keyManagers = null;
		}
		initSSLContext();
	}

	/**
	 * The trust manager checks with the trust store in the running JAR, or else with the one of
	 * the JRE. Without either, the SSL context checks as the JRE does.
	 */
	private void initSSLContext() throws Exception {
		m_trustManager = new AX509TrustManager(this, false, DEFAULT_SSL_PASSWORD);
		if (!m_trustManager.isInitialized()) {
			m_trustManager = new AX509TrustManager(this, true, DEFAULT_SSL_PASSWORD);
		}
		m_ctx = SSLContext.getInstance("TLS"); //$NON-NLS-1$
		m_ctx.init(m_keyManagers, m_trustManager.isInitialized() ? new TrustManager[] { m_trustManager } : null, null);
	}

	/**
	 * Passes a proxy that the loader got from its parent on to the client in this JVM through the
	 * standard proxy properties. Without one, the proxy of the system settings is used.
	 */
	static void setSystemProxySettings() {
		if (!isProxySet()) {
			System.setProperty("java.net.useSystemProxies", "true"); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		for (String protocol : new String[] { "http", "https" }) { //$NON-NLS-1$ //$NON-NLS-2$
			System.setProperty(protocol + ".proxyHost", System.getProperty(PROXY_HOST)); //$NON-NLS-1$
			System.setProperty(protocol + ".proxyPort", System.getProperty(PROXY_PORT)); //$NON-NLS-1$
		}
		String authorization = System.getProperty(PROXY_AUTHORIZATION, ""); //$NON-NLS-1$
		if (authorization.length() > 0) {
			String[] userAndPassword = new String(Base64.getDecoder().decode(authorization), StandardCharsets.UTF_8)
					.split(":", 2); //$NON-NLS-1$
			Authenticator.setDefault(new ProxyAuthenticator(userAndPassword[0], userAndPassword[1]));
		}
	}

	/**
	 * @return true: the downloads go through this provider, which holds their SSL context
	 */
	boolean isUsed() {
		return m_ctx != null;
	}

	InputStream getInputStreamForURLWithProxy(URL url) throws IOException {
		return ALocalFileCache.getURLConnection(url, m_ctx).getInputStream();
	}

	SSLContext getCtx() {
		return m_ctx;
	}

	AX509TrustManager getTrustManager() {
		return m_trustManager;
	}

	static void setSocketFactory(URLConnection connection, SSLContext ctx) {
		if (connection instanceof HttpsURLConnection) {
			((HttpsURLConnection) connection).setSSLSocketFactory(ctx.getSocketFactory());
		}
	}

	/**
	 * @param stub the loader
	 * @return the SSL password of the loader configuration, or the default password of a JRE
	 *         trust store
	 */
	static String getSSLPasswordFromConfig(IClientStub stub) {
		AConfig config = stub instanceof AArisLoader ? ((AArisLoader) stub).getConfig() : null;
		String password = config != null ? config.getPassword() : null;
		return password != null ? password : DEFAULT_SSL_PASSWORD;
	}

	/**
	 * Tests the connection to the server. When a proxy is used and it refuses the connection, the
	 * user may enter the proxy and its credentials, or remove the proxy, and the test is repeated.
	 * When no trust store can decide about the server's certificate, the user may import it into
	 * the trust store of the JRE.
	 * 
	 * @param url            a file of the server
	 * @param locale         the locale of the dialogs
	 * @param downloadDialog the download dialog
	 * @param stub           the loader
	 * @return false if the user canceled
	 */
	boolean testProxyConnectionForJARLauncher(URL url, Locale locale, IDownloadDialog downloadDialog,
			IClientStub stub) {
		m_downloadDialog = downloadDialog;
		findProxy(url);
		while (true) {
			String logFileName = null;
			try {
				URLConnection connection = ALocalFileCache.getURLConnection(url, m_ctx);
				if (!(connection instanceof HttpURLConnection) || !isRefusedByProxy((HttpURLConnection) connection)) {
					return true;
				}
			} catch (SSLHandshakeException e) {
				logMessage(e.getMessage(), e);
				if (!importSSLCertificate(url, stub)) {
					return false;
				}
				continue;
			} catch (IOException e) {
				// without a proxy, reading the configuration reports the server
				if (!isProxySet()) {
					return true;
				}
				logMessage(e.getMessage(), e);
				logFileName = AArisLoader.logErrorInTemp(e);
			}
			AProxyUserDialog dialog = new AProxyUserDialog(locale, true, System.getProperty(PROXY_HOST, ""), //$NON-NLS-1$
					Integer.parseInt(System.getProperty(PROXY_PORT, "-1")), m_user, "", logFileName != null, //$NON-NLS-1$ //$NON-NLS-2$
					logFileName == null, true, logFileName);
			dialog.setVisible(true);
			if (dialog.isCanceled()) {
				downloadDialog.logResource("ID_CLIENT_APROXYUSER_DIALOG_NOT_ABLE_TO_CONNECT_WITH_THESE_SETTINGS_1.WRG"); //$NON-NLS-1$
				return false;
			}
			if (dialog.isRemoveProxySet()) {
				System.setProperty(USE_PROXY, "false"); //$NON-NLS-1$
			} else {
				m_user = dialog.getUserName();
				setProxy(dialog.getProxy(), dialog.getPort(), m_user, dialog.getPassword());
			}
		}
	}

	/**
	 * @return true if the proxy wants credentials; some proxies answer wrong ones with 401
	 */
	private static boolean isRefusedByProxy(HttpURLConnection connection) throws IOException {
		int responseCode = connection.getResponseCode();
		return responseCode == HttpURLConnection.HTTP_PROXY_AUTH
				|| (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && isProxySet());
	}

	/**
	 * Asks the user to import the server's certificate chain into the trust store of the JRE; after
	 * the import, the SSL context checks with it.
	 * 
	 * @return false if the certificate could not be imported
	 */
	private boolean importSSLCertificate(URL url, IClientStub stub) {
		try {
			if (AImportSSLCertificates.importSSLCertificate(m_downloadDialog, url, getSSLPasswordFromConfig(stub),
					createLoggerForImport(), getStringFromLoaderProperties("ID_UNABLE_TO_IMPORT_CERTIFICATE.DBT"), //$NON-NLS-1$
					getStringFromLoaderProperties("ID_IMPORT_CERTIFICATE_INTO_JRE.WRG"), //$NON-NLS-1$
					getStringFromLoaderProperties("ID_IMPORT_CERTIFICATE_ISSUERS.DBI"), //$NON-NLS-1$
					getStringFromLoaderProperties("Proceed.BTN"), getStringFromLoaderProperties("Cancel.BTN"))) { //$NON-NLS-1$ //$NON-NLS-2$
				initSSLContext();
				return true;
			}
		} catch (Exception e) {
			logMessage(getStringFromLoaderProperties("LOGGING.SSL.EXCEPTION.STR"), e); //$NON-NLS-1$
		}
		return false;
	}

	private AImportSSLCertificates.LoggerForImport createLoggerForImport() {
		return new AImportSSLCertificates.LoggerForImport() {
			@Override
			public void logThrowable(Throwable e) {
				logMessage(getStringFromLoaderProperties("LOGGING.SSL.EXCEPTION.STR"), e); //$NON-NLS-1$
			}

			@Override
			public void log(String textToLog) {
				logMessage(textToLog);
			}

			@Override
			public String getMessageCertificateFileReadOnly(String fileName) {
				return AArisAppletUpdate.format(getStringFromLoaderProperties("ID_UNABLE_TO_IMPORT_CERTIFICATE.DBI"), //$NON-NLS-1$
						fileName);
			}

			@Override
			public String getMessageTitle() {
				return getStringFromLoaderProperties("ID_UNABLE_TO_IMPORT_CERTIFICATE.DBT"); //$NON-NLS-1$
			}

			@Override
			public Component getParent() {
				return getDialog();
			}
		};
	}

	/**
	 * Adds the proxy in use as system properties to the start command of the client.
	 * 
	 * @param cmdArray the start command
	 */
	void setAppProxyParams(List<String> cmdArray) {
		if (isProxySet()) {
			for (String property : new String[] { USE_PROXY, PROXY_HOST, PROXY_PORT, PROXY_AUTHORIZATION }) {
				if (System.getProperty(property) != null) {
					cmdArray.add("-D" + property + "=" + System.getProperty(property)); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
	}

	@Override
	public void logMessage(String message) {
		logMessage(message, null);
	}

	@Override
	public void logMessage(String message, Throwable throwable) {
		if (m_downloadDialog != null) {
			m_downloadDialog.logMessage(message, throwable);
		} else {
			System.err.println(message);
			if (throwable != null) {
				throwable.printStackTrace();
			}
		}
	}

	@Override
	public String getStringFromLoaderProperties(String key) {
		return AProxyUserDialog.getPropertyFile(Locale.getDefault()).getProperty(key, key);
	}

	@Override
	public Component getDialog() {
		return m_downloadDialog != null ? m_downloadDialog.getDialog() : null;
	}

	@Override
	public String getTitleForMessageBox() {
		return getStringFromLoaderProperties("AUTOMATIC_UPDATE.STR"); //$NON-NLS-1$
	}

	private static boolean isProxySet() {
		return "true".equals(System.getProperty(USE_PROXY)); //$NON-NLS-1$
	}

	/**
	 * Uses the proxy of the proxy selector for the URL, unless a proxy is set already.
	 */
	private static void findProxy(URL url) {
		if (System.getProperty(USE_PROXY) != null || url == null || !url.getProtocol().startsWith("http")) { //$NON-NLS-1$
			return;
		}
		try {
			for (Proxy proxy : ProxySelector.getDefault().select(url.toURI())) {
				if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
					InetSocketAddress address = (InetSocketAddress) proxy.address();
					setProxy(address.getHostString(), Integer.toString(address.getPort()), "", ""); //$NON-NLS-1$ //$NON-NLS-2$
					return;
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the proxy that all downloads use; with a user, the proxy gets the credentials.
	 */
	private static void setProxy(String host, String port, String user, String password) {
		System.setProperty(USE_PROXY, "true"); //$NON-NLS-1$
		System.setProperty(PROXY_HOST, host);
		System.setProperty(PROXY_PORT, port);
		if (user.length() == 0) {
			System.clearProperty(PROXY_AUTHORIZATION);
			return;
		}
		System.setProperty(PROXY_AUTHORIZATION,
				Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8))); //$NON-NLS-1$
		Authenticator.setDefault(new ProxyAuthenticator(user, password));
	}
}
