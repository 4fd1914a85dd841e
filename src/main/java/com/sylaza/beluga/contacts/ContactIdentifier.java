/*
 * Base type for email and phone identifiers. It holds the identifier kind and whether the
 * identifier came from Beluga, and subclasses supply the display text and the canonical text used
 * for matching.
 */
package com.sylaza.beluga.contacts;

import android.content.res.Resources;
import android.os.Parcelable;

public abstract class ContactIdentifier implements Parcelable {
  public enum IdentifierType {EMAIL, PHONE}

  private final IdentifierType identifierType;
  private final boolean isBelugaIdentifier;

  public ContactIdentifier(IdentifierType identifierType, boolean isBelugaIdentifier) {
    this.identifierType = identifierType;
    this.isBelugaIdentifier = isBelugaIdentifier;
  }

  public IdentifierType getIdentifierType() {
    return identifierType;
  }

  public abstract String getDisplayString(Resources resources);
  public abstract String getCanonicalizedString();

  public boolean isBelugaIdentifier() {
    return isBelugaIdentifier;
  }

  /**
   * Returns the canonical form, so string output shows the normalized value rather than the
   * display text.
   */
  @Override public String toString() {
    return getCanonicalizedString();
  }
}
