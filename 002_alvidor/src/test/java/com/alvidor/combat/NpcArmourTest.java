package com.alvidor.combat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;
import host.Main;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** NPC armour in combat: a human NPC put in the host's iron ({@code kenshi mob armor iron}) loses
 *  less of its body to the same thrown katana than one in nothing. */
class NpcArmourTest {

    @Test
    void ironSparesTheStruckPart() throws Exception {
        Main h = TestHost.server(1);
        h.console(new BufferedReader(new StringReader(String.join("\n", "fill -8 -65 -2 8 -65 6 minecraft:stone",
                "join Ana", "op Ana", "give Ana alvidor:katana", "give Ana alvidor:katana",
                "tp Ana -3.5 -64 3.5", "as Ana kenshi spawn human", "as Ana kenshi mob armor clear", "as Ana kenshi mob weapon clear",
                "tp Ana -3.5 -64 0.5", "drop Ana",
                "tp Ana 3.5 -64 3.5", "as Ana kenshi spawn human", "as Ana kenshi mob armor iron", "as Ana kenshi mob weapon clear",
                "tp Ana 3.5 -64 0.5", "select Ana 2", "drop Ana"))));
        KenshiMobBase bare = null, iron = null;
        for (Entity e : h.server().m_129783_().m_8583_())
            if (e instanceof KenshiMobBase m) {
                if (m.m_6844_(EquipmentSlot.HEAD).m_41720_() == Items.f_42468_) iron = m;
                else bare = m;
            }
        for (int i = 0; i < 200 && (lost(bare) == 0 || lost(iron) == 0); i++) h.tick();

        assertTrue(lost(iron) > 0, "the katana struck the one in iron");
        assertTrue(lost(iron) < lost(bare), "iron spared the body: " + lost(iron) + " lost against " + lost(bare));
    }

    /** What the blows took from the mob's body, part by part. */
    private static float lost(KenshiMobBase mob) {
        LimbHealthData limbs = mob.getLimbs();
        float lost = 0;
        for (LimbType t : LimbType.values()) lost += limbs.getMaxHp(t) - limbs.getHp(t);
        return lost;
    }
}
