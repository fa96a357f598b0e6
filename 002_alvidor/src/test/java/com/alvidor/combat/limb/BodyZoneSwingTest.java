package com.alvidor.combat.limb;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.factions.FactionId;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.SwingHitPacket;
import com.alvidor.skills.KenshiSkill;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Limbs, swings: with the shipped body rigs a mob's swing at another lands on a body zone,
 *  which the hit trail shown to a nearby player names. */
class BodyZoneSwingTest {

    @Test
    void aSwingAtAMobLandsOnABodyZone() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        ServerPlayer watcher = h.join("Alice");
        HumanEntity mob = KenshiEntities.HUMAN.get().m_20615_(level);
        HumanEntity foe = KenshiEntities.HUMAN.get().m_20615_(level);
        TestHost.floor(level, watcher.m_20183_(), 16); // mobs fall: a floor round the watcher, wide enough for the fight
        mob.m_6034_(0, watcher.m_20186_(), 0);
        foe.m_6034_(1, watcher.m_20186_(), 0);
        foe.setFactionId(FactionId.MADNESS);
        foe.setSkillLevel(KenshiSkill.MELEE_DEFENCE, 0); // the blow is not dodged
        level.m_7967_(mob);
        level.m_7967_(foe);
        mob.m_6710_(foe);
        assertTrue(!BodyZones.serverBoxesEmpty(foe), "the foe's rig gives its body zones");

        boolean zoned = false;
        for (int i = 0; i < 1200 && !zoned; i++) { // a generous bound: the foe may stagger the mob for a while first
            h.tick();
            zoned = KenshiPackets.CHANNEL.sentTo(watcher).stream()
                    .anyMatch(m -> m instanceof SwingHitPacket p && p.victimId == foe.m_19879_() && p.zone >= 0);
        }
        assertTrue(zoned, "the swing lands on a zone of the foe's body");
    }
}
