package com.sylaza.beluga;

/**
 * Constants that explain things about the manifest.
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.sylaza.beluga.permission.C2D_MESSAGE";
  }

}
