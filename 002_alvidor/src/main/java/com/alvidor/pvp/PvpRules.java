package com.alvidor.pvp;

import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.character.PlayerSide;
import com.alvidor.combat.FriendlyFactions;
import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FallenCityData;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.polity.Polity;
import com.alvidor.polity.treaty.Treaties;
import com.alvidor.polity.treaty.TreatyBook;
import com.alvidor.territory.Territories;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;

/** The faction-protection rules behind the PvP modes: who counts as which
 *  side, and whether one side may harm another, its land or its belongings.
 *  Members of the same faction are never protected from each other; a live
 *  no-harm treaty always protects. */
public final class PvpRules {

    private PvpRules() {}

    /** The human side behind an entity (tamed mounts and guards route to
     *  their owner), or null for the wild. */
    @Nullable
    public static UUID sideOf(@Nullable Entity e) {
        if (e == null) return null;
        UUID side = PlayerSide.of(e);
        if (side == null) {
            if (e instanceof KenshiMobBase m) {
                // A player-faction NPC sides with the player who holds law
                // authority over it.
                if (m.getFactionId() == FactionId.PLAYER && m.m_9236_() instanceof ServerLevel sl) {
                    // Law authority is consulted only for player-faction NPCs on a server level,
                    // and only a player holder gives a side.
                    var b = LawAuthority.ofNpc(sl, m);
                    if (b.isPlayer()) side = b.player();
                }
            } else if (e instanceof KenshiAnimalEntity a && a.keep() != null) {
                // A kept animal sides with its keep's owner even when PlayerSide has nothing for
                // it.
                side = a.keep().owner();
            } else if (e instanceof OwnableEntity o) {
                side = o.m_21805_();
            }
        }
        // A side belonging to a fallen city's ghosts counts as nobody's.
        if (side != null && !side.equals(e.m_20148_())
                && e.m_9236_() instanceof ServerLevel sl
                && FallenCityData.get(sl).isGhost(side)) return null;
        return side;
    }

    /** Who would count as being harmed: as {@link #sideOf}, except that an
     *  unowned player-faction NPC with no player side counts as nobody. */
    @Nullable
    public static UUID harmSideOf(@Nullable Entity e) {
        // Such an NPC gets no side even if law authority would give it one through sideOf, so it
        // can be harmed and its own attacks are never held back.
        if (e instanceof com.alvidor.entity.KenshiMobBase m
                && m.getOwnerUUID().isEmpty()
                && m.getFactionId() == com.alvidor.factions.FactionId.PLAYER
                && com.alvidor.character.PlayerSide.of(e) == null) return null;
        return sideOf(e);
    }

    private static boolean sameFaction(ServerLevel sl, UUID a, UUID b) {
        return Polity.same(sl, a, b);
    }

    private static boolean sidesBlocked(ServerLevel sl, UUID a, UUID v) {
        // Same side or same faction is checked before treaties, so a treaty between members of one
        // faction never blocks anything.
        if (a.equals(v) || sameFaction(sl, a, v)) return false;
        // A live no-harm treaty protects whatever the mode.
        if (Treaties.noHarm(sl, a, v)) return true;
        return switch (PvpConfig.mode()) {
            case OPEN -> false;
            case OFF -> true;
            // Both sides must have PvP on.
            case CHOICE -> !(PvpStatus.isPvp(sl, a) && PvpStatus.isPvp(sl, v));
        };
    }

    /** Whether {@code actor} may harm {@code target}; a target with no side
     *  can always be harmed. */
    public static boolean harmAllowed(ServerLevel level, UUID actor, @Nullable UUID target) {
        if (target == null) return true;
        return !sidesBlocked(level, actor, target);
    }

    /** Whether {@code attacker}'s side may move on {@code victim}. True means
     *  block. */
    public static boolean blocks(@Nullable Entity attacker, @Nullable Entity victim) {
        if (attacker == null || victim == null) return false;
        if (!(attacker.m_9236_() instanceof ServerLevel sl)) return false;
        // Open world and nobody holds a treaty anywhere: no sides exist to
        // protect, so the rules stay out of the way entirely.
        if (PvpConfig.mode() == PvpConfig.Mode.OPEN && !TreatyBook.get(sl).anyLive()) return false;
        UUID a = harmSideOf(attacker);
        if (a == null) return false;      // an attacker with no side is never held back
        UUID v = harmSideOf(victim);
        if (v == null) return false;      // ...and a victim with no side is never protected
        return sidesBlocked(sl, a, v);
    }

    /** Why {@code attacker} may not hurt {@code victim} — the line to show
     *  them. Only meaningful when {@link #blocks} is true. */
    public static Component refusal(ServerLevel sl, Entity attacker, Entity victim) {
        // In OFF mode every block comes from the mode itself, so the generic line is used whatever
        // the sides.
        if (PvpConfig.mode() == PvpConfig.Mode.OFF) {
            return Component.m_237115_("alvidor.pvp.no_harm.off");
        }
        // sideOf is used here, not harmSideOf, so the victim can still be named; a null side shows
        // as "?".
        UUID a = sideOf(attacker);
        UUID v = sideOf(victim);
        return a != null && !PvpStatus.isPvp(sl, a)
                ? Component.m_237115_("alvidor.pvp.no_harm.you")
                : Component.m_237110_("alvidor.pvp.no_harm.them", new Object[]{nameOf(sl, v)});
    }

    public static String nameOf(ServerLevel sl, @Nullable UUID side) {
        if (side == null) return "?";
        ServerPlayer online = sl.m_7654_().m_6846_().m_11259_(side);
        if (online != null) return online.m_36316_().getName();
        GameProfileCache cache = sl.m_7654_().m_129927_();
        GameProfile prof = cache == null ? null : cache.m_11002_(side).orElse(null);
        // When the side is neither online nor cached, the faction data's name for that side's
        // leader is used instead.
        return prof != null ? prof.getName()
                : PlayerFactionData.get(sl).nameOf(PlayerFactionData.get(sl).leaderOf(side));
    }

    /** In {@code CHOICE} mode, records a fight between the sides of two
     *  different factions. */
    public static void onDamage(@Nullable Entity attacker, Entity victim) {
        if (PvpConfig.mode() != PvpConfig.Mode.CHOICE) return;
        if (attacker == null) return;
        if (!(attacker.m_9236_() instanceof ServerLevel sl)) return;
        UUID a = harmSideOf(attacker);
        if (a == null) return;
        UUID v = harmSideOf(victim);
        // Fights within one side or one faction are never recorded.
        if (v == null || a.equals(v) || sameFaction(sl, a, v)) return;
        PvpStatus.noteFight(sl, a, v);
    }

    /** Whether {@code downed} accepts being carried by {@code carrier}: only
     *  when the carrier's faction leader is on a friendly side. */
    public static boolean consentsToCarry(ServerPlayer downed, Player carrier) {
        PlayerFactionData pf = PlayerFactionData.get(downed.m_284548_());
        // The carrier's faction leader is what gets checked, not the carrier.
        return FriendlyFactions
                .friendlyPlayerSide(downed.m_284548_(), downed,
                        pf.leaderOf(carrier.m_20148_()));
    }

    /** Raids follow the PvP mode: refused when PvP is off, and in
     *  {@code CHOICE} mode unless both the raider's faction and the target
     *  have opted in. Returns the refusal key, or null when the raid is
     *  allowed. */
    @Nullable
    public static String raidRefusal(ServerLevel sl, UUID owner, UUID target) {
        return switch (PvpConfig.mode()) {
            case OPEN -> null;
            case OFF -> "alvidor.war.refuse.pvp_off";
            // The raider's faction is checked first, so a raider who opted out gets pvp_you even
            // when the target has also opted out.
            case CHOICE -> !PvpStatus.factionPvp(sl, owner)
                    ? "alvidor.war.refuse.pvp_you"
                    : !PvpStatus.isPvp(sl, target) ? "alvidor.war.refuse.pvp_target" : null;
        };
    }

    /** In {@code CHOICE} mode a faction that opted out of PvP may not
     *  capture anyone. Returns the refusal key, or null when allowed. */
    @Nullable
    public static String captureRefusal(ServerLevel sl, UUID player) {
        return PvpConfig.mode() == PvpConfig.Mode.CHOICE && !PvpStatus.factionPvp(sl, player)
                ? "alvidor.pvp.refuse.capture" : null;
    }

    /** Harm aimed at a position rather than a person — a projectile or other
     *  shot — still obeys the owner's protection of guarded private land. */
    public static boolean siegeBlocks(@Nullable Entity shooter, ServerLevel sl, BlockPos pos) {
        // A null shooter gets no side, so it is never held back.
        UUID owner = guardedOwnerAt(sl, pos);
        if (owner == null) return false;
        UUID a = harmSideOf(shooter);
        // A shooter with no side is not held back.
        if (a == null) return false;
        return sidesBlocked(sl, a, owner);
    }

    public static boolean isProtectedLand(ServerLevel sl, BlockPos pos) {
        UUID owner = guardedOwnerAt(sl, pos);
        // Unlike sidesBlocked, this ignores treaties and who is acting. For example, in CHOICE
        // mode a plot whose owner has PvP on is not protected land.
        return owner != null && (PvpConfig.mode() == PvpConfig.Mode.OFF
                || !PvpStatus.isPvp(sl, owner));
    }

    @Nullable
    private static UUID guardedOwnerAt(ServerLevel sl, BlockPos pos) {
        // In OPEN mode no owner is guarded, so siegeBlocks and isProtectedLand are always false,
        // even when a treaty is live.
        if (PvpConfig.mode() == PvpConfig.Mode.OPEN) return null;
        // Only x and z are looked up, so a plot covers its whole column.
        UUID owner = Territories.privateOwnerAt(sl, pos.m_123341_(), pos.m_123343_());
        return owner == null || Territories.abandonedAt(sl, pos.m_123341_(), pos.m_123343_()) ? null : owner;
    }

    /** An abandoned plot's contents are open to whoever can reach them. */
    public static boolean abandonedOpen(ServerLevel sl, BlockPos pos) {
        return PvpConfig.mode() != PvpConfig.Mode.OPEN
                && Territories.abandonedAt(sl, pos.m_123341_(), pos.m_123343_());
    }

    /** Whether {@code p} is kept off another side's private, non-abandoned
     *  plot at {@code pos}. Creative players are never blocked. */
    public static boolean privateBlocks(Player p, BlockPos pos) {
        if (PvpConfig.mode() == PvpConfig.Mode.OPEN || p.m_7500_()) return false;
        if (!(p.m_9236_() instanceof ServerLevel sl)) return false;
        UUID owner = Territories.privateOwnerAt(sl, pos.m_123341_(), pos.m_123343_());
        if (owner == null || owner.equals(p.m_20148_())) return false;
        if (Territories.abandonedAt(sl, pos.m_123341_(), pos.m_123343_())) return false;
        // Faction members may use each other's plots, while a no-harm treaty partner is kept off
        // even when both sides have PvP on.
        return sidesBlocked(sl, p.m_20148_(), owner);
    }

}
