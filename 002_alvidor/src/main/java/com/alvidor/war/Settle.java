package com.alvidor.war;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.territory.Territories;
import com.alvidor.util.LoadedChunks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The SETTLE stage: closing a campaign that has come back to its origin.
 */
public final class Settle {

    private Settle() {
    }

    /** Handler for {@link Stage#SETTLE} in {@link Stages}. */
    static final class AtHome implements StageHandler {
        @Override
        public long limit(ServerLevel level, Campaign c) {
            // No time limit, the same value as Stage.NO_LIMIT. SETTLE waits as long as the gates
            // stay unloaded, and its fallback would be SETTLE anyway.
            return Long.MAX_VALUE;
        }

        @Override
        public Step tick(ServerLevel level, Campaign c, long now, long dt) {
            // The stage ends only once home() reports the campaign closed. While the home chunk is
            // unloaded it returns null and the stage keeps waiting.
            return home(level, c) ? new Step(Stage.CLOSED, "сданы дома") : null;
        }
    }

    /* ------------------- mission end ------------------- */

    /**
     * Closes a band that reached home.
     * <p>
     * A player's band (not a levy) stands up next to the gates, its cargo goes into the
     * chests around home, or is dropped at the gates if the owner is gone. Any other band
     * is closed by {@link #npcHome}. Returns false while the home chunk is not loaded,
     * true once the campaign is closed.
     */
    static boolean home(ServerLevel level, Campaign c) {
        BlockPos home = new BlockPos(c.origin.x(), c.origin.y(), c.origin.z());
        // the gates are in a chunk that is not loaded: wait until it is
        if (!LoadedChunks.chunk(level, home.m_123341_() >> 4, home.m_123343_() >> 4)) {
            return false;
        }
        if (c.owner != null && !c.levy) { /* player's band: stand up next to the gates and settle the account */
                PlayerSquadData psd = PlayerSquadData.get(level);
                int stood = standUp(level, c, home);
                // The goods are copied into a new list before the cargo lists are cleared.
                // Clearing first would leave nothing to count, store or drop.
                List<ItemStack> goods = new ArrayList<>(c.cargo.loot());
                goods.addAll(c.cargo.train());
                c.cargo.loot().clear();
                c.cargo.train().clear();
                int units = 0;
                // Counts items, not stacks. Stacks of 64 and 10 give 74 units.
                for (ItemStack s : goods) {
                    units += s.m_41613_();
                }
                // For a dead owner the depot is never called and stored stays 0, so every item is
                // dropped below.
                int stored = c.ownerGone ? 0 : Depot.unload(level, home, Territories.beaconRadius(level, c.owner), goods);
                if (c.ownerGone) { // nobody to store it for: the goods are dropped at the gates
                    for (ItemStack s : goods) {
                        level.m_7967_(new ItemEntity(level, home.m_123341_() + 0.5, home.m_123342_() + 1.2, home.m_123343_() + 0.5, s));
                    }
                }
                psd.m_77762_();
                WarLog.note(c, "сдача дома: встали " + stood + " из " + c.startCount
                        + ", обоз и добыча " + units + " ед., в сундуки " + stored
                        + (c.ownerGone ? ", хозяин погиб - бойцы скитальцы" : ""));
                ServerPlayer sp = Campaigns.ownerOnline(level, c);
                // Only a living owner who is online is told. The key shows whether there were no
                // goods, all were stored, or some stayed on the cart.
                if (sp != null && !c.ownerGone) {
                    sp.m_5661_(Component.m_237110_(
                            units == 0 ? "alvidor.war.home"
                                    : stored == units ? "alvidor.war.home_stored" : "alvidor.war.home_cart",
                            stood, c.target.name()), false);
                }
                return true;
            } else {
            return npcHome(level, c);
        }
    }

    /**
     * Unfolds every fighter of the roster around the gates and puts them back into
     * their squads, then releases the campaign's squads. Returns how many stood up.
     */
    public static int standUp(ServerLevel level, Campaign c, BlockPos home) {
        PlayerSquadData psd = PlayerSquadData.get(level);
        int stood = 0;
        int slot = 0;
        // Iterates a copy because c.remove changes the roster during the loop.
        for (Fighter f : new ArrayList<>(c.roster())) {
            // golden angle spiral keeps the spots apart
            double ang = slot * 2.399963;
            double rad = 2.0 + Math.sqrt(slot) * 1.5;
            int x = home.m_123341_() + (int) Math.round(Math.cos(ang) * rad);
            int z = home.m_123343_() + (int) Math.round(Math.sin(ang) * rad);
            slot++;
            // column not loaded: use the gate itself
            if (!LoadedChunks.column(level, x, z)) {
                x = home.m_123341_();
                z = home.m_123343_();
            }
            int y = LoadedChunks.surfaceOr(level, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z,
                    home.m_123342_());
            // More than 6 blocks above or below the gate counts as unreliable, and the gate's own
            // level is used instead.
            if (Math.abs(y - home.m_123342_()) > 6) {
                y = home.m_123342_(); // surface too far from the gate level
            }
            KenshiMobBase mob = Fold.unfold(level, f, x + 0.5, y, z + 0.5, 0f);
            // The fighter leaves the roster even when unfolding fails. A null mob is just not
            // counted and not enlisted.
            c.remove(f.id);
            if (mob == null) {
                continue;
            }
            stood++;
            enlistBack(level, psd, c, f, mob);
        }
        // Squads are released only after every fighter has been enlisted back.
        Campaigns.releaseSquads(level, c);
        return stood;
    }

    /**
     * Puts an unfolded fighter back into the owner's squad it came from, or into the
     * owner's reserve if that squad is gone. If the owner is gone, the mob leaves player service.
     */
    private static void enlistBack(ServerLevel level, PlayerSquadData psd, Campaign c,
                                   Fighter f, KenshiMobBase mob) {
        if (c.ownerGone) {
            mob.leavePlayerService();
            return;
        }
        // A fighter with no home squad, or whose squad is gone, goes to the owner's reserve.
        Squad sq = f.homeSquad == null ? null : psd.findSquad(c.owner, f.homeSquad);
        if (sq == null) {
            sq = psd.reserve(c.owner);
        }
        if (!sq.getMembers().contains(f.id)) { // may already be listed
            sq.getMembers().add(f.id);
        }
        mob.setOwnerUUID(c.owner);
        mob.setSquadId(sq.getId());
    }

    /**
     * NPC return: a local band goes back to its garrison, and the roster is cleared.
     */
    private static boolean npcHome(ServerLevel level, Campaign c) {
        if (c.legion == 0) { // local band: back to its garrison
            Intercept.backToGarrison(level, c);
        }
        // Works on a copy for the same reason as standUp: remove changes the roster.
        for (Fighter f : new ArrayList<>(c.roster())) {
            c.remove(f.id);
        }
        WarLog.note(c, "поход вернулся в " + c.origin.name() + " - снова стража");
        return true;
    }

}
