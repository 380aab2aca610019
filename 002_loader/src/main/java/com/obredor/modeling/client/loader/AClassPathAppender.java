package com.obredor.modeling.client.loader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import javax.swing.SwingUtilities;

/**
 * Adds jars to the class path of the running loader. The application class loader cannot take
 * new jars, so the jars go into one class loader whose parent is the class loader of the loader.
 * It becomes the context class loader of the calling thread and of the event dispatch thread, the
 * threads on which the client container is created.
 */
final class AClassPathAppender
{
    /**
     * Holds every appended jar; created with the first one.
     */
    private static AppendableClassLoader g_classLoader;

    private AClassPathAppender()
    {
    }

    /**
     * Adds a jar to the class path.
     * 
     * @param p_jarPath
     *            the absolute path of the jar.
     */
    static synchronized void addURL(String p_jarPath)
    {
        try
        {
            if (g_classLoader == null)
            {
                g_classLoader = new AppendableClassLoader(AClassPathAppender.class.getClassLoader());
            }
            g_classLoader.addURL(new File(p_jarPath).toURI().toURL());
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            return;
        }

        final ClassLoader loader = g_classLoader;
        Thread.currentThread().setContextClassLoader(loader);
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    Thread.currentThread().setContextClassLoader(loader);
                }
            });
        }
    }

    /**
     * Makes {@link URLClassLoader#addURL(URL)} callable.
     */
    private static class AppendableClassLoader extends URLClassLoader
    {
        AppendableClassLoader(ClassLoader p_parent)
        {
            super(new URL[0], p_parent);
        }

        @Override
        protected void addURL(URL p_url)
        {
            super.addURL(p_url);
        }
    }
}
