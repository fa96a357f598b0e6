package com.alvidor.animal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.combat.swing.AttackDir;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.item.KenshiItems;
import com.alvidor.network.AttackChargePacket;
import com.alvidor.production.KMaterial;
import host.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** A killed animal drops its hide. The leather its loot table drops (a goat's, as the mod's herd species'; a
 *  horse's, as the host's) becomes animal skin and goes into the corpse's loot. Alice kills a goat hatched from her egg
 *  and the saddled horse of {@code kenshi debug horse} with her katana's swings (the swing system takes a plain hit over). */
class AnimalHidesTest {

    @Test
    void aKilledGoatAndHorseLeaveTheirHidesInTheirCorpses() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer alice = h.join("Alice");
        h.console(new BufferedReader(new StringReader("op Alice\n")));
        TestHost.floor(alice.m_284548_(), alice.m_20183_(), 4);
        Mob goat = AnimalTickTest.hatch(h, alice, AnimalSpecies.GOAT, alice.m_20183_().m_7918_(0, 0, 2));
        alice.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(KenshiItems.KENSHI_WEAPONS.get("katana").get()));
        for (int i = 0; i < 40; i++) h.tick(); // the katana is drawn
        kill(h, alice, goat);
        assertEquals(1, skins(goat), "the goat's hide lies in its corpse");

        int skins = 0;
        for (int i = 0; i < 10 && skins == 0; i++) { // a horse drops no leather at times
            h.console(new BufferedReader(new StringReader("as Alice kenshi debug horse\n")));
            Mob horse = alice.m_9236_().m_45976_(Horse.class, null).stream().filter(Horse::m_6084_).findFirst().orElseThrow();
            kill(h, alice, horse);
            skins = skins(horse);
        }
        assertTrue(skins > 0, "a horse's hide lies in its corpse");
    }

    /** Alice's katana swings, as her client sends them, at the mob held still where she looks, until it dies. */
    private static void kill(Main h, ServerPlayer alice, Mob mob) {
        mob.f_21345_.m_262460_(g -> true); // no goals of its own: it stands for the blows
        mob.f_21346_.m_262460_(g -> true);
        for (int i = 0; i < 40 && mob.m_6084_(); i++) {
            mob.m_6034_(alice.m_20185_(), alice.m_20186_(), alice.m_20189_() + 1.5);
            alice.m_146926_(((CombatMobEntity) mob).isDown() ? 40f : 0f); // she looks down at one that lies down
            TestHost.send(alice, new AttackChargePacket(AttackChargePacket.START, AttackDir.RIGHT));
            for (int t = 0; t < 10; t++) h.tick();
            TestHost.send(alice, new AttackChargePacket(AttackChargePacket.RELEASE, AttackDir.RIGHT));
            for (int t = 0; t < 40; t++) h.tick();
        }
        assertFalse(mob.m_6084_(), "the swings killed it");
    }

    private static int skins(Mob corpse) {
        var loot = ((KenshiAnimalEntity) corpse).body().loot();
        int n = 0;
        for (int i = 0; i < loot.m_6643_(); i++) if (loot.m_8020_(i).m_150930_(KMaterial.ANIMAL_SKIN.item())) n += loot.m_8020_(i).m_41613_();
        return n;
    }
}
