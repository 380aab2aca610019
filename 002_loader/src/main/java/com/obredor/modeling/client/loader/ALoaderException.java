package com.obredor.modeling.client.loader;

/**
 * An error while the client is downloaded or extracted.
 */
public class ALoaderException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * True if the message is a complete text for the user, shown without the general error
     * texts around it.
     */
    private final boolean m_isMessageForUser;

    public ALoaderException(String p_message)
    {
        this(p_message, false);
    }

    public ALoaderException(String p_message, Throwable p_cause)
    {
        super(p_message, p_cause);
        this.m_isMessageForUser = false;
    }

    /**
     * @param p_message
     *            the message.
     * @param p_isMessageForUser
     *            true if the message is a complete text for the user.
     */
    public ALoaderException(String p_message, boolean p_isMessageForUser)
    {
        super(p_message);
        this.m_isMessageForUser = p_isMessageForUser;
    }

    /**
     * @return true if the message is a complete text for the user.
     */
    public boolean isMessageForUser()
    {
        return this.m_isMessageForUser;
    }
}
