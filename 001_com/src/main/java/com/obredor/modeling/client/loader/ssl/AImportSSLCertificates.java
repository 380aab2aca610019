/*
 * Asks the user whether to trust an HTTPS server's certificates and, on consent, imports them into
 * the JRE's default keystore file. A single trust manager is installed in an SSLContext, and the
 * same URL is opened twice with it. The first connection runs in dry-run mode to collect issuer
 * names for the question. The second runs with the flag cleared, so its handshake performs the
 * import. Declining ends the process.
 */
package com.obredor.modeling.client.loader.ssl;

import com.obredor.modeling.client.loader.ALoaderHelper;
import com.obredor.modeling.client.loader.ALocalFileCache;
import com.obredor.modeling.client.loader.IDownloadDialog;

import java.awt.Component;
import java.io.FileNotFoundException;
import java.net.URL;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.swing.JOptionPane;

public class AImportSSLCertificates
{
	/**
	 * Callback used for log output and for the parent component, title and read-only message of
	 * the no-access warning.
	 */
	public interface LoggerForImport
	{
		public void logThrowable(Throwable aT);
		public void log(String a_msg);

		public String getMessageCertificateFileReadOnly(String a_keystoreFileName);
		public String getMessageTitle();
		public Component getParent();
	}
	
//----------------------------------------------------------------------------
	
	private AImportSSLCertificates()
	{
	}

//----------------------------------------------------------------------------

	public static boolean importSSLCertificate(IDownloadDialog downloadDialog, URL url, String sslCacertsPwd, LoggerForImport loggerForImport, String messageTitle, String messageQuery, String messageIssuers, String messageYes, String messageNo)
	{
		// Created once and reused for both connections, so flipping its flag changes what the
		// context's later handshakes do.
		final AImportSSLCertificateTrustManager aImportSSLCertificateTrustManager = new AImportSSLCertificateTrustManager(loggerForImport, url, sslCacertsPwd);

		try 
		{
			aImportSSLCertificateTrustManager.setDoOnlyDeliverCertificateIssuer(true);
			
			TrustManager[] myTMs = new TrustManager[] {aImportSSLCertificateTrustManager};
			SSLContext ctx = SSLContext.getInstance("SSL");
			// Null key managers and a null random source leave those to the platform defaults;
			// only the trust manager is custom.
			ctx.init(null, myTMs, null);

			ALocalFileCache.getURLConnection(url, ctx);

			// Reads the issuers gathered by the first handshake; if that handshake never reached
			// the trust manager, the list is empty.
			messageQuery += "\n" + messageIssuers + aImportSSLCertificateTrustManager.getIssuersListAsString();

			Object[] options = { messageYes, messageNo };
			final int answer = JOptionPane.showOptionDialog(downloadDialog.getDialog(), 
					messageQuery,
					messageTitle,
					JOptionPane.DEFAULT_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null,
					options,
					options[0]);

			// YES_OPTION is 0, which matches options[0], the yes button; closing the dialog yields
			// -1 and falls through.
			if (JOptionPane.YES_OPTION == answer)
			{
				// if the user allowed the checkandimport i do it again but now without dryrun
				aImportSSLCertificateTrustManager.setDoOnlyDeliverCertificateIssuer(false);

				ALocalFileCache.getURLConnection(url, ctx);
				
				return true;
			}

			// Any other answer, including closing the dialog, terminates the JVM with status -1.
			System.exit(-1);
		} 
		catch (Exception e) 
		{
			loggerForImport.logThrowable(e);

			final Exception exceptionFromImport = aImportSSLCertificateTrustManager.getExceptionFromImport();

			// A recorded FileNotFoundException means the keystore file could not be opened, so the
			// user gets the no-access warning and the method still reports true.
			if (exceptionFromImport instanceof FileNotFoundException)
			{
				AImportSSLCertificateTrustManager.showNoAccessForCacerts(ALoaderHelper.getDefaultKeytoreFileForJRE().getAbsolutePath(), loggerForImport);
				return true;
			}
		}

		// False means an exception reached this method that was not a recorded file-open failure.
		return false;
	}
}
