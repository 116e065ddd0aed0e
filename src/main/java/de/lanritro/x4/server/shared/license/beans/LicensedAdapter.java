/*
 * Holds one adapter code, set once and returned unchanged.
 */
package de.lanritro.x4.server.shared.license.beans;

/**
 * One adapter that a licence allows, named by its code.
 */
public class LicensedAdapter {

  private final String code;

  public LicensedAdapter(String code) {
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
