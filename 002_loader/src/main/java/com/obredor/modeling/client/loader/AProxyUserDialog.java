/*
 * Builds a modal Swing dialog from localized texts, pre-filled with a proxy host, port, user and
 * password, and returns the edited values through getters once it closes. The constructor has to
 * run in a fixed order. It loads the shared Properties through getPropertyFile, then builds the
 * layout, then fills the fields, because every label reads m_Res and setValues writes into fields
 * that createDialog creates. OK copies the field contents into the string fields. It closes the
 * dialog only when the remove-proxy box is ticked, host and port were not requested, or valuesOK
 * accepts them. Cancel and the window close button both run buttonCancelPressed.
 */
package com.obredor.modeling.client.loader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Modal dialog that asks for proxy user and password, and optionally proxy host and port. Callers
 * read the getters after it closes. Cancel, or closing the window, clears all four values and sets
 * isCanceled; OK leaves isCanceled false.
 */
public class AProxyUserDialog extends JDialog {
	// alignment in Dialog
	private final static Insets INSETS_LABEL = new Insets(5, 5, 5, 20);
	private final static Insets INSETS_TEXTFIELD = new Insets(5, 5, 5, 5);
	private final static double WEIGHTX_LABEL = 0.4;
	private final static double WEIGHTX_TEXTFIELD = 0.6;
	/**
	 * Preferred size for every text and password field, so all input rows start with the same
	 * width and height before HORIZONTAL fill stretches them.
	 */
	private final static Dimension DIMENSION_TEXT_FIELD = new Dimension(220, 24);
	/**
	 * Fixed at construction. It decides whether the proxy and port rows are built and whether OK
	 * must pass valuesOK.
	 */
	private final boolean m_includingProxyPortAndName;
	// returned values
	private String m_sUserName = "";
	/**
	 * Until OK or Cancel runs, getUserName returns the user.name system property set in initBundle
	 * (or test when it is missing), not the sUser passed to the constructor.
	 */
	private String m_sPassword = "";
	private String m_sProxy = "";
	private String m_sPort = "";
	/**
	 * Shared by all instances and by DownloadBaseDialog. getPropertyFile assigns it only when a
	 * language-specific file is found; the dialog assigns the texts it reads.
	 */
	private static Properties m_Res;
	// components
	private JButton m_buttonOK;
	private JPanel m_ButtonPanel;
	private JTextField m_UserField;
	private JPasswordField m_PasswordField;
	/**
	 * The port and proxy fields stay null unless includingProxyPortAndName was true, so every use
	 * of them checks for null first.
	 */
	private JTextField m_PortField;
	private JTextField m_ProxyField;
	/**
	 * Null unless allowRemovingProxySettings was passed, which is why isRemoveProxySet and the
	 * change listener check for it.
	 */
	private JCheckBox m_removeProxySettings;

	/**
	 * Set only by buttonCancelPressed and never reset, so it stays false when the dialog is closed
	 * with OK.
	 */
	private boolean m_isCanceled = false;

	public String getUserName() {
		return m_sUserName;
	}

	public String getPassword() {
		return m_sPassword;
	}

	public String getProxy() {
		return m_sProxy;
	}

	public String getPort() {
		return m_sPort;
	}

	/**
	 * 
	 * @param p_interfaceLocale
	 * @param includingProxyPortAndName if true, field will be added automatically including proxy name and port name
	 * @param sHost Name or representation of host name
	 * @param nPort
	 * @param sUser
	 * @param sPassword
	 * @param showWarningForConnectException
	 * @param showWarningForProxyCredentials
	 * @param allowRemovingProxySettings
	 */
	public AProxyUserDialog(Locale p_interfaceLocale, boolean includingProxyPortAndName, String sHost, int nPort,
			String sUser, String sPassword, boolean showWarningForConnectException,
			boolean showWarningForProxyCredentials, boolean allowRemovingProxySettings) {
		// The parameterless JDialog constructor gives the dialog no owner; modality is switched on
		// later in createDialog.
		super();
		m_includingProxyPortAndName = includingProxyPortAndName;
		// initBundle must run before createDialog because every label and button text is looked up
		// in m_Res.
		initBundle(p_interfaceLocale);
		createDialog(showWarningForConnectException, showWarningForProxyCredentials, allowRemovingProxySettings);
		setValues(sHost, nPort, sUser, sPassword);
	}

	/**
	 * The host is written only when the proxy field exists. A negative port such as -1 leaves the
	 * port field empty, while 0 or 8080 are shown as text.
	 */
	private void setValues(String sHost, int nPort, String sUser, String sPassword) {
		if (m_ProxyField != null)
			m_ProxyField.setText(sHost);
		if (m_PortField != null && nPort > -1)
			m_PortField.setText(Integer.toString(nPort));
		m_UserField.setText(sUser);
		m_PasswordField.setText(sPassword);
	}

	/**
	 * Replaces the shared m_Res with whatever getPropertyFile returns, so m_Res is non-null from
	 * the first dialog on. Later getPropertyFile calls then return that same object whatever
	 * locale they pass.
	 */
	private void initBundle(Locale p_interfaceLoacle) {
		m_Res = getPropertyFile(p_interfaceLoacle);
		if (m_sUserName.length() == 0)
			m_sUserName = System.getProperty("user.name", "test");
	}

	/**
	 * Returns the cached m_Res when it is set. Otherwise it loads loader.properties from this
	 * class's package as the defaults and layers loader_<language>.properties over them, e.g.
	 * loader_de.properties for a German locale. Only that layered result is cached. Without a
	 * language file, each call reloads the defaults, or returns an empty Properties when none
	 * could be loaded.
	 */
	public static synchronized Properties getPropertyFile(Locale p_locale) {
		if (m_Res == null) {
			final InputStream inDefault = AProxyUserDialog.class.getResourceAsStream("loader" + ".properties");
			Properties defaultProperties = new Properties();
			if (inDefault != null) {
				try {
					defaultProperties.load(inDefault);
				} catch (IOException e) {
					System.err.println("Should not happen: build error?");
					e.printStackTrace();
					// A failed load drops the defaults, so lookups use only the language file, or
					// an empty table and the callers' fallback strings.
					defaultProperties = null;
				}
			}
			final InputStream is = AProxyUserDialog.class
					.getResourceAsStream("loader" + "_" + p_locale.getLanguage() + ".properties");
			if (is == null) {
				return defaultProperties != null ? defaultProperties : new Properties();
			} else {
				// Properties built with defaults consults them only for keys the language file
				// lacks; the default entries are not copied in.
				Properties properties = new Properties(defaultProperties);
				try {
					properties.load(is);
				} catch (IOException e) {
					e.printStackTrace();
				}
				m_Res = properties;
			}
		}
		return m_Res;
	}

	private void createDialog(boolean showWarningForConnectException, boolean showWarningForProxyCredentials,
			boolean allowRemovingProxySettings) {
		// createButtonPanel runs before the layout is assembled because m_ButtonPanel and
		// m_buttonOK must exist when they are placed and made the default button below.
		setTitle(m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG.DBT", "Proxy authentication")); //$NON-NLS-1$ //$NON-NLS-2$
		createButtonPanel();
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());

		// message panel
		JPanel panelMessage = new JPanel();
		panelMessage.setLayout(new BoxLayout(panelMessage, BoxLayout.Y_AXIS));
		panelMessage.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// not able to connect ....
		panelMessage
				.add(new JLabel(m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_NOT_ABLE_TO_CONNECT_WITH_THESE_SETTINGS_1.WRG", //$NON-NLS-1$
						"Unable to connect to the server using these proxy settings.")));//$NON-NLS-1$
		panelMessage
				.add(new JLabel(m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_NOT_ABLE_TO_CONNECT_WITH_THESE_SETTINGS_2.WRG", //$NON-NLS-1$
						"Please check.")));//$NON-NLS-1$
		panelMessage
				.add(new JLabel(m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_NOT_ABLE_TO_CONNECT_WITH_THESE_SETTINGS_3.WRG", //$NON-NLS-1$
						"More information can be found in a log file in your temp folder.")));//$NON-NLS-1$
		// Each optional warning block starts with a blank label, which acts as vertical spacing in
		// the Y-axis BoxLayout.
		if (showWarningForConnectException) {
			panelMessage.add(new JLabel(" "));//$NON-NLS-1$
			panelMessage
					.add(new JLabel(m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_NOT_ABLE_TO_CONNECT_WITH_THESE_SETTINGS_CONNECT_EXCEPTION_1.WRG", //$NON-NLS-1$
							"You should also check whether the firewall allowes you to connect and if the ports of the ARIS server did not change.")));//$NON-NLS-1$
			panelMessage
					.add(new JLabel(m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_NOT_ABLE_TO_CONNECT_WITH_THESE_SETTINGS_CONNECT_EXCEPTION_2.WRG", //$NON-NLS-1$
							"If in doubt, you should ask your system administrator.")));//$NON-NLS-1$
		}
		if (showWarningForProxyCredentials) {
			panelMessage.add(new JLabel(" "));//$NON-NLS-1$
			panelMessage
					.add(new JLabel(
							m_Res.getProperty(
									"ID_CLIENT_APROXYUSER_DIALOG_PROXY_NEEDS_USER_CREDENTIALS.WRG", //$NON-NLS-1$
									"The proxy specified needs user credentials.\nIf the proxy host and port is correct and you want to keep it, please enter user and password for the proxy."))); //$NON-NLS-1$
		}
		contentPanel.add(panelMessage, BorderLayout.NORTH);

		JPanel fieldsAndLabels = new JPanel();
		fieldsAndLabels.setLayout(new GridBagLayout());
		// Proxy name and port occupy grid rows 0 and 1 only when requested.
		if (m_includingProxyPortAndName) {
			addProxyName(fieldsAndLabels);
			addProxyPort(fieldsAndLabels);
		}
		// User and password always sit at rows 2 and 3 (nGridDiff and 1 + nGridDiff), and the
		// remove checkbox sits at row 4. GridBagLayout gives rows without components no height, so
		// the form closes up when the proxy rows are absent.
		int nGridDiff = 2;
		addUser(fieldsAndLabels, nGridDiff);
		addPasswort(fieldsAndLabels, nGridDiff);
		if (allowRemovingProxySettings)
			addRemoveProxySettings(fieldsAndLabels);
		contentPanel.add(fieldsAndLabels, BorderLayout.CENTER);

		contentPanel.add(m_ButtonPanel, BorderLayout.SOUTH);
		add(contentPanel);
		// Pressing Enter in any field triggers OK. getRootPane finds the dialog's root pane here
		// because contentPanel was added to the dialog on the line above.
		m_ButtonPanel.getRootPane().setDefaultButton(m_buttonOK);
		// pack sizes the dialog from the preferred sizes before resizing is disabled, so the fixed
		// size follows the fields and the message labels.
		pack();
		setResizable(false);
		setLocation(100, 100);
		setAlwaysOnTop(true);
		// Because the dialog is modal, a caller's setVisible(true) blocks until dispose, and only
		// then do the getters hold the final values.
		setModal(true);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				buttonCancelPressed();
			}
		});
	}

	private void addRemoveProxySettings(JPanel fieldsAndLabels) {
		m_removeProxySettings = new JCheckBox(
				m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_REMOVE_PROXY_SETTINGS.DBI", "Remove proxy settings"));
		// The checkbox takes only the label column of row 4, using the label weight and insets.
		fieldsAndLabels.add(m_removeProxySettings,
				new GridBagConstraints(0, 4, 1, 1, WEIGHTX_LABEL, 0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, INSETS_LABEL, 0, 0));

		// Ticking the box disables every input that exists, and unticking enables them again.
		// Their text is kept, and OK still copies it into the returned values.
		m_removeProxySettings.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				boolean enableProxySettings = !m_removeProxySettings.isSelected();
				m_UserField.setEnabled(enableProxySettings);
				m_PasswordField.setEnabled(enableProxySettings);
				// proxy and port fields only exist if they were requested
				if (m_PortField != null)
					m_PortField.setEnabled(enableProxySettings);
				if (m_ProxyField != null)
					m_ProxyField.setEnabled(enableProxySettings);
			}
		});
	}

	private void addProxyPort(JPanel fieldsAndLabels) {
		// proxy port
		JLabel labelPort = new JLabel(m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_PORT.DBI", "Port")); //$NON-NLS-1$ //$NON-NLS-2$
		fieldsAndLabels.add(labelPort, new GridBagConstraints(0, 1, 1, 1, WEIGHTX_LABEL, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, INSETS_LABEL, 0, 0));

		m_PortField = new JTextField();
		m_PortField.setPreferredSize(DIMENSION_TEXT_FIELD);
		// Fields span two columns with weightx 0.6 against 0.4 for labels, so extra width is split
		// 60/40 between field and label.
		fieldsAndLabels.add(m_PortField, new GridBagConstraints(1, 1, 2, 1, WEIGHTX_TEXTFIELD, 0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, INSETS_TEXTFIELD, 0, 0));
	}

	private void addProxyName(JPanel fieldsAndLabels) {
		// proxy name
		JLabel labelProxyName = new JLabel(m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_PROXY.DBI", "Proxy")); //$NON-NLS-1$ //$NON-NLS-2$
		fieldsAndLabels.add(labelProxyName, new GridBagConstraints(0, 0, 1, 1, WEIGHTX_LABEL, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, INSETS_LABEL, 0, 0));

		m_ProxyField = new JTextField();
		m_ProxyField.setPreferredSize(DIMENSION_TEXT_FIELD);
		fieldsAndLabels.add(m_ProxyField, new GridBagConstraints(1, 0, 2, 1, WEIGHTX_TEXTFIELD, 0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, INSETS_TEXTFIELD, 0, 0));
	}

	private void addPasswort(JPanel fieldsAndLabels, int nGridDiff) {
		// password
		JLabel labelPassword = new JLabel(
				m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_PASSWORD.DBI", "Password")); //$NON-NLS-1$ //$NON-NLS-2$
		// The password row sits directly below the user row, at 1 + nGridDiff.
		fieldsAndLabels.add(labelPassword,
				new GridBagConstraints(0, 1 + nGridDiff, 1, 1, WEIGHTX_LABEL, 0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, INSETS_LABEL, 0, 0));

		m_PasswordField = new JPasswordField();
		m_PasswordField.setPreferredSize(DIMENSION_TEXT_FIELD);
		fieldsAndLabels.add(m_PasswordField,
				new GridBagConstraints(1, 1 + nGridDiff, 2, 1, WEIGHTX_TEXTFIELD, 0, GridBagConstraints.EAST,
						GridBagConstraints.HORIZONTAL, INSETS_TEXTFIELD, 0, 0));
	}

	private void addUser(JPanel fieldsAndLabels, int nGridDiff) {
		// user name
		JLabel labelUser = new JLabel(m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_USER.DBI", "User")); //$NON-NLS-1$ //$NON-NLS-2$
		fieldsAndLabels.add(labelUser, new GridBagConstraints(0, nGridDiff, 1, 1, WEIGHTX_LABEL, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, INSETS_LABEL, 0, 0));

		m_UserField = new JTextField();
		m_UserField.setPreferredSize(DIMENSION_TEXT_FIELD);
		fieldsAndLabels.add(m_UserField, new GridBagConstraints(1, nGridDiff, 2, 1, WEIGHTX_TEXTFIELD, 0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, INSETS_TEXTFIELD, 0, 0));
	}

	public boolean isCanceled() {
		return m_isCanceled;
	}

	private void createButtonPanel() {
		m_ButtonPanel = new JPanel();
		m_ButtonPanel.setLayout(new GridBagLayout());
		m_buttonOK = new JButton(m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_OK.BTN", "OK")); //$NON-NLS-1$ //$NON-NLS-2$
		m_buttonOK.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				buttonOKPressed();
			}
		});
		// OK sits in column 0 and Cancel in column 1, both with zero weight, so the pair keeps its
		// preferred width and centres in the panel.
		m_ButtonPanel.add(m_buttonOK, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

		JButton buttonCancel = new JButton(
				m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_CANCEL.BTN", "Cancel")); //$NON-NLS-1$ //$NON-NLS-2$
		buttonCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				buttonCancelPressed();
			}
		});
		m_ButtonPanel.add(buttonCancel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.SOUTH,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
	}

	/**
	 * The controls are always copied first, even when validation then fails and the dialog stays
	 * open. Because || stops at the first true operand, valuesOK runs only when the proxy rows
	 * exist and the remove box is not ticked.
	 */
	private void buttonOKPressed() {
		setValuesFromControls();
		if (isRemoveProxySet() || !m_includingProxyPortAndName || valuesOK())
			dispose();
	}

	private void setValuesFromControls() {
		// User and port are trimmed, while password and proxy host are taken as typed, so a host
		// with surrounding spaces reaches valuesOK unchanged.
		if (m_UserField != null)
			m_sUserName = m_UserField.getText().trim();
		if (m_PasswordField != null)
			m_sPassword = String.valueOf(m_PasswordField.getPassword());
		if (m_PortField != null)
			m_sPort = m_PortField.getText().trim();
		if (m_ProxyField != null)
			m_sProxy = m_ProxyField.getText();
	}

	/**
	 * Checks in order for a non-empty host, then a port that Integer.valueOf parses, then that
	 * InetSocketAddress accepts the pair. Each failure shows its own warning and returns false,
	 * which keeps the dialog open. Example: port 80x fails the parse step, while port 70000 parses
	 * but makes InetSocketAddress throw because it lies outside 0 to 65535.
	 */
	private boolean valuesOK() {
		String sProxy = getProxy();
		String sPort = getPort();
		if (sProxy != null && !sProxy.isEmpty()) {
			boolean bPortOK = false;
			try {
				// An empty port never reaches the parse and leaves bPortOK false, so it gets the
				// same warning as an unparsable one.
				if (sPort != null && !sPort.isEmpty()) {
					Integer.valueOf(sPort);
					bPortOK = true;
				}
			} catch (Exception e) {
			}
			if (!bPortOK) {
				JOptionPane.showMessageDialog(this,
						m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_PORT_NOT_ENTERED.WRG", //$NON-NLS-1$
								"Please enter a valid port for the proxy server."),//$NON-NLS-1$
						m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG.DBT", "Proxy authentication"), //$NON-NLS-1$ //$NON-NLS-2$
						JOptionPane.WARNING_MESSAGE);
				return false;
			} else {
				try {
					// An unknown host name does not throw here because the constructor marks the
					// address unresolved, so this step mainly rejects out-of-range ports.
					new InetSocketAddress(sProxy, Integer.valueOf(sPort));
				} catch (Exception e) {
					JOptionPane.showMessageDialog(this,
							m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_NO_VALID_PROXY_DATA_ENTERED.WRG", //$NON-NLS-1$
									"Entered data is not valid for a proxy adress."),//$NON-NLS-1$
							m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG.DBT", "Proxy authentication"), //$NON-NLS-1$ //$NON-NLS-2$
							JOptionPane.WARNING_MESSAGE);
					return false;
				}
				return true;
			}
		} else {
			JOptionPane.showMessageDialog(this,
					m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_PROXY_NOT_ENTERED.WRG", //$NON-NLS-1$
							"Please enter a valid proxy server."),//$NON-NLS-1$
					m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG.DBT", "Proxy authentication"), //$NON-NLS-1$ //$NON-NLS-2$
					JOptionPane.WARNING_MESSAGE);
			return false;
		}
	}

	/**
	 * Clears all four returned values, so a caller that ignores isCanceled receives empty strings.
	 */
	private void buttonCancelPressed() {
		m_sUserName = ""; //$NON-NLS-1$
		m_sPassword = ""; //$NON-NLS-1$
		m_sPort = ""; //$NON-NLS-1$
		m_sProxy = ""; //$NON-NLS-1$
		m_isCanceled = true;
		dispose();
	}
	
	/**
	 * Reads the checkbox directly, so after Cancel it still reports its last state. It is false
	 * when the checkbox was never built.
	 */
	public boolean isRemoveProxySet() {
		return m_removeProxySettings != null && m_removeProxySettings.isSelected();
	}
}
