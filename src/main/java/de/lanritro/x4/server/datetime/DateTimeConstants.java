/*
 * Holds one shared string constant; the class cannot be instantiated.
 */
package de.lanritro.x4.server.datetime;

public final class DateTimeConstants {
    private DateTimeConstants() {}

    public static final String TIMEZONE_PLACEHOLDER = "REQUEST_WEBAPP_TIMEZONE";
}
