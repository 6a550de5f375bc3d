/*
 * An immutable record of one cluster node as read from the servers table. It carries the node's
 * id, role, state, version, running mode and licence key hash. ArtifactoryServersCommonService
 * builds these from rows, and the tests also build one directly to pass to
 * verifyDuplicateLicenses.
 */
package org.talleto.storage.db.servers.model;

import org.talleto.addon.ArtifactoryRunningMode;
import org.talleto.state.ArtifactoryServerState;

/**
 * A server of the cluster, as it stands in the artifactory_servers table.
 */
public class ArtifactoryServer {
    /**
     * Compared with equals against this server's id to leave this server out of the other members.
     */
    private final String serverId;
    private final ArtifactoryServerRole serverRole;
    private final ArtifactoryServerState serverState;
    private final String artifactoryVersion;
    private final ArtifactoryRunningMode artifactoryRunningMode;
    /**
     * Null when the column is SQL NULL, as getString returns null then.
     */
    private final String licenseKeyHash;

    /**
     * Nothing is checked, so null values pass through as given.
     */
    public ArtifactoryServer(String serverId, ArtifactoryServerRole serverRole, ArtifactoryServerState serverState,
            String artifactoryVersion, ArtifactoryRunningMode artifactoryRunningMode, String licenseKeyHash) {
        this.serverId = serverId;
        this.serverRole = serverRole;
        this.serverState = serverState;
        this.artifactoryVersion = artifactoryVersion;
        this.artifactoryRunningMode = artifactoryRunningMode;
        this.licenseKeyHash = licenseKeyHash;
    }

    public String getServerId() {
        return serverId;
    }

    public ArtifactoryServerRole getServerRole() {
        return serverRole;
    }

    public ArtifactoryServerState getServerState() {
        return serverState;
    }

    public String getArtifactoryVersion() {
        return artifactoryVersion;
    }

    public ArtifactoryRunningMode getArtifactoryRunningMode() {
        return artifactoryRunningMode;
    }

    public String getLicenseKeyHash() {
        return licenseKeyHash;
    }
}
