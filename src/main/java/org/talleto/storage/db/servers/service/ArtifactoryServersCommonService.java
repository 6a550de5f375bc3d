/*
 * Opens an embedded H2 database under data/db in the home folder once the bean is built, runs
 * artifactory_servers.sql on it, and then queries the artifactory_servers table. A server counts
 * as an active member when its last heartbeat falls within the last thirty seconds. The other two
 * lookups filter that active list: one drops this server's own id, and one finds a running
 * primary. Every call queries the table afresh, so results follow what other nodes have written
 * since.
 */
package org.talleto.storage.db.servers.service;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.talleto.addon.ArtifactoryRunningMode;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.common.ArtifactoryHome;
import org.talleto.state.ArtifactoryServerState;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.model.ArtifactoryServerRole;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.stereotype.Service;

/**
 * Reads the cluster's servers from the artifactory_servers table, which the other nodes write.
 */
@Service
public class ArtifactoryServersCommonService {
    /**
     * A server whose last heartbeat is younger than this is active.
     */
    private static final long activeHeartbeatMillis = 30 * 1000;

    /**
     * Cast to ArtifactoryContext to read the server id, which throws ClassCastException for a
     * context that does not implement it.
     */
    @Autowired
    private ApplicationContext context;

    private JdbcTemplate jdbcTemplate;

    @PostConstruct
    private void initialize() {
        // Resolved against the home folder, so -Dartifactory.home must be set before refresh; H2
        // names its database files from this path.
        File db = new File(ArtifactoryHome.get().getHomeDir(), "data/db");
        DataSource dataSource = new DriverManagerDataSource("jdbc:h2:" + db.getPath());
        // Runs the classpath script before any query so the table exists; a failing statement
        // throws and aborts the bean's creation.
        new ResourceDatabasePopulator(new ClassPathResource("artifactory_servers.sql")).execute(dataSource);
        jdbcTemplate = new JdbcTemplate(dataSource);
    }

    public List<ArtifactoryServer> getActiveMembers() {
        // Keeps rows whose heartbeat is strictly after now minus 30,000 ms: at now 100,000 a
        // heartbeat of 70,001 is active and 70,000 is not. valueOf throws IllegalArgumentException
        // for role, state or mode text matching no constant, and NullPointerException for NULL
        // text.
        return jdbcTemplate.query("SELECT server_id, server_role, server_state, artifactory_version, " +
                        "artifactory_running_mode, license_key_hash FROM artifactory_servers WHERE last_heartbeat > ?",
                (rs, rowNum) -> new ArtifactoryServer(rs.getString("server_id"),
                        ArtifactoryServerRole.valueOf(rs.getString("server_role")),
                        ArtifactoryServerState.valueOf(rs.getString("server_state")),
                        rs.getString("artifactory_version"),
                        ArtifactoryRunningMode.valueOf(rs.getString("artifactory_running_mode")),
                        rs.getString("license_key_hash")),
                System.currentTimeMillis() - activeHeartbeatMillis);
    }

    /**
     * @return The active servers but this one; all of them when this server has no id
     */
    public List<ArtifactoryServer> getOtherActiveMembers() {
        // Null on a standalone server; equals against null is false for every row, so all active
        // servers are kept.
        String serverId = ((ArtifactoryContext) context).getServerId();
        List<ArtifactoryServer> others = Lists.newArrayList();
        for (ArtifactoryServer server : getActiveMembers()) {
            if (!server.getServerId().equals(serverId)) {
                others.add(server);
            }
        }
        return others;
    }

    /**
     * @return The active primary server in state RUNNING, null when none
     */
    public ArtifactoryServer getRunningHaPrimary() {
        // Returns the first match in query order; the query has no ORDER BY, so with two running
        // primaries which one comes back is not fixed.
        for (ArtifactoryServer server : getActiveMembers()) {
            if (server.getServerRole() == ArtifactoryServerRole.PRIMARY
                    && server.getServerState() == ArtifactoryServerState.RUNNING) {
                return server;
            }
        }
        // Also null when the primary is CONVERTING or its heartbeat is outside the active window.
        return null;
    }
}
