package com.obredor.modeling.client.loader;

/**
 * The client container that the loader creates in this JVM and drives through the applet life
 * cycle.
 */
public interface IApplication
{
    /**
     * Creates the directories the client needs.
     */
    public void initDirs();

    /**
     * Turns on the check that the GUI is only used from the event dispatch thread.
     */
    public void enableThreadChecker();

    /**
     * Performs the expensive initialization; called on the event dispatch thread.
     */
    public void init();

    /**
     * Starts whatever has to be started after initialization.
     */
    public void start();

    /**
     * Shows the client window.
     */
    public void showGUI();

    public void stop();

    public void destroy();
}
