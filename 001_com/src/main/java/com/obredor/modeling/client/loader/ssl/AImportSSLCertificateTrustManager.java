/*
 * Imports the certificates a server presents during a TLS handshake into a JKS keystore file, or,
 * in dry-run mode, only collects their issuer names. The trust manager's checkServerTrusted passes
 * the chain to the static import routine and keeps the returned issuer set, and any exception, in
 * instance fields that callers read after the connection attempt. The dry-run flag must be set
 * before the handshake, because it is read only at that moment. The import loads the keystore,
 * checks write access, logs each certificate with its fingerprints, adds it under a host-based
 * alias and rewrites the whole file.
 */
package com.obredor.modeling.client.loader.ssl;

import com.obredor.modeling.client.loader.ALoaderHelper;
import com.obredor.modeling.client.loader.ssl.AImportSSLCertificates.LoggerForImport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.X509TrustManager;
import javax.swing.JOptionPane;

public class AImportSSLCertificateTrustManager implements X509TrustManager 
{
	private final LoggerForImport m_loggerForImport;
	private final URL m_url;
	private final String m_sslCacertsPwd;

	/**
	 * Holds the last exception caught during a handshake-triggered import; nothing here resets it
	 * once assigned.
	 */
	private Exception         m_exceptionFromImport;
	/**
	 * When true, handshakes only collect issuer names and leave the keystore file untouched.
	 */
	private boolean           m_doOnlyDeliverCertificateIssuer = false;
	/**
	 * Issuer names from the most recent handshake; each successful call replaces this with a new
	 * set, and a failed import leaves it empty.
	 */
	private Set<String>       m_issuers = new HashSet<String>();

	public AImportSSLCertificateTrustManager(LoggerForImport a_loggerForImport, URL a_url, String a_sslCacertsPwd) 
	{
		m_loggerForImport = a_loggerForImport;
		m_url = a_url;
		m_sslCacertsPwd = a_sslCacertsPwd;
	}

//----------------------------------------------------------------------------

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) 
	{
		// client certificates are not checked
	}

//----------------------------------------------------------------------------

	@Override
	public void checkServerTrusted(X509Certificate[] x509CertificatesChain, String authType) 
	{
		try
		{
			// Clearing first means a failed import leaves no issuers from an earlier handshake.
			m_issuers.clear();
			m_issuers = importCertificatesIntoCacertsFile(x509CertificatesChain, m_sslCacertsPwd.toCharArray(), ALoaderHelper.getDefaultKeytoreFileForJRE(), m_url, m_loggerForImport, m_doOnlyDeliverCertificateIssuer);
		}
		catch(Exception e)
		{
			m_loggerForImport.logThrowable(e);
			// Exceptions are kept rather than rethrown, so this method does not abort the
			// handshake; callers inspect the stored value afterwards.
			m_exceptionFromImport = e;
		}
	}

//----------------------------------------------------------------------------

	public static Set<String> importCertificatesIntoCacertsFile(X509Certificate[] x509CertificatesChain, char[] password, File keystoreFile, URL url, final LoggerForImport loggerForImport) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException 
	{
		// Convenience overload that always performs a real import, never a dry run.
		return importCertificatesIntoCacertsFile(x509CertificatesChain, password, keystoreFile, url, loggerForImport, false);
	}

//----------------------------------------------------------------------------
	
	public static Set<String> importCertificatesIntoCacertsFile(X509Certificate[] x509CertificatesChain, char[] password, File keystoreFile, URL url, final LoggerForImport loggerForImport, boolean doOnlyDeliverCertificateIssuer) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException 
	{
		// Issuers are collected for every certificate in the chain, in both modes.
		final Set<String> issuers = new HashSet<String>();
		
		final KeyStore ks = KeyStore.getInstance("JKS");
		
		if (false == doOnlyDeliverCertificateIssuer)
		{
			loggerForImport.log("Importing certificates to file: " + keystoreFile.getCanonicalPath() );
		}
		
		final boolean fileExistedBeforeLoad = keystoreFile.exists();
		// A null stream makes load initialise an empty keystore, so a missing file yields a new
		// store that is written out later. An existing file is loaded even in dry-run mode, so a
		// wrong password still throws there.
		ks.load( fileExistedBeforeLoad ? new FileInputStream( keystoreFile ) : null, password);

		if (false == doOnlyDeliverCertificateIssuer)
		{
			// Operator precedence groups this as (existing file not writable) or (parent directory
			// present and not writable); a path with no parent is judged only by the first test.
			boolean noWriteAccess = (fileExistedBeforeLoad && (!keystoreFile.canWrite()) || keystoreFile.getParentFile()!=null && !keystoreFile.getParentFile().canWrite());
			if (!fileExistedBeforeLoad)
			{
				loggerForImport.log("Certificate store file does not exist, will be created");
			}
			
			if (noWriteAccess)
			{
				showNoAccessForCacerts(keystoreFile.getCanonicalPath(), loggerForImport);
				// After the warning, returns an empty set and leaves the keystore unchanged.
				return issuers;
			}
		}

		int i=0;
		for (X509Certificate x509Certificate : x509CertificatesChain) 
		{
			final Principal issuerDN = x509Certificate.getIssuerDN();
			issuers.add(issuerDN.getName());

			if (false == doOnlyDeliverCertificateIssuer)
			{
				// Aliases are numbered by chain position. For example, host srv with a
				// two-certificate chain gives ARIS_srv_0 and ARIS_srv_1, so a repeated import for
				// the same host replaces the trusted entries at those positions.
				String alias = "ARIS_"+url.getHost()+"_"+(i++);
				loggerForImport.log("--------------- storing certificate with alias '" + alias + "': ");
				loggerForImport.log("valid from:  " + x509Certificate.getNotBefore());
				loggerForImport.log("valid until: " + x509Certificate.getNotAfter());
				loggerForImport.log("issuer: " +  issuerDN);
				loggerForImport.log("subjectAlternativeNames: " +  x509Certificate.getSubjectAlternativeNames());
				loggerForImport.log("algorithm name: " + x509Certificate.getSigAlgName());
				logCertificateFingerprint(loggerForImport, x509Certificate, "SHA-256");
				logCertificateFingerprint(loggerForImport, x509Certificate, "SHA-1");
				logCertificateFingerprint(loggerForImport, x509Certificate, "MD5");

				ks.setCertificateEntry( alias, x509Certificate );
			}
		}

		if (false == doOnlyDeliverCertificateIssuer)
		{
			// Rewrites the entire file with the loaded entries plus the new ones; the file is
			// touched only after every certificate has been added in memory.
			final FileOutputStream fileOutputStream = new FileOutputStream(keystoreFile);
			ks.store(fileOutputStream, password);
			fileOutputStream.flush();
			fileOutputStream.close();

			loggerForImport.log("---- Certificates successfully stored.");
		}
		
		
		// In import mode this is reached only after the file was stored; any earlier failure
		// propagates as an exception instead.
		return issuers;
	}
	
//----------------------------------------------------------------------------
	
	static void showNoAccessForCacerts(String keystoreFile, LoggerForImport loggerForImport)
	{
		// Modal warning that blocks the calling thread until it is dismissed; its parent, text and
		// title come from the logger.
		JOptionPane.showMessageDialog(loggerForImport.getParent(), loggerForImport.getMessageCertificateFileReadOnly(keystoreFile), loggerForImport.getMessageTitle(), JOptionPane.WARNING_MESSAGE);
	}

//----------------------------------------------------------------------------
	
	private static void logCertificateFingerprint(LoggerForImport loggerForImport, X509Certificate x509Certificate, final String a_digestAlgo) 
	{
		try
		{
			// The hash is taken over the DER encoding of the whole certificate. SHA-256 gives 32
			// bytes, which become 64 hex characters.
			final byte[] encCertInfo = x509Certificate.getEncoded();
			final MessageDigest md = MessageDigest.getInstance(a_digestAlgo);
			final byte[] digest = md.digest(encCertInfo);

			// Two uppercase hex characters per byte, with no separators.
			final StringBuilder sb = new StringBuilder(digest.length*2);
			for(int i=0; i<digest.length; i++)
			{
				byte2hex(digest[i], sb);
			}
			
			loggerForImport.log("fingerprint for " + a_digestAlgo + ": " + sb);
		}
		catch(Throwable t)
		{
			// Any failure, such as an unsupported digest algorithm, is logged and swallowed, so
			// one missing fingerprint does not stop the import.
			loggerForImport.log("-> Unable to log fingerprint for algorithm " + a_digestAlgo);
			loggerForImport.logThrowable(t);
		}
	}

//----------------------------------------------------------------------------
	
	private static void byte2hex(byte b, StringBuilder buf) 
	{
		char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		// Masking before shifting removes the sign extension of negative bytes: for (byte)0xA7,
		// high is 10 and low is 7, giving "A7".
		int high = ((b & 0xf0) >> 4);
		int low = (b & 0x0f);
		buf.append(hexChars[high]).append(hexChars[low]);
	}

//----------------------------------------------------------------------------
	@Override
	public X509Certificate[] getAcceptedIssuers() 
	{ 
		// An empty array advertises no preferred issuers for client certificates.
		return new X509Certificate[0];
	}
	
//----------------------------------------------------------------------------

	public Exception getExceptionFromImport()
	{
		// Null until a handshake-triggered import has failed.
		return m_exceptionFromImport;
	}
	
//----------------------------------------------------------------------------

	public void setDoOnlyDeliverCertificateIssuer(boolean doOnlyDeliverCertificateIssuer)
	{
		m_doOnlyDeliverCertificateIssuer = doOnlyDeliverCertificateIssuer;
	}
	
//----------------------------------------------------------------------------

	public Set<String> getIssuers()
	{
		// Returns the set held by this manager, which the next handshake replaces.
		return m_issuers;
	}
	
//----------------------------------------------------------------------------
	
	public String getIssuersListAsString()
	{
		// Each issuer is preceded by a newline and entries are joined by commas, so A and B give
		// "\nA,\nB". The order follows the HashSet and is unspecified, and an empty set gives an
		// empty string.
		String result = "";

		for (String issuer : m_issuers)
		{
			if (false == result.isEmpty())
			{
				result += ",";
			}

			result += "\n" + issuer;
		}

		return result;
	}
}
