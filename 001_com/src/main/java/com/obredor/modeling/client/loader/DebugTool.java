package com.obredor.modeling.client.loader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

class DebugTool {
    private long      m_start_time;
    private long      m_last_call_time;
    private int       m_count       = 0;
    private boolean   m_debug       = false;
    private OutputStreamWriter m_logOut;

    /**
     * Create DebugTool and initialize logging.
     * If the given object is a non-empty path, the directory is created if needed
     * and the tool appends to the logfile arislog.txt in it, creating the file
     * if it doesn't exist. Otherwise nothing is logged.
     * @param p_logDir the log directory
     */
    public DebugTool(Object p_logDir) {
        // init logdirectory
        if (p_logDir instanceof String && ((String)p_logDir).length() > 0)
        {
            try
            {
                File logpath = new File((String) p_logDir);
                logpath.mkdirs();
                // use default logfile name
                File logfile = new File(logpath.getPath(),"arislog.txt"); //$NON-NLS-1$
                if (!logfile.exists()) {
                    logfile.createNewFile();
                    System.out.println("create logfile in: "+p_logDir); //$NON-NLS-1$
                }
                if (logfile.exists() && logfile.canWrite()){
                    OutputStream os = new FileOutputStream(logfile, true);
                    m_logOut = new OutputStreamWriter(os);
                    logLn("\n### ARIS @"+new Date().toString()+". ###"); //$NON-NLS-1$ //$NON-NLS-2$
                    m_debug = true;
                }
            }
            catch (IOException e)
            {
                System.err.println("can't write logfile to: "+p_logDir); //$NON-NLS-1$
                e.printStackTrace();
                m_logOut = null;
                m_debug = false;
            }
        }
    }

    /**
     * log to output
     * @param p_str
     */
    public void log(String p_str)
        {        
        if (m_logOut != null)
        {
            try
            {
                m_logOut.write(p_str);
                m_logOut.flush();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * log to output
     * @param p_str
     */
    public void logLn(String p_str)
    {
        log(p_str + "\n"); //$NON-NLS-1$
    }

    /**
     * Write the elapsed time to the standard output and the logfile.
     * The first call sets the start time (0).
     */
    public void printTime()
        {
        if (m_debug)
        {
            if (m_count == 0) {
                m_start_time = new Date().getTime();
            }
            // 0 is getStackTrace, 1 is printTime, 2 its caller
            StackTraceElement ste = Thread.currentThread().getStackTrace()[2];
            String method = ste.getMethodName();
            int line = ste.getLineNumber();

            long time = new Date().getTime();
            String str;
            if (m_count != 0)
            {
                str = "Call "+m_count+": \t"+(time-m_start_time)+" ms" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                "\t@"+method+":"+line+" \tDiff: "+(time-m_last_call_time)+" ms "; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            else
            {
                str = "Call "+m_count+": \t"+(time-m_start_time)+" ms"+ //$NON-NLS-1$ //$NON-NLS-2$
               "\t@"+method+":"+line+" \tStart "; //$NON-NLS-1$ //$NON-NLS-2$
            }
            System.out.println(str);
            m_last_call_time = time;
            m_count++;
            logLn(str);
        }
    }

    /**
     * Write the elapsed time to the standard output and the logfile.
     * The first call sets the start time (0).
     * @param p_info this message is shown in debug output
     */
    public void printTime(String p_info)
        {
        if (m_debug)
        {
            if (m_count == 0) {
                m_start_time = new Date().getTime();
            }
            // 0 is getStackTrace, 1 is printTime, 2 its caller
            StackTraceElement ste = Thread.currentThread().getStackTrace()[2];
            String method = ste.getMethodName();
            int line = ste.getLineNumber();

            long time = new Date().getTime();
            String str;
            if (m_count != 0)
            {
                str = "Call "+m_count+": \t"+(time-m_start_time)+" ms" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                "\t@"+method+":"+line+" \tDiff: "+(time-m_last_call_time)+" ms "; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            else
            {
                str = "Call "+m_count+": \t"+(time-m_start_time)+" ms"+ //$NON-NLS-1$ //$NON-NLS-2$
               "\t@"+method+":"+line+" \tStart "; //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (p_info != null && p_info.length() > 0) {
                str += " Info: " + p_info; //$NON-NLS-1$
            }
            System.out.println(str);
            m_last_call_time = time;
            m_count++;
            logLn(str);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (m_logOut != null){
            m_logOut.close();
        }
    }
 }
