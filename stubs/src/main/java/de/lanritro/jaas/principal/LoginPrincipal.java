// Stand-in for the host engine's class of the same name: the principal its login module adds to
// the subject of a logged-in user. Here it only carries the login name.
package de.lanritro.jaas.principal;

import java.security.Principal;

public class LoginPrincipal implements Principal {

    private final String name;

    public LoginPrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
