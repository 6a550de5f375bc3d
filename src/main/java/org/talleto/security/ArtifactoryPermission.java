/*
 * Permissions an authorization check can ask about; MANAGE alone.
 */
package org.talleto.security;

public enum ArtifactoryPermission {
    MANAGE
}
