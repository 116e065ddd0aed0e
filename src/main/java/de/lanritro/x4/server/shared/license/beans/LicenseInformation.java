/*
 * Holds the list of adapters given at construction and returns that same list object.
 */
package de.lanritro.x4.server.shared.license.beans;

import java.util.List;

/**
 * The content of the current licence: the adapters it allows.
 */
public class LicenseInformation {

  private final List<LicensedAdapter> adapters;

  public LicenseInformation(List<LicensedAdapter> adapters) {
    this.adapters = adapters;
  }

  public List<LicensedAdapter> getAdapters() {
    return adapters;
  }
}
