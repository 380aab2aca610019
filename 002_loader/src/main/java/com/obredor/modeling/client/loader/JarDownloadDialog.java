package com.obredor.modeling.client.loader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Locale;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The download dialog of the loader started as JAR. It has no Java console, so the dialog also
 * lists the logged lines.
 */
class JarDownloadDialog extends DownloadDialog {
	private final JTextArea m_logArea = new JTextArea(12, 60);

	/**
	 * 
	 * @param strTitle
	 * @param loc
	 *            may not be null!!!
	 */
	public JarDownloadDialog(String strTitle, Locale loc) {
		super(strTitle, loc);
		m_logArea.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(m_logArea);
		scrollPane.setPreferredSize(new Dimension(600, 200));
		getDialog().getContentPane().add(scrollPane, BorderLayout.CENTER);
		getDialog().pack();
		getDialog().setLocationRelativeTo(null);
	}

	/**
	 * Prints to the console as the base does and appends the line to the log list of the dialog.
	 */
	@Override
	protected void printToConsole(final String message, final Throwable throwable) {
		super.printToConsole(message, throwable);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				m_logArea.append(message + "\n"); //$NON-NLS-1$
				if (throwable != null) {
					m_logArea.append(throwable + "\n"); //$NON-NLS-1$
				}
				m_logArea.setCaretPosition(m_logArea.getDocument().getLength());
			}
		});
	}
}
