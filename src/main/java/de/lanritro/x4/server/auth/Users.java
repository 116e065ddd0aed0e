/*
 * Resolves the current user's name from SubjectHolder. With a subject set, it returns the name of
 * the subject's first LoginPrincipal, or else the name of its first principal whose class is
 * exactly the IdentityPrincipal class named in the string. With no subject set, it returns the
 * username stored in SubjectHolder. A subject holding neither principal gives an empty result, and
 * the stored username is not consulted.
 */
package de.lanritro.x4.server.auth;

import de.lanritro.integration.starter.SubjectHolder;
import de.lanritro.jaas.principal.LoginPrincipal;

import java.security.Principal;
import java.util.Optional;

import javax.security.auth.Subject;

public class Users {
    
    public Optional<String> getUsername() {
        final Subject subject = SubjectHolder.getSubject();
        if (subject != null) {
            final Optional<Principal> loginPrincipal = subject.getPrincipals().stream().filter(e -> e instanceof LoginPrincipal).findFirst();
            if (loginPrincipal.isPresent()) {
                return Optional.of(loginPrincipal.get().getName()); 
            }
            // no LoginPrincipal: fall back to the IdentityPrincipal of the subject
            return getPrincipalValue("de.lanritro.x4.server.customloginmodule.principal.IdentityPrincipal");
        }
        
        return Optional.ofNullable(SubjectHolder.getUsername());
    }

    private Optional<String> getPrincipalValue(String classname) {
        return Optional.ofNullable(SubjectHolder.getSubject()).flatMap(subject -> getPrincipalValue(subject, classname));
    }

    /**
     * Compares runtime class names as exact strings, so subclasses of the named class don't match
     * and the class is never referenced directly.
     */
    private Optional<String> getPrincipalValue(Subject subject, String classname) {
        return subject.getPrincipals()
                .stream()
                .filter(p -> classname.equals(p.getClass().getName()))
                .findFirst()
                .map(Principal::getName);
    }
}
