// Stand-in for the licence refusal of the application that loads plugins (the host cannot be had
// here).
package com.ixdaro.atoti.application.internal.impl;

/** Thrown when a feature needs an enterprise licence. */
public class EnterpriseOnlyFeatureException extends RuntimeException {

  /** Creates the exception. */
  public EnterpriseOnlyFeatureException() {
    super("This feature needs an enterprise licence.");
  }
}
