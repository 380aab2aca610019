package com.obredor.modeling.client.container.common;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import com.obredor.modeling.client.loader.IApplication;
import com.obredor.modeling.client.loader.IClientStub;

/**
 * Stand-in for the client container, which is not part of this project. It shows in a small
 * window and prints to stdout what it got from the loader, and prints each life-cycle call. With
 * the environment variable STANDIN_CONTAINER_LOG set, the lines also go to that file. Closing the
 * window ends the program.
 */
public class AARISClientContainer implements IApplication
{
    /** parameters the loader passes on to the client */
    private static final String[] PARAMETERS = { "configuration", "language", "tenant", "appletmode", "appserver",
        "usessl", "forcessl", "codebase" };

    private final IClientStub m_stub;
    private final JTextArea m_text = new JTextArea(12, 60);

    public AARISClientContainer(IClientStub stub)
    {
        m_stub = stub;
    }

    @Override
    public void initDirs()
    {
        report("getLocalDir=" + m_stub.getLocalDir());
        report("getRemoteDir=" + m_stub.getRemoteDir());
        report("getUserProfileDir=" + m_stub.getUserProfileDir());
        for (String name : PARAMETERS)
        {
            if (m_stub.getParameter(name) != null)
            {
                report("parameter " + name + "=" + m_stub.getParameter(name));
            }
        }
    }

    @Override
    public void enableThreadChecker()
    {
        report("enableThreadChecker");
    }

    @Override
    public void init()
    {
        report("init");
    }

    @Override
    public void start()
    {
        report("start");
    }

    @Override
    public void showGUI()
    {
        JFrame frame = new JFrame("Client container stand-in");
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.add(new JScrollPane(m_text));
        frame.pack();
        frame.setVisible(true);
        report("showGUI");
    }

    @Override
    public void stop()
    {
        report("stop");
    }

    @Override
    public void destroy()
    {
        report("destroy");
    }

    private void report(String line)
    {
        String text = "container: " + line;
        System.out.println(text);
        m_text.append(text + "\n");
        String log = System.getenv("STANDIN_CONTAINER_LOG");
        if (log != null)
        {
            try (PrintWriter out = new PrintWriter(new FileWriter(log, true)))
            {
                out.println(text);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
