/*
 * Checks each KenshiMobBase loaded from disk that is bound to a guard home and slot and has no
 * owner. If its "city:" home no longer names a town, or PatrolSim says another UUID owns its slot,
 * the mob is flagged slotDuplicate. If the slot has no owner yet, this body claims it.
 */
package com.alvidor.entity.npc;

import com.alvidor.AlviDor;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SlotBodyGuard {

    private SlotBodyGuard() {}

    /**
     * Answers true when no biome source is active or no named sites exist for this level, so
     * bodies are never flagged while sites cannot be computed; otherwise it rebuilds the terrain
     * function and looks for a town with that exact name.
     */
    private static boolean cityExists(ServerLevel level, String name) {
        KenshiBiomeSource bs =
                KenshiBiomeSource.getActiveInstance();
        if (bs == null || !CitySites.hasNamed(level.m_7328_()))
            return true;
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(
                        bs.getSeedOffset(), bs.getIslandScale());
        for (CitySites.City c :
                CitySites.named(level.m_7328_(), tdf))
            if (c.town() && c.name().equals(name)) return true;
        return false;
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only bodies loaded from disk are checked, because NpcFactory.spawn claims slots for
        // freshly spawned ones itself.
        if (!event.loadedFromDisk()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof KenshiMobBase m)) return;

        String home = m.brain().guardHome();
        int slot = m.brain().guardSlot();
        if (home == null || home.isEmpty() || slot < 0) return;
        if (m.getOwnerUUID().isPresent()) return;

        // substring(5) strips the "city:" prefix, and only town sites can match the remaining
        // name.
        if (home.startsWith("city:") && !cityExists(level, home.substring(5))) {
            m.slotDuplicate = true;
            return;
        }

        PatrolSim sim = PatrolSim.get(level);
        UUID canon = sim.slotOwner(home, slot);

        // The first loaded body of an unclaimed slot becomes its canonical owner.
        if (canon == null) {
            sim.claimSlot(home, slot, m.m_20148_());
            return;
        }
        if (canon.equals(m.m_20148_())) return;
        m.slotDuplicate = true;
        AlviDor.LOGGER.debug(
                "[SlotBodyGuard] лишнее тело {} слота {}|{} уберётся", m.m_20148_(), home, slot);
    }
}
