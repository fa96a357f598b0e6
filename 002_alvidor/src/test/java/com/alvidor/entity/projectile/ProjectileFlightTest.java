/*
 * Shares one server, one player and one stone wall across all tests. The wall fills x 12 to 15, y
 * 0 to 5 and z -3 to 3, so a projectile launched east from x 0.5 meets it after about 11 blocks.
 * The fly helper adds a projectile to the level and ticks it until it stops, and each test then
 * reads where it ended. The catapult test stands at (-20.5, 20.5), away from that line of fire.
 */
package com.alvidor.entity.projectile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import com.alvidor.TestHost;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.item.KenshiItems;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A siege bolt, a harpoon and a thrown weapon fly through the ticking world and land: in a wall (a siege bolt breaks through at most two blocks) or in a body. */
class ProjectileFlightTest {
    static Main h;
    static ServerLevel level;
    static ServerPlayer alice;

    @BeforeAll
    static void start() throws Exception {
        h = TestHost.server(1);
        alice = h.join("Alice");
        level = h.server().m_129783_();
        // 4 × 6 × 7 = 168 stone blocks.
        for (int x = 12; x < 16; x++) for (int y = 0; y < 6; y++) for (int z = -3; z <= 3; z++) level.m_46597_(new BlockPos(x, y, z), Blocks.f_50069_.m_49966_());
    }

    /**
     * Ticks until f_36703_ is set, the entity is removed, or 60 ticks pass, whichever comes first;
     * the caller's asserts tell which exit was taken.
     */
    private void fly(AbstractArrow a) {
        level.m_7967_(a);
        for (int i = 0; i < 60 && !a.f_36703_ && !a.m_213877_(); i++) h.tick();
    }

    @Test
    void aSiegeBoltLodgesInTheWall() {
        SiegeBoltEntity bolt = new SiegeBoltEntity(level, 0.5, 2.5, 0.5);
        bolt.m_5602_(alice);
        // Aimed along +x, toward the wall.
        bolt.m_6686_(1, 0, 0, 2f, 0f);
        fly(bolt);
        assertTrue(bolt.f_36703_, "the bolt lies in the wall: " + bolt.m_20182_());
        // The wall starts at x 12, so a value above 11.5 means the bolt reached the wall and did
        // not stop short.
        assertTrue(bolt.m_20185_() > 11.5, "where the wall stands: " + bolt.m_20182_());
    }

    @Test
    void aThrownWeaponSticksInTheWall() {
        ThrownWeaponEntity thrown = new ThrownWeaponEntity(level, alice, new ItemStack(KenshiItems.saber()), 6f);
        thrown.m_6034_(0.5, 2.5, 0.5);
        thrown.m_6686_(1, 0.05, 0, 1.5f, 0f);
        fly(thrown);
        assertTrue(thrown.isStuck(), "the weapon sticks in the wall");
        assertTrue(thrown.m_20185_() > 11.5);
    }

    @Test
    void aHarpoonLandsInABody() {
        HumanEntity target = KenshiEntities.HUMAN.get().m_20615_(level);
        // The target stands at x 6.5, between the launch point and the wall, so the harpoon meets
        // the body first.
        target.m_6034_(6.5, 1, 0.5);
        level.m_7967_(target);
        HarpoonEntity harpoon = new HarpoonEntity(level, 0.5, 2.2, 0.5);
        harpoon.m_5602_(alice);
        harpoon.m_36781_(6.0);
        harpoon.m_6686_(1, 0, 0, 2f, 0f);
        fly(harpoon);
        // Removal is one of fly's exits, and f_36703_ stays false, which tells a hit in the body
        // from a hit in the wall.
        assertTrue(harpoon.m_213877_(), "the harpoon is spent in the body");
        LimbHealthData limbs = target.getLimbs();
        // Any limb below its maximum counts as hurt.
        assertTrue(Arrays.stream(LimbType.values()).anyMatch(t -> limbs.getHp(t) < limbs.getMaxHp(t)), "the body is hurt");
        assertFalse(harpoon.f_36703_);
    }

    /** A catapult broken by ordinary damage lets its mob gunner go: its gunner flag and move order are cleared. */
    @Test
    void aBrokenCatapultReleasesItsGunner() {
        com.alvidor.entity.siege.CatapultEntity cat = KenshiEntities.CATAPULT.get().m_20615_(level);
        cat.m_6034_(-20.5, 1, 20.5);
        level.m_7967_(cat);
        HumanEntity gunner = KenshiEntities.HUMAN.get().m_20615_(level);
        gunner.m_6034_(-20.5, 1, 20.5);
        level.m_7967_(gunner);
        // Seating must succeed first, since the gunner flag and move order only matter for a
        // mounted mob.
        assertTrue(gunner.m_7998_(cat, true), "the mob takes the engine's seat");
        gunner.siege().gunner(true);
        gunner.siege().moveToId(cat.m_19879_());
        h.tick();
        // An ordinary damage source with an amount large enough to break the engine in one hit, as
        // the next assert expects.
        cat.m_6469_(level.m_269111_().m_269264_(), 10000f);
        assertTrue(cat.m_213877_(), "the catapult is broken");
        assertFalse(gunner.m_20159_(), "the gunner is off the engine");
        assertFalse(gunner.siege().gunner(), "the gunner flag is cleared");
        assertTrue(gunner.siege().moveToId() < 0, "no move order toward the broken engine");
    }
}
