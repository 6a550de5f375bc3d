package org.talleto.api.context;

import java.util.Map;

import org.talleto.common.ArtifactoryHome;
import org.talleto.version.VersionProvider;

/**
 * The server's application context as its parts see it.
 */
public interface ArtifactoryContext {

    <T> T beanForType(Class<T> type);

    <T> Map<String, T> beansForType(Class<T> type);

    /**
     * Nothing here turns offline back off; once set, it stays set.
     */
    boolean isOffline();

    void setOffline();

    ArtifactoryHome getConfigPaths();

    VersionProvider getVersionProvider();

    /**
     * @return The HA node id, null when not HA-configured
     */
    String getServerId();
}
