package com.obredor.modeling.client.loader;

import java.net.URL;

/**
 * What the client container and the updates ask the loader: its directories, the server and the
 * parameters.
 */
public interface IClientStub
{
    /**
     * @return the local directory where the client is installed
     */
    public String getLocalDir();

    /**
     * @return the remote directory the client is downloaded from
     */
    public URL getRemoteDir();

    /**
     * @return the codebase of the loader
     */
    public URL getCodeBase();

    /**
     * @param p_paramName
     *            the name of the parameter
     * @return the value of the loader parameter, or null
     */
    public String getParameter(String p_paramName);

    /**
     * @return the name of the main class of the client container
     */
    public String getMainClassName();

    /**
     * @return the directory for the user's configuration files
     */
    public String getUserProfileDir();

    /**
     * Shows the document in the browser.
     * 
     * @param p_url
     *            the document
     * @return true if the document is shown
     */
    public boolean showDocument(URL p_url);
}
