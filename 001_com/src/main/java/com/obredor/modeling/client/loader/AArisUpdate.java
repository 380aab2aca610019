package com.obredor.modeling.client.loader;

import java.net.URL;

/**
 * The update of the client started in this JVM: it fetches configuration files into the user
 * profile dir.
 */
class AArisUpdate extends AAbstactUpdate {

	AArisUpdate(String platform, IClientStub stub) {
		super(platform, stub);
	}

	/**
	 * Without a remote dir, the file cache takes it from localcache.dat.
	 */
	@Override
	protected ALocalFileCache createFileCache(AProxyProvider proxyProvider) {
		m_fileCache = new ALocalFileCache(getLocalDir(), getRemoteDir(), proxyProvider);
		return m_fileCache;
	}

	/**
	 * This update reads no loader configuration.
	 */
	@Override
	protected AConfig getConfig() {
		return null;
	}

	/**
	 * Fetches the loader jar of the server into the local lib dir.
	 * 
	 * @return true if the server had another loader jar, or the update is forced
	 */
	@Override
	public boolean update(boolean forceUpdate) throws Exception {
		return downloadLoaderJar() || forceUpdate;
	}

	/**
	 * Fetches a file of the server's config dir into the user profile dir.
	 * 
	 * @param localName  the name of the file in the user profile dir
	 * @param configDir  the config dir of the server, relative to the remote dir
	 * @param remoteName the name of the file in the server's config dir
	 * @throws Exception if the file could not be stored
	 */
	void downloadCfg(String localName, String configDir, String remoteName) throws Exception {
		ALocalFileCache localFileCache = getLocalFileCache();
		localFileCache.copyFile(new URL(new URL(localFileCache.getRemoteDir()), configDir), remoteName, localName,
				m_stub.getUserProfileDir(), m_downloadDialog, true);
	}
}
