package de.lanritro.x4.server.translation;

/**
 * Constants for translations
 *
 */
public final class TranslationConstants {
	/**
	 * name of properties file for variables defined by the system.
	 */
	public static final String SYSTEM_DEFINED_PROPERTIES_FILE = "systemDefined.properties";
	/**
	 * File name suffix for translation files.
	 */
	public static final String TRANSLATION_EXTENSION = ".translation";
	public static final String TRANSLATION_OFF = "x4 Localization Off";

	public static final String TRANSLATION_ATTRIBUTE = "X4_LANGUAGE";
	public static final String TRANSLATION_PLACEHOLDER = "REQUEST_WEBAPP_TRANSLATION";

	/**
	 * Only static constants live here, so the private constructor prevents instantiation.
	 */
	private TranslationConstants() {
	}
}
