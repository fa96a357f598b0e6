package com.alvidor.dialog;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.race.RaceProfile;

/**
 * Общие реплики: ветка по фракции, фразы горожан и fallback; данные — в книгах
 * диалогов {@link DialogBook}.
 */
public final class GenericDialogs {

  private GenericDialogs() {}

  /**
   * forCitizen compares against this instance by identity. forFaction returns this same constant
   * for factions without their own tree.
   */
  private static final DialogTree FALLBACK = DialogBook.of("fallback", "fallback");
  private static final DialogTree SKELETON_KNIGHTS = DialogBook.of("faction_skk", "skk");
  private static final DialogTree HIVE_SWARM = DialogBook.of("faction_hive", "hive");
  private static final DialogTree DUST_BANDITS = DialogBook.of("faction_dust", "dust");
  private static final DialogTree TRADERS_GUILD = DialogBook.of("faction_guild", "guild");
  private static final DialogTree HOLY_NATION = DialogBook.of("faction_holy", "holy");
  private static final DialogTree HIRED_UNIT = DialogBook.of("hired", "hired");

  // Нанятый юнит — свой диалог.
  public static DialogTree hiredUnit() { return HIRED_UNIT; }

  /**
   * Реплики горожанина: фракционное древо, если оно есть и тело моба подходит
   * фракции (скелеты-рыцари — роботы, рой — раса улья). Иначе фраза
   * {@link CitizenFlavorDialogs} по {@code clientFlavorPhrase} (отрицательная → fallback).
   */
  public static DialogTree forCitizen(KenshiMobBase mob) {
    DialogTree base = forFaction(mob.getFactionId());
    // A faction tree is used only when the body matches. Otherwise the mob falls through to flavor
    // phrases.
    if (base != FALLBACK && fitsBody(mob)) return base;
    int phraseId = mob.clientFlavorPhrase();
    // A negative id means no phrase was chosen, matching pickFor's -1.
    return phraseId < 0 ? FALLBACK : CitizenFlavorDialogs.forId(phraseId);
  }

  /**
   * Only called after forFaction returned a non-fallback tree, so the faction is non-null here.
   */
  private static boolean fitsBody(KenshiMobBase mob) {
    RaceProfile profile = mob.raceProfile();
    return switch (mob.getFactionId()) {
      case SKELETON_KNIGHTS -> profile.isRobot();
      case HIVE_SWARM -> profile.isHive();
      default -> true;  // прочим фракциям тело не важно
    };
  }

  /** null и фракции без своего древа → fallback. */
  public static DialogTree forFaction(FactionId id) {
    // This check must come before the switch, because switching on a null enum throws
    // NullPointerException.
    if (id == null) return FALLBACK;
    return switch (id) {
      case SKELETON_KNIGHTS -> SKELETON_KNIGHTS;
      case HIVE_SWARM -> HIVE_SWARM;
      case DUST_BANDITS -> DUST_BANDITS;
      case TRADERS_GUILD -> TRADERS_GUILD;
      case HOLY_NATION -> HOLY_NATION;
      default -> FALLBACK;
    };
  }
}
