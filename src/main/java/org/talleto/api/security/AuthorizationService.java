/*
 * Answers whether the current user is an admin or holds a permission.
 */
package org.talleto.api.security;

import org.talleto.security.ArtifactoryPermission;

public interface AuthorizationService {

    boolean isAdmin();

    boolean hasPermission(ArtifactoryPermission permission);
}
