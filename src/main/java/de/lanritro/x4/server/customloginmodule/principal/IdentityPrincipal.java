/*
 * Holds one fixed name, set once in the constructor and returned unchanged by getName; the name
 * may be null.
 */
package de.lanritro.x4.server.customloginmodule.principal;

import java.security.Principal;

/**
 * Principal carrying the identity of the logged-in user. Users looks it up by this class's name.
 */
public class IdentityPrincipal implements Principal {

    private final String name;

    public IdentityPrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
