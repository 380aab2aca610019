package com.obredor.modeling.client.loader;

import java.net.URL;

/**
 * The update of the client started in this JVM: it fetches configuration files into the user
 * profile dir, and updates the loader jar of the launcher application.
 */
public class AArisUpdate extends AAbstactUpdate
{
    private static final String CONFIG_DIR = "config/";

    /**
     * True if the last update fetched another loader jar.
     */
    private boolean m_loaderUpdated = false;

    /**
     * Creates a new instance of <code>AArisUpdate</code>.
     * 
     * @param p_platform
     *            the platform we are running on.
     * @param p_stub
     *            the stub.
     */
    public AArisUpdate(String p_platform, IClientStub p_stub)
    {
        super(p_platform, p_stub);
    }

    /**
     * Without a remote dir, the file cache takes it from localcache.dat.
     */
    @Override
    protected ALocalFileCache createFileCache()
    {
        return new ALocalFileCache(this.getLocalDir(), this.getRemoteDir());
    }

    /**
     * This update reads no loader configuration.
     */
    @Override
    protected AConfig getConfig()
    {
        return null;
    }

    /**
     * Fetches the loader jar of the server into the local lib dir.
     * 
     * @return true if the server had another loader jar, or the update is forced
     */
    @Override
    public boolean update(boolean forceUpdate) throws Exception
    {
        this.m_loaderUpdated = this.downloadLoaderJar() || forceUpdate;
        return this.m_loaderUpdated;
    }

    /**
     * @return true if the last update fetched another loader jar; the loader must be started again
     */
    public boolean hasLoaderUpdated()
    {
        return this.m_loaderUpdated;
    }

    /**
     * Fetches a file of the server's config dir into the user profile dir.
     * 
     * @param p_localName
     *            the name of the file in the user profile dir
     * @param p_remoteName
     *            the name of the file in the server's config dir
     * @throws Exception
     *             if the file could not be stored
     */
    public void downloadCfg(String p_localName, String p_remoteName) throws Exception
    {
        final ALocalFileCache localFileCache = this.getLocalFileCache();
        localFileCache.copyFile(new URL(new URL(localFileCache.getRemoteDir()), CONFIG_DIR), p_remoteName, p_localName,
            this.m_stub.getUserProfileDir(), this.m_downloadDialog, false, true);
    }
}
