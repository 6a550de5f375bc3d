package org.talleto.security;

import org.talleto.api.security.AuthorizationService;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the server's sign-in service, which is not rebuilt here: nobody is signed in, so nobody is
 * an admin or holds a permission.
 */
@Component
public class AnonymousAuthorizationService implements AuthorizationService {

    @Override
    public boolean isAdmin() {
        return false;
    }

    @Override
    public boolean hasPermission(ArtifactoryPermission permission) {
        return false;
    }
}
