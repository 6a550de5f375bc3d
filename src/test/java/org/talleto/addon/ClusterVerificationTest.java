/*
 * Checks how the manager verifies this server against other servers. Rows are inserted into the
 * same H2 database that the servers service opens under the home folder, with heartbeats chosen
 * inside or outside the thirty-second active window. A standalone server stays valid beside a
 * stale row and goes offline once an active HA row appears. An HA node detects a row with its own
 * id, and detects a member that uses the same licence hash.
 */
package org.talleto.addon;

import java.util.Arrays;

import org.junit.Test;
import org.talleto.addon.license.VerificationResult;
import org.talleto.state.ArtifactoryServerState;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.model.ArtifactoryServerRole;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.junit.Assert.*;

/**
 * Rows stand in for the other nodes of the cluster, which write the servers table.
 */
public class ClusterVerificationTest extends ContextTestBase {

    @Test
    public void standaloneServerIsValidAloneAndGoesOfflineBesideAnActiveServer() {
        // A heartbeat one minute old is outside the 30-second window, so node2 is not active and
        // this server verifies valid.
        insert("node2", System.currentTimeMillis() - 60 * 1000);
        assertEquals(VerificationResult.valid, manager.verifyAllArtifactoryServers());
        assertFalse(context.isOffline());
        assertEquals(ArtifactoryRunningMode.PRO, manager.getArtifactoryRunningMode());

        // node3 is active and in HA mode against this server's PRO mode; the conflict is expected
        // to set the context offline.
        insert("node3", System.currentTimeMillis());
        assertEquals(VerificationResult.runningModeConflict, manager.verifyAllArtifactoryServers());
        assertTrue(context.isOffline());
        assertTrue(manager.lockdown());
    }

    @Test
    public void haNodeFindsItsOwnIdAndDuplicateLicenses() throws Exception {
        // Writing the HA node file switches to HA mode without a restart, since the server id and
        // node file are read from the home folder on each call.
        write("etc/ha-node.properties", "node.id=node1\nprimary=true\n");
        assertEquals(ArtifactoryRunningMode.HA, manager.getArtifactoryRunningMode());
        assertEquals(VerificationResult.valid, manager.verifyUniqueServerId());
        insert("node1", System.currentTimeMillis());
        // A live row with this node's own id node1 counts as a duplicate server id.
        assertEquals(VerificationResult.duplicateServerIds, manager.verifyUniqueServerId());
        // With no licence installed, the whole check is expected to report noLicense here.
        assertEquals(VerificationResult.noLicense, manager.verifyAllArtifactoryServers());

        ArtifactoryServer member = new ArtifactoryServer("node2", ArtifactoryServerRole.MEMBER,
                ArtifactoryServerState.RUNNING, "1.0", ArtifactoryRunningMode.HA, "hash3");
        // The member list is passed in directly rather than read from the table: hash3 matches
        // node2's hash, hash1 does not.
        assertEquals(VerificationResult.duplicateLicense,
                manager.verifyDuplicateLicenses("hash3", Arrays.asList(member)));
        assertEquals(VerificationResult.valid, manager.verifyDuplicateLicenses("hash1", Arrays.asList(member)));
    }

    private void insert(String serverId, long lastHeartbeat) {
        // Opens its own connection to the same data/db path, so the service's queries see the row,
        // a RUNNING MEMBER in HA mode at version 1.0.
        new JdbcTemplate(new DriverManagerDataSource("jdbc:h2:" + home.getPath() + "/data/db")).update(
                "INSERT INTO artifactory_servers VALUES (?, 'MEMBER', 'RUNNING', '1.0', 'HA', NULL, ?)",
                serverId, lastHeartbeat);
    }
}
