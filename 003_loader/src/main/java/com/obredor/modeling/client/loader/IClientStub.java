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
  String getLocalDir();

  /**
   * @return the directory for the user's configuration files
   */
  String getUserProfileDir();

  /**
   * @return the name of the client's directory in the user home
   */
  String getArisDir();

  /**
   * @return the remote directory the client is downloaded from
   */
  URL getRemoteDir();

  /**
   * @return the codebase of the loader
   */
  URL getCodeBase();

  /**
   * @param p_paramName the name of the parameter
   * @return the value of the loader parameter, or null
   */
  String getParameter(String p_paramName);

  /**
   * Shows the document in the browser.
   * @param p_url the document
   * @return true if the document is shown
   */
  boolean showDocument(URL p_url);
}
