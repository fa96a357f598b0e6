package com.alvidor.dialog;

/**
 * Разговор с торговцем; само дерево — из книги trader.
 */
public final class TraderDialogs {

  private TraderDialogs() {}

  /**
   * Keys from this book start with alvidor.dialog.trader., the prefix DialogText checks for
   * recipe text.
   */
  private static final DialogTree MERCHANT = DialogBook.of("trader", "trader");

  public static DialogTree merchant() { return MERCHANT; }
}
