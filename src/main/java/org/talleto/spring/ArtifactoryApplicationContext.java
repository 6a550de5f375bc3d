/*
 * Starts the Spring context over the scanned org.talleto package and also serves as the
 * ArtifactoryContext. Beans therefore reach each other, the home folder and the version through
 * one object. Bean lookups delegate to Spring, home and server id are read from the system
 * property on each call, and the offline flag lives here with nothing in the class to clear it.
 */
package org.talleto.spring;

import java.util.Map;

import org.talleto.api.context.ArtifactoryContext;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.HaNodeProperties;
import org.talleto.version.VersionProvider;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The start: scans org.talleto, so that Spring creates and joins the add-ons manager and the parts it uses,
 * on the home folder named by the system property artifactory.home.
 */
public class ArtifactoryApplicationContext extends AnnotationConfigApplicationContext implements ArtifactoryContext {
    /**
     * Reads version.properties when the context is built, so a problem reading it fails
     * construction.
     */
    private final VersionProvider versionProvider = new VersionProvider();
    /**
     * volatile, so a thread sees offline set by another thread without locking.
     */
    private volatile boolean offline;

    public ArtifactoryApplicationContext() {
        scan("org.talleto");
        refresh();
    }

    @Override
    public <T> T beanForType(Class<T> type) {
        return getBean(type);
    }

    @Override
    public <T> Map<String, T> beansForType(Class<T> type) {
        return getBeansOfType(type);
    }

    @Override
    public boolean isOffline() {
        return offline;
    }

    @Override
    public void setOffline() {
        offline = true;
    }

    @Override
    public ArtifactoryHome getConfigPaths() {
        // A new ArtifactoryHome on each call, following any change to the system property.
        return ArtifactoryHome.get();
    }

    @Override
    public VersionProvider getVersionProvider() {
        return versionProvider;
    }

    @Override
    public String getServerId() {
        // Null when etc/ha-node.properties is absent or has no node.id.
        HaNodeProperties haNodeProperties = ArtifactoryHome.get().getHaNodeProperties();
        return (haNodeProperties != null) ? haNodeProperties.getServerId() : null;
    }
}
