package com.alvidor.dialog;

/**
 * Разговоры с лидером; все деревья — из книги leader, ключи различаются тиром.
 */
public final class LeaderDialogs {

  private LeaderDialogs() {}

  /**
   * All three tiers read one file, so their node structure is the same. Only the key base, and
   * therefore the text, differs.
   */
  private static final DialogTree VILLAGE = DialogBook.of("leader", "leader.village");
  private static final DialogTree CITY = DialogBook.of("leader", "leader.city");
  private static final DialogTree FACTION = DialogBook.of("leader", "leader.faction");

  /** Тир 0 — деревня, 2 — фракция, остальные — город. */
  public static DialogTree forTier(int tier) {
    return switch (tier) {
      case 0 -> VILLAGE;
      case 2 -> FACTION;
      default -> CITY;
    };
  }
}
