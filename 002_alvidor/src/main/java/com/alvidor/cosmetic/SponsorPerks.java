package com.alvidor.cosmetic;

import com.alvidor.pet.PetGrants;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

/** Each player's sponsor perks, computed once from {@link PetGrants} and the nickname, then cached. */
public final class SponsorPerks {
  private SponsorPerks() {}

  /**
   * Entries are computed on first lookup and kept; nothing in this class removes them.
   */
  private static final Map<UUID, Set<Perk>> CACHE = new ConcurrentHashMap<>();

  public static Set<Perk> of(Player p) {
    // computeIfAbsent on a ConcurrentHashMap runs the computation at most once per UUID. Callers
    // receive the cached set itself.
    return CACHE.computeIfAbsent(p.m_20148_(), id -> withEmotes(p.m_36316_().getName(), id));
  }

  /** Adds the emote perk for anyone holding any perk, any pet grant, or a nickname halo. */
  private static Set<Perk> withEmotes(String nick, UUID id) {
    Set<Perk> perks = PetGrants.perksOf(nick, id);
    // EMOTES is granted for any perk, any pet grant, or any nickname halo, so every eligible halo
    // holder can also dance.
    if (!perks.isEmpty() || !PetGrants.kindsOf(nick, id).isEmpty() || Halo.byName(nick) != Halo.NONE) {
      perks.add(Perk.EMOTES);
    }
    return perks;
  }

  public static boolean has(Player p, Perk perk) {
    return of(p).contains(perk);
  }

  public static boolean any(Player p) {
    // EMOTES counts here too, so a pet grant alone makes a player eligible for halo settings.
    return !of(p).isEmpty();
  }
}
