package com.kg.kgprotech;

/**
 * Permission names declared for this app package, written out in full.
 */
public final class Manifest {

  public static final class permission {

    /**
     * Permission to receive push notifications
     */
    public static final String C2D_MESSAGE = "com.kg.kgprotech.permission.C2D_MESSAGE";
  }
}
