/*
 * Checks how Users takes the user name from SubjectHolder. A LoginPrincipal in the subject wins
 * over an IdentityPrincipal, and the holder's plain name is used only when no subject is set at
 * all. The holder is reset after each test.
 */
package de.lanritro.x4.server.auth;

import static org.junit.jupiter.api.Assertions.*;

import de.lanritro.integration.starter.SubjectHolder;
import de.lanritro.jaas.principal.LoginPrincipal;
import de.lanritro.x4.server.customloginmodule.principal.IdentityPrincipal;

import java.security.Principal;
import java.util.Optional;
import java.util.Set;

import javax.security.auth.Subject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UsersTest {

    private static Optional<String> name(String holderName, Principal... principals) {
        SubjectHolder.setUsername(holderName);
        // A null principal array means no subject, which differs from a subject that has no
        // matching principal.
        SubjectHolder.setSubject(principals == null ? null : new Subject(false, Set.of(principals), Set.of(), Set.of()));
        return new Users().getUsername();
    }

    @AfterEach
    void clear() {
        // Reset so that no name or subject set here is seen by other tests.
        SubjectHolder.setSubject(null);
        SubjectHolder.setUsername(null);
    }

    @Test
    void loginPrincipalWinsThenIdentityPrincipalThenHolderName() {
        assertEquals(Optional.of("login"), name("plain", new IdentityPrincipal("identity"), new LoginPrincipal("login")));
        assertEquals(Optional.of("identity"), name("plain", new IdentityPrincipal("identity")));
        // An anonymous subclass of IdentityPrincipal does not count. Since a subject is present,
        // the holder name "plain" is not used as a fallback either.
        assertEquals(Optional.empty(), name("plain", new IdentityPrincipal("sub") { }));
        assertEquals(Optional.of("plain"), name("plain", (Principal[]) null));
        assertEquals(Optional.empty(), name(null, (Principal[]) null));
    }
}
