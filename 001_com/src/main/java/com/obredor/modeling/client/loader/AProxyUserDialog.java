/*
 * A modal Swing dialog that explains a failed server connection and asks for proxy host, port,
 * user and password. The constructor loads the shared localized strings first, then builds the
 * message, field and button panels, and then fills in the starting values. OK copies the field
 * texts into the string fields. It checks host and port only when those rows are shown and proxy
 * removal is not ticked. Cancel and closing the window both clear every value and set the canceled
 * flag, so callers read the getters once the dialog is disposed.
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
 * Open a dialog window to retrieve proxy settings from the user.
 */
public class AProxyUserDialog extends JDialog
{

    /**
     * Layout constants shared by every label and text-field row; the 0.4 and 0.6 weights split
     * extra width between the label column and the field column.
     */
    private static final Insets INSETS_LABEL = new Insets(5, 5, 5, 20);
    private static final Insets INSETS_TEXTFIELD = new Insets(5, 5, 5, 5);
    private static final double WEIGHTX_LABEL = 0.4;
    private static final double WEIGHTX_TEXTFIELD = 0.6;
    private static final Dimension DIMENSION_TEXT_FIELD = new Dimension(220, 24);

    /**
     * When false, the proxy and port rows are never built, so m_ProxyField and m_PortField stay
     * null; that is why so many methods check them for null.
     */
    private final boolean m_includingProxyPortAndName;

    private JButton m_buttonOK;
    private JPanel m_ButtonPanel;
    private JTextField m_UserField;
    private JPasswordField m_PasswordField;
    private JTextField m_PortField;
    private JTextField m_ProxyField;
    private JCheckBox m_removeProxySettings;

    /**
     * The four result strings start empty, are overwritten by OK from the controls, and are reset
     * to empty by Cancel.
     */
    private String m_sUserName = "";
    private String m_sPassword = "";
    private String m_sProxy = "";
    private String m_sPort = "";
    /**
     * Static and filled once per class loader, so every dialog uses the bundle for whichever
     * locale was loaded first.
     */
    private static Properties m_Res;
    private boolean m_isCanceled = false;

    /**
     * Get the user name.
     *
     * @return m_sUserName
     */
    public String getUserName()
    {
        return m_sUserName;
    }

    /**
     * Get the password.
     *
     * @return m_sPassword
     */
    public String getPassword()
    {
        return m_sPassword;
    }

    /**
     * Get the proxy name.
     * @return m_sProxy
     */
    public String getProxy()
    {
        // Null becomes "" and whitespace is trimmed here rather than when stored, because
        // setValuesFromControls keeps the proxy text untrimmed; valuesOK relies on this to reject
        // a host made only of blanks.
        return m_sProxy==null?"":m_sProxy.trim();
    }

    /**
     * Get the proxy port.
     * @return m_sPort
     */
    public String getPort()
    {
        return m_sPort;
    }

    /**
     *
     * @param p_interfaceLocale
     *            The interface locale.
     * @param includingProxyPortAndName True, when proxy host and port has to be entered, otherwise false
     * @param sHost The proxy host (through which the applet is connected to the server, or the empty string)
     * @param nPort The proxy port
     * @param sUser The user for the proxy credentials
     * @param sPassword The password for the proxy credentials
     * @param showWarningForConnectException
     * @param showWarningForProxyCredentials
     * @param allowRemovingProxySettings
     */
    AProxyUserDialog(Locale p_interfaceLocale, boolean includingProxyPortAndName, String sHost, int nPort, String sUser, String sPassword,
            boolean showWarningForConnectException, boolean showWarningForProxyCredentials, boolean allowRemovingProxySettings,
            String logFileName)
	{
        // Must be assigned before createDialog, which reads it to decide whether the proxy and
        // port rows exist.
        m_includingProxyPortAndName = includingProxyPortAndName;
        // Has to run before createDialog, because every label and button text is read from m_Res.
        initBundle(p_interfaceLocale);
        createDialog(showWarningForConnectException, showWarningForProxyCredentials, allowRemovingProxySettings, logFileName);
        // Runs last because the text fields only exist once createDialog has built them.
        setValues(sHost, nPort, sUser, sPassword);
    }

    private void setValues(String sHost, int nPort, String sUser, String sPassword)
    {
        if (m_ProxyField != null)
        	m_ProxyField.setText(sHost != null ? sHost : "");
        // A negative port leaves the field blank; for example -1 shows nothing, while 0 would show
        // "0".
        if (m_PortField != null && nPort > -1)
			m_PortField.setText(Integer.toString(nPort));
        // The user and password fields are always created, so unlike the proxy fields they need no
        // null check.
        m_UserField.setText(sUser != null ? sUser : "");
        m_PasswordField.setText(sPassword != null ? sPassword : "");
    }

    private void initBundle(Locale p_interfaceLoacle)
    {
    	getPropertyFile(p_interfaceLoacle);
		// The field starts as "", so this always applies on construction; the OS user name, or
		// "test" when the property is absent, is returned until OK overwrites it from the user
		// field.
		if (m_sUserName.length() == 0)
			m_sUserName = System.getProperty("user.name", "test");
    }

    /**
     * Loads the bundle lazily and caches it; later calls ignore p_locale. The method is
     * synchronized so two first callers cannot both load and assign m_Res.
     */
    static synchronized Properties getPropertyFile(Locale p_locale)
    {
        if (m_Res == null)
        {
			// loader.properties is resolved relative to this class's package and serves as the
			// fallback table.
			InputStream inDefault = AProxyUserDialog.class.getResourceAsStream("loader.properties");
			Properties defaultProperties = new Properties();
			if (inDefault != null)
			{
				try
				{
					defaultProperties.load(inDefault);
				}
				catch (IOException e)
				{
					System.err.println("Should not happen: build error?");
					e.printStackTrace();
					// After a read failure the defaults are dropped, so a language file below is
					// then built with no fallback table.
					defaultProperties = null;
				}
			}
			// Only the language is used, so a locale with language "de" looks up
			// "loader_de.properties" and any country part is ignored.
			InputStream is = AProxyUserDialog.class.getResourceAsStream("loader_" + p_locale.getLanguage() + ".properties");
			if (is == null)
			{
				// Without a language file the defaults, or an empty table, are used; getProperty
				// calls then fall back to the English literals given in code.
				m_Res = defaultProperties != null ? defaultProperties : new Properties();
				return m_Res;
			}
    		// Keys missing from the language file fall through to the default table.
    		Properties properties = new Properties(defaultProperties);
    		try
    		{
    			properties.load(is);
    		}
    		catch (IOException e)
    		{
    			// A partial load is still cached below, so keys read before the error stay
    			// available.
    			e.printStackTrace();
    		}
    		m_Res = properties;
        }

        return m_Res;
    }

    private void createDialog(boolean showWarningForConnectException, boolean showWarningForProxyCredentials,
    		boolean allowRemovingProxySettings, String logFileName)
	{
    	setTitle(m_Res.getProperty("ID_CLIENT_SERVER_NOT_REACHABLE.DBT", "The server is not available"));

        createButtonPanel();

        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());

        JPanel panelMessage = new JPanel();
        panelMessage.setLayout(new BoxLayout(panelMessage, BoxLayout.Y_AXIS));
        panelMessage.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        panelMessage.add(new JLabel(m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_NOT_ABLE_TO_CONNECT_WITH_THESE_SETTINGS_1.WRG", "Unable to connect to the server using these proxy settings.")));
        panelMessage.add(new JLabel(m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_NOT_ABLE_TO_CONNECT_WITH_THESE_SETTINGS_2.WRG", "Please check.")));
		String messageWithLogFile = m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_NOT_ABLE_TO_CONNECT_WITH_THESE_SETTINGS_3.WRG",
				"More information can be found in a log file in your temp folder.");
		messageWithLogFile = AArisAppletUpdate.format(messageWithLogFile, logFileName);
        panelMessage.add(new JLabel(messageWithLogFile));

        if (showWarningForConnectException)
        {
            panelMessage.add(new JLabel(" "));
            panelMessage.add(new JLabel(m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_NOT_ABLE_TO_CONNECT_WITH_THESE_SETTINGS_CONNECT_EXCEPTION_1.WRG", "You should also check whether the firewall allowes you to connect and if the ports of the ARIS server did not change.")));
            panelMessage.add(new JLabel(m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_NOT_ABLE_TO_CONNECT_WITH_THESE_SETTINGS_CONNECT_EXCEPTION_2.WRG", "If in doubt, you should ask your system administrator.")));
        }
        if(showWarningForProxyCredentials)
        {
            panelMessage.add(new JLabel(" "));
            panelMessage.add(new JLabel(m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_PROXY_NEEDS_USER_CREDENTIALS.WRG", "The proxy specified needs user credentials.\nIf the proxy host and port is correct and you want to keep it, please enter user and password for the proxy.")));
        }

        contentPanel.add(panelMessage, BorderLayout.NORTH);

        JPanel fieldsAndLabels = new JPanel();
        fieldsAndLabels.setLayout(new GridBagLayout());

        // The proxy host goes in grid row 0 and the port in row 1.
        if (m_includingProxyPortAndName)
        {
            addProxyName(fieldsAndLabels);
			addProxyPort(fieldsAndLabels);
		}
		// User and password always sit at rows 2 and 3, whether or not rows 0 and 1 are filled.
		int nGridDiff = 2;

        addUser(fieldsAndLabels, nGridDiff);
        addPasswort(fieldsAndLabels, nGridDiff);
        // The checkbox uses row 5 and its optional explanation row 6, below the password row.
        if (allowRemovingProxySettings)
        	addRemoveProxySettings(fieldsAndLabels);

        contentPanel.add(fieldsAndLabels, BorderLayout.CENTER);
        contentPanel.add(m_ButtonPanel, BorderLayout.SOUTH);

        add(contentPanel);

        // Makes Enter trigger OK; the root pane is reachable because the content panel was already
        // added to the dialog above.
        m_ButtonPanel.getRootPane().setDefaultButton(m_buttonOK);

        // Packed after every component is added so the fixed, non-resizable size fits all rows.
        pack();
        setResizable(false);
        setLocation(100,100);
        setAlwaysOnTop(true);
        setModal(true);
        // Sends the window close button through the Cancel path, so closing also clears the values
        // and sets the canceled flag.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                buttonCancelPressed();
            }
        });
    }

    private void addRemoveProxySettings(JPanel fieldsAndLabels)
    {
		m_removeProxySettings = new JCheckBox(m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_REMOVE_PROXY_SETTINGS.DBI", "Remove proxy settings"));
		// A vertical weight of 20.0 gives this row most of any extra height, and the 20-pixel
		// internal padding enlarges the checkbox cell.
		fieldsAndLabels.add(m_removeProxySettings, new GridBagConstraints(0, 5, 3, 1, WEIGHTX_LABEL, 20.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(20, 5, 0, 10), 20, 20));
		m_removeProxySettings.addChangeListener(
				new ChangeListener()
				{

					@Override
					public void stateChanged(ChangeEvent e)
					{
						// Ticking the box disables every credential field that exists; the fields
						// are still read on OK, but buttonOKPressed skips validation when removal
						// is set.
						boolean enableProxySettings = !m_removeProxySettings.isSelected();
						m_UserField.setEnabled(enableProxySettings);
						m_PasswordField.setEnabled(enableProxySettings);
						if (m_PortField != null)
							m_PortField.setEnabled(enableProxySettings);
						if (m_ProxyField != null)
							m_ProxyField.setEnabled(enableProxySettings);
					}
				} );

		// The explanation label is added only when AArisAppletUpdate.isWindows() returns true.
		if (AArisAppletUpdate.isWindows())
		{
			JLabel labelExplanationForRemovingProxy = new JLabel(
					m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_REMOVE_PROXY_SETTINGS.EXPLANATION.DBI",
							"Select this to connect without a proxy."));
			fieldsAndLabels.add(labelExplanationForRemovingProxy,
					new GridBagConstraints(0, 6, 3, 1, WEIGHTX_LABEL, 0.0,
							GridBagConstraints.WEST,
							GridBagConstraints.HORIZONTAL, new Insets(0, 5, 20, 10),
							0, 0));
		}
	}

	private void addProxyPort(JPanel fieldsAndLabels)
	{
		JLabel labelPort = new JLabel(m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_PORT.DBI", "Port"));
        fieldsAndLabels.add(labelPort, new GridBagConstraints(0, 1, 1, 1, WEIGHTX_LABEL, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, INSETS_LABEL, 0, 0));

        m_PortField = new JTextField();
		m_PortField.setPreferredSize(DIMENSION_TEXT_FIELD);
		fieldsAndLabels.add(	m_PortField, new GridBagConstraints(1, 1, 2, 1, WEIGHTX_TEXTFIELD, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				INSETS_TEXTFIELD, 0, 0));
	}

	private void addProxyName(JPanel fieldsAndLabels)
	{
		JLabel labelProxyName = new JLabel(m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_PROXY.DBI", "Proxy"));
        fieldsAndLabels.add(labelProxyName, new GridBagConstraints(0, 0, 1, 1, WEIGHTX_LABEL, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, INSETS_LABEL, 0, 0));

        m_ProxyField = new JTextField();
		m_ProxyField.setPreferredSize(DIMENSION_TEXT_FIELD);
		fieldsAndLabels.add(m_ProxyField, new GridBagConstraints(1, 0, 2, 1, WEIGHTX_TEXTFIELD, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				INSETS_TEXTFIELD, 0, 0));
	}

	private void addPasswort(JPanel fieldsAndLabels, int nGridDiff)
	{
		JLabel labelPassword = new JLabel(m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_PASSWORD.DBI", "Password"));
        // With nGridDiff 2 the password row is 1 + 2 = 3, just under the user row.
        fieldsAndLabels.add(labelPassword, new GridBagConstraints(0, 1 + nGridDiff, 1, 1, WEIGHTX_LABEL, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, INSETS_LABEL, 0, 0));

        m_PasswordField = new JPasswordField();
		m_PasswordField.setPreferredSize(DIMENSION_TEXT_FIELD);
		fieldsAndLabels.add(m_PasswordField, new GridBagConstraints(1, 1 + nGridDiff, 2, 1, WEIGHTX_TEXTFIELD, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				INSETS_TEXTFIELD, 0, 0));
	}

	private void addUser(JPanel fieldsAndLabels, int nGridDiff) {
        JLabel labelUser = new JLabel(m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_USER.DBI", "User"));
        // With nGridDiff 2 the user row is grid row 2, right after the optional proxy and port
        // rows.
        fieldsAndLabels.add(labelUser, new GridBagConstraints(0,nGridDiff, 1, 1,
                WEIGHTX_LABEL, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, INSETS_LABEL, 0, 0));

		m_UserField = new JTextField();
        m_UserField.setPreferredSize(DIMENSION_TEXT_FIELD);
        fieldsAndLabels.add(m_UserField, new GridBagConstraints(1,nGridDiff, 2, 1,
        WEIGHTX_TEXTFIELD, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, INSETS_TEXTFIELD, 0, 0));
    }


    /**
     * Check whether the dialog was canceled.
     *
     * @return  TRUE if the dialog was canceled.
     */
    public boolean isCanceled()
    {
        return m_isCanceled;
    }


    private void createButtonPanel()
    {
        m_ButtonPanel = new JPanel();
        m_ButtonPanel.setLayout(new GridBagLayout());

        m_buttonOK = new JButton(m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_OK.BTN", "OK"));
        m_buttonOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                buttonOKPressed();
            }
        });
        m_ButtonPanel.add(m_buttonOK, new GridBagConstraints(0, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        JButton buttonCancel = new JButton(m_Res.getProperty(
                "ID_CLIENT_APROXYUSER_DIALOG_CANCEL.BTN", "Cancel"));
        buttonCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                buttonCancelPressed();
            }
        });
        m_ButtonPanel.add(buttonCancel, new GridBagConstraints(1, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0));
    }

    // OK Button pressed.
    private void buttonOKPressed()
    {
    	setValuesFromControls();
    	// Short-circuits: when removal is ticked or no host and port rows exist, the dialog closes
    	// without checks. Otherwise valuesOK shows a warning and the dialog stays open on false.
    	// m_isCanceled stays false on this path.
    	if (isRemoveProxySet() || !m_includingProxyPortAndName || valuesOK())
    		dispose();
    }

	private void setValuesFromControls()
	{
		// The null checks guard fields that are not built when proxy and port entry is off.
		if (m_UserField != null)
			m_sUserName = m_UserField.getText().trim();
    	if (m_PasswordField != null)
			m_sPassword = String.valueOf(m_PasswordField.getPassword());
		if(m_PortField != null)
			m_sPort = m_PortField.getText().trim();
		if (m_ProxyField != null)
			m_sProxy = m_ProxyField.getText();
	}

    private boolean valuesOK()
    {
		// The value is read through getProxy so it is already trimmed and never null.
		String proxy = getProxy();
		String port = getPort();

		if (proxy != null && proxy.isEmpty() == false)
		{
			boolean bPortOK = false;
			try
			{
				if (port != null && port.isEmpty() == false)
				{
					// This only checks the number format: "abc" or "" fails here, while an
					// out-of-range value such as "70000" passes on to the next check.
					Integer.valueOf(port);
					bPortOK = true;
				}
			}
			catch (Exception ex)
			{
				// skip
			}

			if (!bPortOK)
			{
				// message to user:
				JOptionPane.showMessageDialog(this,
					m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_PORT_NOT_ENTERED.WRG", "Please enter a valid port for the proxy server."),
					m_Res.getProperty( "ID_CLIENT_APROXYUSER_DIALOG.DBT", "Proxy authentication"),
					JOptionPane.WARNING_MESSAGE);
				// stop
				return false;
			}
			try
			{
				// The InetSocketAddress constructor rejects ports outside 0 to 65535, so "70000"
				// lands in the catch block and shows the invalid-data warning.
				new InetSocketAddress(proxy, Integer.valueOf(port).intValue());
				return true;
			}
			catch (Exception ex)
			{
				// message to user:
				JOptionPane.showMessageDialog(this,
					m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_NO_VALID_PROXY_DATA_ENTERED.WRG", "Entered data is not valid for a proxy adress."),
					m_Res.getProperty( "ID_CLIENT_APROXYUSER_DIALOG.DBT", "Proxy authentication"),
					JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}
		else
		{
			// message to user:
			JOptionPane.showMessageDialog(this,
					m_Res.getProperty("ID_CLIENT_APROXYUSER_DIALOG_PROXY_NOT_ENTERED.WRG", "Please enter a valid proxy server."),
					m_Res.getProperty( "ID_CLIENT_APROXYUSER_DIALOG.DBT", "Proxy authentication"),
					JOptionPane.WARNING_MESSAGE);
			return false;
		}
    }

    // Cancel Button pressed
	private void buttonCancelPressed()
	{
		// Cleared so a caller reading the getters after a cancel gets empty strings instead of
		// whatever was typed.
		m_sUserName = "";
		m_sPassword = "";
		m_sPort = "";
		m_sProxy = "";

        m_isCanceled = true;
        dispose();
    }

	boolean isRemoveProxySet()
	{
		// The checkbox is null when removal was not allowed, which counts as not selected.
		return m_removeProxySettings != null && m_removeProxySettings.isSelected();
	}

}
