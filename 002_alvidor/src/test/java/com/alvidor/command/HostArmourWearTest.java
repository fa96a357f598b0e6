/*
 * Scripts the console so Ana joins, is made operator, spawns a human and runs the mob armour
 * command as her. It then collects mobs in her bounding box grown by 10 blocks. Exactly one must
 * be found, wearing the four iron items from head to feet.
 */
package com.alvidor.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import host.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** {@code kenshi mob armor iron} dresses the human beside Ana in the host's four iron pieces, each in its slot. */
class HostArmourWearTest {
    @Test
    void mobArmorIronIsWornInItsSlots() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main h = TestHost.server(1, out);
        h.console(new BufferedReader(new StringReader("join Ana\nop Ana\nas Ana kenshi spawn human\nas Ana kenshi mob armor iron\n")));
        ServerPlayer ana = h.server().m_6846_().m_11255_("Ana");
        // Console output plus Ana's chat messages make up the failure text, so a refused or
        // misfiring command shows its reason.
        String said = out.toString(StandardCharsets.UTF_8) + TestHost.said(ana);
        List<KenshiMobBase> mobs = h.server().m_129783_().m_6443_(KenshiMobBase.class, ana.m_20191_().m_82400_(10), m -> true);
        // A second mob within the 10-block box would fail this count even if the armour were
        // right.
        assertEquals(1, mobs.size(), said);
        KenshiMobBase human = mobs.get(0);
        assertEquals(List.of(Items.f_42468_, Items.f_42469_, Items.f_42470_, Items.f_42471_), List.of(human.m_6844_(EquipmentSlot.HEAD).m_41720_(),
                human.m_6844_(EquipmentSlot.CHEST).m_41720_(), human.m_6844_(EquipmentSlot.LEGS).m_41720_(), human.m_6844_(EquipmentSlot.FEET).m_41720_()), said);
    }
}
