package com.alvidor.dialog;

/**
 * Древо диалога пленника по стадии плена: стадии 0-2 — из книги say,
 * стадия 3 — из книги captive_last; прочие значения дают стадию 0.
 */
public final class CaptiveDialogs {

  private CaptiveDialogs() {}

  /**
   * Stages 0–2 read the same say book. Only the key base differs, so the node structure is shared
   * and the texts differ.
   */
  private static final DialogTree STAGE0 = DialogBook.of("say", "captive.stage0");
  private static final DialogTree STAGE1 = DialogBook.of("say", "captive.stage1");
  private static final DialogTree STAGE2 = DialogBook.of("say", "captive.stage2");
  /**
   * Stage 3 reads a separate file, so its node layout can differ from stages 0–2.
   */
  private static final DialogTree STAGE3 = DialogBook.of("captive_last", "captive.stage3");

  public static DialogTree forStage(int stage) {
    return switch (stage) {
      case 1 -> STAGE1;
      case 2 -> STAGE2;
      case 3 -> STAGE3;
      default -> STAGE0;
    };
  }
}
