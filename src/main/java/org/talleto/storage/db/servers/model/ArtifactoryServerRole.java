/*
 * Role of a cluster server; PRIMARY picks the running primary.
 */
package org.talleto.storage.db.servers.model;

public enum ArtifactoryServerRole {
    PRIMARY, MEMBER
}
