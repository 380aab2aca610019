package com.obredor.modeling.client.loader;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers the proxy's request for credentials with the user and password entered for the proxy.
 */
public class ProxyAuthenticator extends Authenticator
{
    private final String m_user;
    private final String m_password;

    public ProxyAuthenticator(String p_user, String p_password)
    {
        this.m_user = p_user;
        this.m_password = p_password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication()
    {
        // only the proxy gets the credentials, never the server
        if (getRequestorType() != RequestorType.PROXY)
        {
            return null;
        }
        return new PasswordAuthentication(this.m_user, this.m_password.toCharArray());
    }
}
