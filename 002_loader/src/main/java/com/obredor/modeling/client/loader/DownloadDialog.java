package com.obredor.modeling.client.loader;

import java.awt.BorderLayout;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The download dialog of the applet: the base information on top, then the progress bar and the
 * status label.
 */
class DownloadDialog extends DownloadBaseDialog {
	private final JPanel m_informationPanel = new JPanel();

	/**
	 * 
	 * @param strTitle
	 * @param loc
	 *            may not be null!!!
	 */
	public DownloadDialog(String strTitle, Locale loc) {
		super(strTitle, loc);
		m_informationPanel.setLayout(new BoxLayout(m_informationPanel, BoxLayout.Y_AXIS));
		addBaseInformation(m_informationPanel);

		JPanel progressPanel = new JPanel(new BorderLayout(0, 5));
		progressPanel.add(getProgressBar(), BorderLayout.NORTH);
		progressPanel.add(getStatusLabel(), BorderLayout.SOUTH);

		JPanel contentPanel = new JPanel(new BorderLayout(0, 10));
		contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPanel.add(m_informationPanel, BorderLayout.NORTH);
		contentPanel.add(progressPanel, BorderLayout.CENTER);
		getDialog().getContentPane().add(contentPanel, BorderLayout.NORTH);
		getDialog().pack();
		getDialog().setLocationRelativeTo(null);
	}

	/**
	 * The base information shows the server only once the cache is known, so it is laid out
	 * again.
	 */
	@Override
	public void setLocalFileCache(ALocalFileCache cache) {
		super.setLocalFileCache(cache);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				m_informationPanel.removeAll();
				addBaseInformation(m_informationPanel);
				getDialog().pack();
			}
		});
	}

	/**
	 * Shows the text in the status label and logs it.
	 */
	@Override
	protected void setStatusTextInternal(String statusText) {
		getStatusLabel().setText(statusText);
		logMessage(statusText);
	}
}
