package com.obredor.modeling.client.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JOptionPane;

/**
 * Trustmanager to generate interactive messages for untrusted 
 * certificates.
 *
 */
public class AX509TrustManager implements X509TrustManager
{

    private final ILogToOutput m_logToOutput;
    private static boolean g_certificateStoreFoundInJAR;
    private X509TrustManager m_pkixTrustManager;
	private X509Certificate[] m_certificatesToStore = null;

    AX509TrustManager(ILogToOutput logToOutput, boolean importedCertificates, String sslCacertsPwd) throws Exception
    {
    	super();

    	m_logToOutput = logToOutput;
		InputStream streamCacerts = null;
		String pathForLogging = "";
		try
		{
			if (!importedCertificates)
			{
				String urlToResourceInMetaInfAsString = AArisLoader.getURLToResourceInMetaInfAsString("cacerts");
				if (urlToResourceInMetaInfAsString != null)
				{
					streamCacerts = new URL(urlToResourceInMetaInfAsString).openStream();
					pathForLogging = urlToResourceInMetaInfAsString;
				}
			}
			else
			{
				File keystoreFile = ALoaderHelper.getDefaultKeytoreFileForJRE();
				if (keystoreFile.exists())
				{
					pathForLogging = keystoreFile.getCanonicalPath();
					streamCacerts = new FileInputStream(keystoreFile);
				}
			}
			if (streamCacerts != null)
			{
				KeyStore ks = KeyStore.getInstance("JKS"); //$NON-NLS-1$
				ks.load(streamCacerts, sslCacertsPwd .toCharArray());
				TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX"); //$NON-NLS-1$
				tmf.init(ks);
				TrustManager tms[] = tmf.getTrustManagers();

				// Iterate over the returned trustmanagers, and hold on
				// to any that are X509TrustManagers
				for (TrustManager tm : tms)
				{
					if (tm instanceof X509TrustManager)
					{
						m_pkixTrustManager = (X509TrustManager) tm;
						m_logToOutput.logMessage(m_logToOutput.getStringFromLoaderProperties("TRUSTSTORE_FOUND_IN_PATH.STR") + " "
								+ pathForLogging);
						if (!importedCertificates)
						{
							g_certificateStoreFoundInJAR = true;
						}
						return;
					}
				}
			}
		}
		catch (FileNotFoundException e)
		{
			m_logToOutput.logMessage(m_logToOutput.getStringFromLoaderProperties("NO_TRUSTSTORE_FOUND_IN_PATH.STR") + " "
					+ pathForLogging);
		}
	}

	/**
     * Check if it was possible to load the trust store from the Jar-File,
     * or another location.
     * @return True, if at least one truststore are loaded, otherwise false.
     */
    boolean isInitialized()
    {
		return m_pkixTrustManager != null;
	}

	/**
     * Check if the given certificate chain is trused.
     *
     * @param x509CertificatesChain
     *   See X509TrustManager#checkClientTrusted(X509Certificate[], String)
     * @param authType
     *   See X509TrustManager#checkClientTrusted(X509Certificate[], String)
     * @throws CertificateException
     *   Thrown if the certificate is not trusted.
     */
    @Override
	public void checkClientTrusted(X509Certificate[] x509CertificatesChain, String authType) throws CertificateException
    {
        try
        {
            m_pkixTrustManager.checkClientTrusted(x509CertificatesChain, authType);
         } catch (CertificateException e)
         {
            m_logToOutput.logMessage("error in certificate check", e);  //$NON-NLS-1$
            throw e;
         }
    }

    /**
     * Check if the given certificate chain is trused. If not, the user is asked
     * whether to proceed; on proceeding the chain is kept for storing,
     * otherwise the application exits.
     *
     * @param x509CertificatesChain
     *   See X509TrustManager#checkServerTrusted(X509Certificate[], String)
     * @param authType
     *   See X509TrustManager#checkServerTrusted(X509Certificate[], String)
     */
    @Override
	public void checkServerTrusted(X509Certificate[] x509CertificatesChain, String authType)
    {
        try
        {
            if (m_certificatesToStore == null || !Arrays.equals(m_certificatesToStore, x509CertificatesChain))
            {
				m_pkixTrustManager.checkServerTrusted(x509CertificatesChain, authType);
            }
        }
        catch (CertificateException e)
        {
        	m_logToOutput.logMessage("error in certificate check", e);  //$NON-NLS-1$

        	String message = (g_certificateStoreFoundInJAR) ?
                m_logToOutput.getStringFromLoaderProperties("ID_SERVER_NOT_REACHABLE_MUST_IMPORT_INTO_SERVER_CACERTS.WRG") :  //$NON-NLS-1$
                m_logToOutput.getStringFromLoaderProperties("ID_SERVER_NOT_REACHABLE_CACERTS_MISSING.WRG");  //$NON-NLS-1$

            Object options[] = { m_logToOutput.getStringFromLoaderProperties("Proceed.BTN"), //$NON-NLS-1$
                                 m_logToOutput.getStringFromLoaderProperties("Cancel.BTN") }; //$NON-NLS-1$
            if (0 != JOptionPane.showOptionDialog(m_logToOutput.getDialog(),
									message,
                                    m_logToOutput.getTitleForMessageBox(),
                                    JOptionPane.DEFAULT_OPTION,
                                    JOptionPane.WARNING_MESSAGE,
                                    null,
                                    options,
                                    options[0]))
            {
                // user pressed cancel
                System.exit(-1);
            }

			m_certificatesToStore = x509CertificatesChain;
		}
	}

	X509Certificate[] getCertificatesToStore()
	{
		return m_certificatesToStore;
	}


	/**
     * Get the list of Acceoted Issuers. See X509TrustManager#getAcceptedIssuers().
     *
     * @return See X509TrustManager#getAcceptedIssuers().
     */
    @Override
	public X509Certificate[] getAcceptedIssuers()
    {
        return m_pkixTrustManager.getAcceptedIssuers();
    }

}
