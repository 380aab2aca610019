package com.obredor.modeling.client.loader;

import java.util.Locale;

import javax.swing.JDialog;

/**
 * Progress and logging surface used during downloads. Progress amounts accumulate and are never
 * reset. Text lookups return the key itself when loader.properties has no non-empty value for it.
 * Status and progress updates may be called from any thread as long as the dispatch-thread check
 * is on.
 */
public interface IDownloadDialog {
	/**
	 * updates progress bar by adding amount to current value. this method takes
	 * care of the dialog thread.
	 * 
	 * @param amount
	 *            the amount to add to current value
	 */
	public void updateProgressBar(int amount);

	/**
	 * wraps {@link JDialog#setVisible(boolean)}
	 * 
	 * @param b
	 */
	public void setVisible(boolean b);

	/**
	 * sets maximum for the progress bar.
	 * 
	 * @param maxValue
	 *            the maximum amount
	 */
	public void setMaximum(int maxValue);

	/**
	 * displays a status text and logs it to the file.
	 * 
	 * @param statusText
	 *            the status text
	 */
	public void setStatusText(String statusText);

	/**
	 * displays a resource (using the loader.properties file) and logs
	 * it to the file.
	 * 
	 * @param resString
	 *            the resource string (key) associated with the status text
	 */
	public void logResource(String resString);

	/**
	 * displays a resource (using the loader.properties file) and logs
	 * it to the file.
	 * 
	 * @param resString
	 *            the resource string (key) associated with the status text
	 * @param t
	 *            a Throwable associated with the status text (will be logged in
	 *            file)
	 */
	public void logResource(String resString, Throwable t);

	/**
	 * displays a resource (using the loader.properties file) and logs
	 * it to the file.
	 * 
	 * @param resString
	 *            the resource string (key) associated with the status text
	 * @param t
	 *            a Throwable associated with the status text (will be logged in
	 *            file)
	 * @param p_bToLogFileAlso
	 *            - if true, file will also be logged
	 */
	public void logResource(String resString, Throwable t, boolean p_bToLogFileAlso);

	/**
	 * logs a message to the log file
	 * 
	 * @param statusText
	 *            the status text
	 */
	public void logMessage(String statusText);

	/**
	 * logs a message to the log file
	 * 
	 * @param statusText
	 *            the status text
	 * @param t
	 *            a Throwable associated with the status text (will be logged in
	 *            file)
	 */
	public void logMessage(String statusText, Throwable t);

	/**
	 * logs a message to the log file
	 * 
	 * @param statusText
	 *            the status text
	 * @param t
	 *            a Throwable associated with the status text (will be logged in
	 *            file)
	 * @param p_bToLogFileAlso
	 *            if true, message will be logged to log file, too
	 */
	public void logMessage(String statusText, Throwable t, boolean p_bToLogFileAlso);

	/**
	 * allow setting the dialog to always on top
	 * 
	 * @param b
	 *            set always to TRUE, else no dialog will be visible in case of
	 *            error
	 */
	public void setAlwaysOnTop(boolean b);

	/**
	 * required for JarDownloadDialog methods that must be called directly
	 * 
	 * @return
	 */
	public JDialog getDialog();

	/**
	 * get the loader.properties as String
	 * 
	 * @return
	 */
	public String getStringFromLoaderProperties(String strKey);

	/**
	 * simply logs message, nothing else to do
	 * 
	 * @param msg
	 */
	public void logMessageToLogFile(String msg);

	/**
	 * 
	 * @return
	 */
	public Locale getLocale();

	/**
	 * used to tell the current cache as some files should use different caches
	 * (e.g. for different servers)
	 * 
	 * @param currentCacheForProxyServer
	 */
	public void setLocalFileCache(ALocalFileCache currentCacheForProxyServer);

	/**
	 * DownloadBaseDialog hides its off-screen owner frame here and leaves the progress dialog as
	 * it is.
	 */
	public void hideFrame();

	/**
	 * fills the progress bar completely
	 */
	public void setProgressBarToMaximum();

	/**
	 * from now on closing the dialog only shows a warning, e.g. while the client is extracted
	 */
	public void setUnclosable();

	/**
	 * sets the handler that is called when the user closes the dialog before
	 * {@link #setUnclosable()}; the loader ends afterwards
	 * 
	 * @param closeCallback
	 */
	public void setCloseCallbackHandler(ICloseCallback closeCallback);

	/**
	 * called when the user closes the download dialog
	 */
	public interface ICloseCallback {
		public void closing();
	}
}
