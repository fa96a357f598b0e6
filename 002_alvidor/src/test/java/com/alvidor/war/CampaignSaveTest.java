/*
 * Checks campaign save data and the scripted siege. On load, a campaign with an unknown stage and
 * a pending-body key that is not a UUID are dropped, while the other campaign, the migration flag
 * and the real pending entry remain. In the Kenshi world, the scripted siege must reach its camp.
 * raid builds the sample campaign that CampaignWipeTest also uses.
 */
package com.alvidor.war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.UUID;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** War campaigns: a damaged campaign record in the save is skipped alone; the others, the migration flag and the pending bodies load; from the
 *  Kenshi world's start the scripted siege of The Hub marches, reaches the city and pitches its camp. */
class CampaignSaveTest {

    /**
     * A raid with one enlisted fighter, starting from a beacon origin at (10, 64, 10) and aimed at
     * Stack.
     */
    static Campaign raid(UUID owner) {
        Campaign c = new Campaign(UUID.randomUUID(), Campaign.Kind.RAID, owner, "PLAYER",
                Campaign.Intent.CAPTURE, Campaign.Stance.RESOLUTE,
                new Campaign.Origin("beacon", 10, 64, 10),
                new Campaign.Target("Stack", "city:Stack", 500, 70, -300, 48, null, null), new Cargo(), 1);
        c.enlist(new Fighter(UUID.randomUUID(), null, "Beep", new CompoundTag()));
        return c;
    }

    @Test
    void oneBrokenCampaignDoesNotTakeTheOthers() {
        UUID owner = UUID.randomUUID(), body = UUID.randomUUID();
        CampaignData d = new CampaignData();
        Campaign good = raid(owner), bad = raid(owner);
        // Entering CAMP at tick 100 with a span of 2000 gives the deadline 2100 that is checked
        // after loading.
        good.advance(Stage.CAMP, "test", 100, 2_000);
        d.add(good);
        d.add(bad);
        d.legacyMigrated = true;
        d.legacyPending.put(body, true);
        CompoundTag saved = d.m_7176_(new CompoundTag());
        // 10 is the NBT compound tag type; each entry holds one campaign.
        ListTag list = saved.m_128437_("campaigns", 10);
        for (int i = 0; i < list.size(); i++)
            if (list.m_128728_(i).m_128342_("id").equals(bad.id)) list.m_128728_(i).m_128359_("stage", "NO_SUCH_STAGE");
        // A key that is not a UUID; the reloaded map must hold just the one real body.
        saved.m_128469_("legacyPending").m_128379_("not-a-uuid", false);

        CampaignData back = CampaignData.load(saved);
        assertNull(back.byId(bad.id));
        Campaign c = back.byId(good.id);
        assertEquals(Stage.CAMP, c.stage());
        assertEquals(2_100, c.stageDeadline());
        assertEquals(1, c.roster().size());
        assertEquals(good.target, c.target);
        // ofOwner finds only the good campaign, although both were saved for the same owner.
        assertEquals(1, back.ofOwner(owner).size());
        assertTrue(back.legacyMigrated);
        assertEquals(Map.of(body, true), back.legacyPending);
    }

    @Test
    void theHubsScriptedSiegePitchesItsCampFromTheStart() throws Exception {
        Main h = TestHost.kenshi();
        TestHost.enterAtTheHub(h, "Alice");
        ServerLevel overworld = h.server().m_129783_();
        Campaign siege = null;
        // Ticks until a scripted campaign has passed APPROACH, for at most 2000 ticks.
        for (int i = 0; i < 2000 && (siege == null || siege.stage().ordinal() <= Stage.APPROACH.ordinal()); i++) {
            h.tick();
            // orElse keeps the last campaign seen if none is found on this tick.
            siege = CampaignData.get(overworld).all().stream().filter(c -> c.scripted).findFirst().orElse(siege);
        }
        assertTrue(siege != null && siege.journal().stream().anyMatch(e -> e.stage() == Stage.CAMP), siege == null ? "no siege" : siege.journal().toString());
    }
}
