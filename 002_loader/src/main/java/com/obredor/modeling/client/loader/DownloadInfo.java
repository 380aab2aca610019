package com.obredor.modeling.client.loader;

/**
 * Describes one file of the download server. The file name is relative to the remote dir (or to
 * the remote URL, if one is set) and is also the name of the file in the local dir.
 */
public class DownloadInfo
{
    /**
     * The server file, e.g. "/lib/y-aris-client-loader.jar".
     */
    private final String m_filename;

    /**
     * An optional file may be missing on the server.
     */
    private final boolean m_optional;

    /**
     * A compressed file is kept in memory instead of being written to the local dir.
     */
    private boolean m_compressed = false;

    /**
     * The content of a compressed file after the download.
     */
    private byte[] m_bytes;

    /**
     * Base URL of the file; null means the remote dir of the file cache.
     */
    private String m_remoteURL;

    /**
     * Creates a new instance of <code>DownloadInfo</code>.
     * 
     * @param p_filename
     *            the file relative to the remote dir.
     * @param p_optional
     *            true if the file may be missing on the server.
     */
    public DownloadInfo(String p_filename, boolean p_optional)
    {
        this.m_filename = p_filename;
        this.m_optional = p_optional;
    }

    public String getFilename()
    {
        return this.m_filename;
    }

    /**
     * @return the name of the downloaded file in the local dir
     */
    public String getlocalFileName()
    {
        return this.m_filename;
    }

    public boolean isOptional()
    {
        return this.m_optional;
    }

    public boolean isCompressed()
    {
        return this.m_compressed;
    }

    public void setCompressed(boolean p_compressed)
    {
        this.m_compressed = p_compressed;
    }

    public byte[] getBytes()
    {
        return this.m_bytes;
    }

    public void setBytes(byte[] p_bytes)
    {
        this.m_bytes = p_bytes;
    }

    public String getRemoteURL()
    {
        return this.m_remoteURL;
    }

    /**
     * @param p_remoteURL
     *            base URL of the file, or null to use the remote dir of the file cache.
     */
    public void setRemoteURL(String p_remoteURL)
    {
        this.m_remoteURL = p_remoteURL;
    }
}
