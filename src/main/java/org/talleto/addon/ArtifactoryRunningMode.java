/*
 * How this server runs: HA as a cluster node, PRO standalone.
 */
package org.talleto.addon;

public enum ArtifactoryRunningMode {
    HA, PRO
}
