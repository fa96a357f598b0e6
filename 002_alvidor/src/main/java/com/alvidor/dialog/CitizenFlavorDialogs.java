/*
 * Chooses a random flavor phrase number for a citizen mob from its race id and faction, and turns
 * a phrase number into a dialog tree from a dialog book. pickFor yields the numbers and forId
 * takes them back, and both rely on POOL_SIZE as the upper bound, so the two must change together.
 */
package com.alvidor.dialog;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.util.RandomSource;

public final class CitizenFlavorDialogs {

  private CitizenFlavorDialogs() {}

  /**
   * Race ids that may use phrase 0; a race id outside this list never gets it.
   */
  private static boolean martial(KenshiMobBase mob) {
    String rid = mob.raceProfile().id();
    return rid.equals("shek_male") || rid.equals("shek_female") || rid.equals("skeleton")
        || rid.equals("skeleton_mk2") || rid.equals("soldier") || rid.equals("screamer");
  }

  private static boolean skeletonLine(KenshiMobBase mob) {
    String rid = mob.raceProfile().id();
    return rid.equals("skeleton") || rid.equals("skeleton_mk2")
        || rid.equals("soldier") || rid.equals("screamer");
  }

  private static boolean nonHuman(KenshiMobBase mob) {
    return !mob.raceProfile().id().equals("human");
  }

  private static final Set<FactionId> BANDIT_FACTIONS = EnumSet.of(
      FactionId.SKIN_BANDITS, FactionId.SCAVENGERS, FactionId.REAVERS,
      FactionId.GORRILLO_BANDITS, FactionId.RED_SABRES, FactionId.MANHUNTERS,
      FactionId.HOUNDS, FactionId.GUTTERS, FactionId.GRAYFLAYERS,
      FactionId.BLACKSHIFTERS, FactionId.MONGREL, FactionId.KRALS_CHOSEN,
      FactionId.BERSERKERS, FactionId.SKELETON_BANDITS, FactionId.CRAB_RAIDERS);

  private static final Set<FactionId> SLAVER_FACTIONS = EnumSet.of(
      FactionId.SLAVE_TRADERS, FactionId.THRALL_MASTERS);

  private static final Set<FactionId> MERC_FACTIONS = EnumSet.of(
      FactionId.MERCENARY_GUILD, FactionId.BOUNTY_HUNTERS, FactionId.CANNIBAL_HUNTERS);

  /**
   * Phrase numbers run 0..16; forId sends anything at or above this value to fallback.
   */
  private static final int POOL_SIZE = 17;

  /** Случайный номер фразы из подходящих мобу по расе и фракции; -1, если подходящих нет. */
  public static int pickFor(KenshiMobBase mob) {
    RandomSource rng = mob.getRng();
    FactionId fid = mob.getFactionId();
    List<Integer> pool = new ArrayList<>(POOL_SIZE);
    for (int id = 0; id < POOL_SIZE; id++) {
      // Only ids 0, 4 and 12..16 have conditions; every other id is always eligible.
      boolean eligible = switch (id) {
        case 0 -> martial(mob);
        case 4 -> skeletonLine(mob);
        case 12 -> nonHuman(mob);
        case 13 -> BANDIT_FACTIONS.contains(fid);
        case 14 -> SLAVER_FACTIONS.contains(fid);
        case 15 -> fid == FactionId.SHEK_KINGDOM;
        case 16 -> MERC_FACTIONS.contains(fid);
        default -> true;
      };
      if (eligible) pool.add(id);
    }
    if (pool.isEmpty()) return -1;
    return pool.get(rng.m_188503_(pool.size()));
  }

  /** Древо реплики по номеру фразы; номер вне 0..16 — fallback. */
  public static DialogTree forId(int id) {
    // Localization key base, e.g. id 7 gives "flavor.7", read from the line book.
    String keyBase = "flavor." + id;
    return switch (id) {
      case 0 -> DialogBook.of("ask2", keyBase);
      case 1 -> DialogBook.of("advice", keyBase);
      case 2, 3 -> DialogBook.of("ask1", keyBase);
      // Ids 4..16 use the line book; negative ids or ids of 17 and above, e.g. -1 or 20, get the
      // fallback book and key.
      default -> id < 4 || id >= POOL_SIZE
          ? DialogBook.of("fallback", "fallback")
          : DialogBook.of("line", keyBase);
    };
  }
}
