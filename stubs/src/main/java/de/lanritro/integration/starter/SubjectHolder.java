// Stand-in for the host engine's class of the same name: holds the subject and the plain user name
// of the current thread, which the host sets for each request.
package de.lanritro.integration.starter;

import javax.security.auth.Subject;

public final class SubjectHolder {

    private static final ThreadLocal<Subject> SUBJECT = new ThreadLocal<>();
    private static final ThreadLocal<String> USERNAME = new ThreadLocal<>();

    private SubjectHolder() {
    }

    public static Subject getSubject() {
        return SUBJECT.get();
    }

    public static void setSubject(Subject subject) {
        SUBJECT.set(subject);
    }

    public static String getUsername() {
        return USERNAME.get();
    }

    public static void setUsername(String username) {
        USERNAME.set(username);
    }
}
