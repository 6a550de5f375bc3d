/*
 * Lifecycle state of a cluster server, used to find a running primary.
 */
package org.talleto.state;

public enum ArtifactoryServerState {
    RUNNING, CONVERTING
}
