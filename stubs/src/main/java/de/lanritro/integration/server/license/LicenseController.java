/*
 * Stand-in for the host engine's licence controller. It always refuses every adapter: the licence
 * it answers licenses no adapter. Nothing here makes a key, reads a setting or widens the licence.
 */
package de.lanritro.integration.server.license;

import de.lanritro.x4.server.shared.license.beans.LicenseInformation;

import java.util.Collections;

public class LicenseController {

  public static final LicenseController INSTANCE = new LicenseController();

  protected LicenseController() {
  }

  /**
   * Always a licence without licensed adapters.
   */
  public LicenseInformation getLicenseInformation() {
    return new LicenseInformation(Collections.emptyList());
  }
}
