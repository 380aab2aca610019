/*
 * Provides the shared behaviour for the loader's download progress windows: an owner frame of zero
 * size placed off screen, a non-modal dialog with a 0 to 100 progress bar and a status label,
 * localized text lookup and console logging. Texts come from the Properties that
 * AProxyUserDialog.getPropertyFile caches. Subclasses chosen by createDownloadDialog implement
 * setStatusTextInternal and can use addBaseInformation and the bar and label getters. Progress and
 * status updates are moved onto the Swing event thread, and the close button either ends the
 * process through the close callback or only shows a warning, depending on setCloseCallbackHandler
 * and setUnclosable.
 */
package com.obredor.modeling.client.loader;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

abstract class DownloadBaseDialog implements IDownloadDialog {
	/**
	 * When false, progress and status updates run directly on the calling thread even when it is
	 * not the event thread.
	 */
	public static boolean DO_THREAD_CHECK = true;
	private final Properties m_properties;
	private final JFrame m_frame;
	private ALocalFileCache m_cache;
	private final Locale m_locale;
	private JDialog dialog;
	private JProgressBar progressBar;
	private JLabel statusLabel;
	/**
	 * Running total of all updateProgressBar amounts; setProgressBarToMaximum uses it to compute
	 * the remaining step.
	 */
	private int curValue = 0;
	private ICloseCallback m_closeCallback;
	private boolean m_unclosable = false;

	/**
	 * 
	 * @param title
	 * @param isAppletReplacementJAR
	 * @param locDialog
	 * @return
	 */
	public static IDownloadDialog createDownloadDialog(String title, boolean isAppletReplacementJAR, Locale locDialog) {
		return isAppletReplacementJAR ? new JarDownloadDialog(title, locDialog) : new DownloadDialog(title, locDialog);
	}

	/**
	 * 
	 * @param strTitle
	 * @param loc
	 *            may not be null!!!
	 */
	public DownloadBaseDialog(final String strTitle, Locale loc) {
		m_locale = loc;
		// Once AProxyUserDialog holds a table in its static field, that table is returned whatever
		// loc is.
		m_properties = AProxyUserDialog.getPropertyFile(m_locale);
		String frameAndDialogTitle = strTitle + " - " //$NON-NLS-1$
				+ getStringFromLoaderProperties("AUTOMATIC_UPDATE.STR"); // Automatic Update//$NON-NLS-1$

		m_frame = new JFrame(strTitle); // do NOT add a translation!!!!
		m_frame.setIconImage(new ImageIcon(AArisLoader.class.getResource("aris_logo_app_32.png"), "") //$NON-NLS-1$ //$NON-NLS-2$
				.getImage());
		// The frame is invisible by size and position and serves as the dialog's owner and icon
		// holder; hideFrame hides it again.
		m_frame.setSize(new Dimension(0, 0));
		m_frame.setLocation(-100, -100);

		// false makes the dialog non-modal, so showing it does not block the thread that drives
		// the download.
		dialog = new JDialog(m_frame, frameAndDialogTitle, false);
		dialog.setIconImage(null);
		dialog.setResizable(false);

		progressBar = new JProgressBar(0, 100);
		statusLabel = new JLabel();

		// Closing runs the close callback and ends the loader. Without a callback, or after
		// setUnclosable, closing only shows a warning.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// System.exit does not return, so the warning below is only shown when there is no
				// callback or the dialog is unclosable.
				if (m_closeCallback != null && !m_unclosable) {
					m_closeCallback.closing();
					System.exit(1);
				}
				JOptionPane.showMessageDialog(dialog, getStringFromLoaderProperties("DO_NOT_CANCEL_DOWNLOAD.BTN"), strTitle, //$NON-NLS-1$
						JOptionPane.WARNING_MESSAGE);
			}
		});
		m_frame.setVisible(true);
		m_frame.toFront();
	}

	/**
	 * 
	 * @param container
	 */
	protected void addBaseInformation(final Container container) {
		container.add(new JLabel(getStringFromLoaderProperties("ARIS_IS_CHECKING_AND_DOWNLOADING.STR")));//$NON-NLS-1$
		container.add(new JLabel(getStringFromLoaderProperties("DOWNLOAD_MAY_TAKE_SOME_TIME.STR")));//$NON-NLS-1$
		// The server line appears only after setLocalFileCache supplied a cache, and the proxy
		// part only when the cache's proxy host is non-empty.
		if (m_cache != null) {
			String sLabelInformation = getStringFromLoaderProperties("UPDATE_SERVER_URL.STR") + ": " + //$NON-NLS-1$ //$NON-NLS-2$
					m_cache.getRemoteDir();
			if (m_cache.getProxyHost().length() != 0)
				sLabelInformation += " " + getStringFromLoaderProperties("PROXY_SERVER.STR") + ": " + //$NON-NLS-1$ //$NON-NLS-2$
						m_cache.getProxyHost();
			container.add(new JLabel(sLabelInformation));
		}
	}

	@Override
	public JDialog getDialog() {
		return dialog;
	}

	@Override
	public Locale getLocale() {
		return m_locale;
	}

	@Override
	public void setVisible(boolean visible) {
		dialog.setVisible(visible);
	}

	protected JLabel getStatusLabel() {
		return statusLabel;
	}

	protected JProgressBar getProgressBar() {
		return progressBar;
	}

	@Override
	public void updateProgressBar(int value) {
		// Amounts accumulate, e.g. 30 then 25 leaves the bar at 55. The sum is updated on the
		// caller's thread before the hand-off.
		curValue += value;

		Runnable run = new Runnable() {
			@Override
			public void run() {
				progressBar.setValue(curValue);
			}
		};

		// invokeAndWait blocks until the event thread has applied the value and may not be called
		// on the event thread itself, hence the direct call there.
		if (DO_THREAD_CHECK && !EventQueue.isDispatchThread())
			try {
				SwingUtilities.invokeAndWait(run);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		else
			run.run();
	}

	@Override
	public void setMaximum(int maxValue) {
		progressBar.setMaximum(maxValue);
	}

	@Override
	public String getStringFromLoaderProperties(String strKey) {
		String property = m_properties.getProperty(strKey);
		// A missing or empty entry returns the key itself, so a bare key shown on screen points to
		// an absent resource.
		if (property == null || property.isEmpty())
			return strKey;
		return property;
	}

	@Override
	public final void setStatusText(final String statusText) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				setStatusTextInternal(statusText);
			}
		};

		if (DO_THREAD_CHECK && !EventQueue.isDispatchThread())
			try {
				SwingUtilities.invokeAndWait(run);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		else
			run.run();
	}

	@Override
	public void logResource(String strKey) {
		logMessage(getStringFromLoaderProperties(strKey));
	}

	@Override
	public void logResource(String strKey, Throwable throwable) {
		logMessage(getStringFromLoaderProperties(strKey), throwable);
	}

	/**
	 * @param strKey
	 * @param throwable
	 * @param p_bToLogFileAlso toLogfile is NOT implemented everywhere!!!!
	 */
	@Override
	public void logResource(String strKey, Throwable throwable, boolean p_bToLogFileAlso) {
		logMessage(getStringFromLoaderProperties(strKey), throwable, p_bToLogFileAlso);
	}

	protected abstract void setStatusTextInternal(String statusText);

	@Override
	public void logMessage(String message) {
		logMessage(message, null);
	}

	/**
	 * @param message
	 * @param throwable
	 * @param p_bToLogFileAlso     toLogfile is NOT implemented everywhere!!!!
	 */
	@Override
	public void logMessage(String message, Throwable throwable, boolean p_bToLogFileAlso) {
		// The flag is not used; the message goes to the same console output as the two-argument
		// form.
		logMessage(message, throwable);
	}

	@Override
	public void logMessageToLogFile(String message) {
		printToConsole(message, null);
	}

	@Override
	public void setLocalFileCache(ALocalFileCache cache) {
		m_cache = cache;
	}

	@Override
	public void logMessage(String message, Throwable throwable) {
		printToConsole(message, throwable);
	}

	/**
	 * 
	 * @param message
	 * @param throwable
	 */
	protected void printToConsole(String message, Throwable throwable) {
		// The message, then the throwable's localized message, then its stack trace all go to
		// standard error.
		System.err.println(message);
		if (throwable != null) {
			System.err.println(throwable.getLocalizedMessage());
			throwable.printStackTrace();
		}
	}

	@Override
	public void setAlwaysOnTop(boolean alwaysOnTop) {
		dialog.setAlwaysOnTop(alwaysOnTop);
	}

	@Override
	public void hideFrame() {
		m_frame.setVisible(false);
	}

	@Override
	public void setProgressBarToMaximum() {
		// Adds the gap between the maximum and the running total, e.g. maximum 100 and curValue 70
		// adds 30.
		updateProgressBar(progressBar.getMaximum() - curValue);
	}

	@Override
	public void setUnclosable() {
		// One-way switch: no method here clears it again.
		m_unclosable = true;
	}

	@Override
	public void setCloseCallbackHandler(ICloseCallback closeCallback) {
		m_closeCallback = closeCallback;
	}
}
