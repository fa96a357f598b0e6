package com.alvidor.animal;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.combat.limb.LimbType;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Animals: a goat hatched on open ground roams (a random spot on land, walked by its move control), and a
 *  bonedog hatched near it hunts it (the goat can be seen as an enemy; by day the night hunter notices prey close by) and
 *  bites it: the head of its rig sweeps the goat's parts, whose limbs take the blow. */
class AnimalHuntTest {

    /** One host a JVM (the host keeps global state): the cases share it. */
    private static Main host;

    private static Main host() throws Exception {
        return host != null ? host : (host = TestHost.server(1));
    }

    @Test
    void aGoatRoamsAndABonedogHuntsIt() throws Exception {
        Main h = host();
        ServerPlayer alice = h.join("Alice");
        BlockPos at = alice.m_20183_();
        TestHost.floor(alice.m_284548_(), at, 40);
        Mob goat = AnimalTickTest.hatch(h, alice, AnimalSpecies.GOAT, at.m_7918_(8, 0, 0));
        alice.m_6034_(at.m_123341_() - 30, at.m_123342_(), at.m_123343_());
        Vec3 from = goat.m_20182_();
        for (int i = 0; i < 4000 && goat.m_20238_(from) < 9; i++) {
            h.tick();
            Thread.sleep(2);                                   // its paths are searched on a worker thread
        }
        assertTrue(goat.m_20238_(from) >= 9, "the goat roamed");

        alice.m_6034_(at.m_123341_(), at.m_123342_(), at.m_123343_());
        Mob dog = AnimalTickTest.hatch(h, alice, AnimalSpecies.BONEDOG, BlockPos.m_274446_(goat.m_20182_()).m_7918_(-3, 0, 0));
        alice.m_6034_(at.m_123341_() - 30, at.m_123342_(), at.m_123343_());
        for (int i = 0; i < 600 && dog.m_5448_() != goat; i++) h.tick();
        assertSame(goat, dog.m_5448_(), "the bonedog hunts the goat");
        for (int i = 0; i < 1200 && !struck(goat); i++) {
            h.tick();
            Thread.sleep(2);
        }
        assertTrue(struck(goat), "the bonedog's bite lands on the goat's limbs");
    }

    @Test
    void aDownedBeastItFightsStaysItsMeal() throws Exception {
        ServerLevel level = host().server().m_129783_();
        KenshiBeast dog = (KenshiBeast) KenshiAnimals.type(AnimalSpecies.BONEDOG).m_20615_(level);
        KenshiBeast ape = (KenshiBeast) KenshiAnimals.type(AnimalSpecies.GORILLO).m_20615_(level);
        dog.m_6034_(200.5, -60, 0.5);
        ape.m_6034_(201.5, -60, 0.5);
        ape.body().get().triggerShock(60);                   // the gorillo is down
        AnimalFeastGoal<KenshiBeast> feast = new AnimalFeastGoal<>(dog);
        dog.m_6710_(ape);                                    // a bonedog does not hunt gorillos, but fights this one
        assertTrue(feast.m_8036_(), "the downed target becomes the meal");
        feast.m_8056_();
        assertTrue(feast.m_8045_(), "the meal is kept once the fight target is cleared");
    }

    /** Has a limb of the animal lost health? */
    private static boolean struck(Mob animal) {
        var limbs = ((KenshiAnimalEntity) animal).body().get();
        for (LimbType limb : LimbType.values()) if (limbs.getHp(limb) < limbs.getMaxHp(limb)) return true;
        return false;
    }
}
