package com.obredor.modeling.client.loader;

import java.awt.Component;

/**
 * Where the trust manager logs and asks the user.
 */
interface ILogToOutput {

	void logMessage(String p_message);

	void logMessage(String p_message, Throwable p_throwable);

	/**
	 * @param p_key the key in loader.properties
	 * @return the text, or the key itself if there is none
	 */
	String getStringFromLoaderProperties(String p_key);

	/**
	 * @return the parent of the messages, may be null
	 */
	Component getDialog();

	String getTitleForMessageBox();
}
