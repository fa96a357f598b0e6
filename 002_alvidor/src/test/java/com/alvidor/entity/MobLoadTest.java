package com.alvidor.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;
import java.util.UUID;

import com.alvidor.TestHost;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.factions.FactionId;
import host.Main;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** Race mobs: loading a saved body. An old save with an owner but no role comes back as a recruit;
 *  a wild fishman saved under another faction goes back to its race's, an owned one keeps the player's. */
class MobLoadTest {

    @Test
    void oldOwnedBodiesBecomeRecruitsAndWildFishmenRejoinTheirRace() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = new ServerLevel(h.server(), null);
        UUID owner = UUID.randomUUID();

        CompoundTag old = new CompoundTag();
        old.m_128362_("KenshiOwnerUUID", owner);
        HumanEntity human = KenshiEntities.HUMAN.get().m_20615_(level);
        human.m_7378_(old);
        assertEquals(BehaviorRole.RECRUIT, human.brain().role());
        assertEquals(Optional.of(owner), human.getOwnerUUID());

        CompoundTag wild = new CompoundTag();
        wild.m_128359_("KenshiFactionId", FactionId.PLAYER.name());
        FishmanEntity fish = KenshiEntities.FISHMAN.get().m_20615_(level);
        fish.m_7378_(wild);
        assertEquals(FactionId.FISHMEN, fish.getFactionId());

        CompoundTag owned = wild.m_6426_();
        owned.m_128362_("KenshiOwnerUUID", owner);
        FishmanEntity tame = KenshiEntities.FISHMAN.get().m_20615_(level);
        tame.m_7378_(owned);
        assertEquals(FactionId.PLAYER, tame.getFactionId());
        assertEquals(BehaviorRole.RECRUIT, tame.brain().role());
    }
}
