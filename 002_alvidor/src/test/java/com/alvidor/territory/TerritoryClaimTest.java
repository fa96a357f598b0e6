/*
 * Checks player territory in two ways. The first test drives claim data directly: beacons own
 * squares around them, the older beacon wins an overlap, and claims survive a save and load. The
 * second runs a live server in which a downed offender on claimed land draws exactly one arresting
 * guard from the owner's squad.
 */
package com.alvidor.territory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.alvidor.TestHost;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.cage.CageBlock;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.law.Deed;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import org.junit.jupiter.api.Test;

/** Player territory — a beacon claims a square of its held radius; the older beacon wins an overlap; claims persist;
 *  a downed offender on the land gets one arresting guard, not one more each pass. */
class TerritoryClaimTest {

    @Test
    void beaconSquaresClaimLandAndTheOlderWinsAndPersists() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        TerritoryData td = TerritoryData.load(new CompoundTag());
        // Beacons 20 blocks apart on x; a is activated first, so it is the older in any overlap.
        td.activate(a, new BlockPos(100, 70, 100));
        td.activate(b, new BlockPos(120, 70, 100));
        // Only b gets a claimed radius; a keeps the base radius, as the next line asserts.
        td.setClaimedRadius(b, 30);
        assertEquals(Territories.BASE_RADIUS, Territories.heldRadius(td, a));
        // (116, 84) is 16 from a's beacon on both axes and also inside b's square (90..150,
        // 70..130), so a wins as the older.
        assertEquals(a, td.ownerAt(116, 84, o -> Territories.heldRadius(td, o)));
        assertNull(td.ownerAt(117 + 30 + 10, 100, o -> Territories.heldRadius(td, o)));
        // (117, 100) is 17 from a and 3 from b; b owning it shows a's square stops between 16 and
        // 17 blocks from its beacon.
        assertEquals(b, td.ownerAt(117, 100, o -> Territories.heldRadius(td, o)));
        // 30 off b's beacon on both axes, so the square's edge counts as inside.
        assertEquals(b, td.ownerAt(150, 130, o -> Territories.heldRadius(td, o)));
        // A round trip through a saved tag; the checks below read only the reloaded copy.
        TerritoryData back = TerritoryData.load(td.m_7176_(new CompoundTag()));
        // (110, 100) lies in both squares, and a still wins, so the age order survives the reload.
        assertEquals(a, back.ownerAt(110, 100, o -> Territories.heldRadius(back, o)));
        assertEquals(30, Territories.heldRadius(back, b));
        // Removing a beacon by its position returns its owner; then b takes (110, 100), which is
        // 10 from its own beacon.
        assertEquals(a, back.deactivateAt(new BlockPos(100, 70, 100)));
        assertEquals(b, back.ownerAt(110, 100, o -> Territories.heldRadius(back, o)));
    }

    @Test
    void aDownedOffenderGetsOneArrestingGuard() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer bob = h.join("Bob");
        ServerLevel level = bob.m_284548_();
        BlockPos at = bob.m_20183_();
        TestHost.floor(level, at, 12);
        UUID owner = UUID.randomUUID();
        // A beacon at Bob's own position, so he stands on the owner's land.
        TerritoryData.get(level).activate(owner, at);
        BlockPos cage = at.m_7918_(3, 0, 3);
        level.m_46597_(cage, KenshiBlocks.CAGE.get().m_49966_());
        // The cage is two blocks high: the default lower half, with its UPPER half on the block
        // above.
        level.m_46597_(cage.m_7494_(), KenshiBlocks.CAGE.get().m_49966_().m_61124_(CageBlock.HALF, DoubleBlockHalf.UPPER));
        Squad squad = new Squad(UUID.randomUUID(), "guards");
        squad.setCategory(Squad.Category.CITY);
        squad.setCityRole(Squad.CityRole.GUARD);
        // A city squad in the guard role, registered under the land's owner.
        PlayerSquadData.get(level).addSquad(owner, squad);
        List<KenshiMobBase> guards = new ArrayList<>();
        for (int i = 0; i < 2; i++) {                                       // out of an execution's reach (6 blocks)
            KenshiMobBase g = KenshiEntities.HUMAN.get().m_20615_(level);
            g.m_6034_(at.m_123341_() + 9 + i, at.m_123342_(), at.m_123343_());
            level.m_7967_(g);
            squad.getMembers().add(g.m_20148_());
            // Each guard is tied to the owner and to the squad from both sides: the squad's member
            // list and the mob's squad id.
            g.setOwnerUUID(owner);
            g.setSquadId(squad.getId());
            guards.add(g);
        }
        // An assault case at the owner's settlement makes Bob an offender there.
        CrimeData.get(level).addCase(bob.m_20148_(), "settlement:" + owner, "test", LawAuthority.atSettlement(level, owner),
                Deed.ASSAULT, "test", 6000, 0, false, level.m_46467_());
        LimbHealthData limbs = PlayerLimbState.get(bob);
        // 150 damage to the chest downs Bob; the changed limbs are written back before the check.
        limbs.damageLimb(LimbType.CHEST, 150f, false);
        PlayerLimbState.set(bob, limbs);
        assertTrue(BodyRules.isDown(bob));

        // Two passes: the count below must stay at one, so the second pass may not send another
        // guard.
        SettlementGuardDirector.tick(level);
        SettlementGuardDirector.tick(level);
        assertEquals(1, guards.stream().filter(g -> g.arrestTargetId == bob.m_19879_()).count());
        // Runs last, so a failing assertion above skips it.
        SettlementGuardDirector.clearAll();
    }
}
