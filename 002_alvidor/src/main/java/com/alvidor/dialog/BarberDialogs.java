package com.alvidor.dialog;

/**
 * Древо диалога цирюльника из книги barber.
 */
public final class BarberDialogs {

  private BarberDialogs() {}

  /**
   * Built when the class initializes. DialogBook also caches the tree by file and key base.
   */
  private static final DialogTree BARBER = DialogBook.of("barber", "barber");

  public static DialogTree barber() { return BARBER; }
}
