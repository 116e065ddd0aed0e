package de.lanritro.x4.server.webapp.rightsmanagement;

/**
 * Constant Values for rights management
 *
 */
public class AccessRightsConstants {
	/**
	 * context variable entry for webapp containing the access rights defined for
	 * webapp.
	 */
	public static final String ACCESS_RIGHTS_CONTEXT_VARIABLE = "WEBAPP_ACCESS_RIGHTS";

	/**
	 * Only constants live here, so instantiation is blocked.
	 */
	private AccessRightsConstants() {
	}

}
