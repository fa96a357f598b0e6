package com.alvidor.war.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvidor.TestHost;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.flight.ElytraGear;
import com.alvidor.entity.ai.path.StepUpTest;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/**
 * Siege crews, stormers: a mob spawned by /ks and posted, as a siege holds its crews and stormers
 * ({@link Battery#hold}), on a platform one block up (both laid with fill) walks there through its siege crew goal,
 * up the step, and settles on its post.
 */
class SiegeHoldStepTest {

    /** One host a JVM (the host keeps global state): the cases share it. */
    private static Main host;

    private static Main host() throws Exception {
        return host != null ? host : (host = TestHost.server(1));
    }

    @Test
    void aPostedMobClimbsTheStepToItsPost() throws Exception {
        Main h = host();
        BlockPos at = h.join("Alice").m_20183_();
        KenshiMobBase mob = StepUpTest.humanBeforeAStep(h, at);
        BlockPos post = at.m_7918_(8, 1, 0);
        Battery.hold(mob, post, h.server().m_129783_().m_46467_());
        StepUpTest.assertWalksOnto(h, mob, post, 1.14);                     // a post is settled within 1.14 blocks
    }

    /** A winged flier lands while its full pouch has no room for its raised rockets; once room is made, they go
     *  back and the item it held in its offhand returns. */
    @Test
    void aFlierWithAFullPouchGetsItsOffhandBack() throws Exception {
        ServerLevel level = host().server().m_129783_();
        HumanEntity mob = KenshiEntities.HUMAN.get().m_20615_(level);
        mob.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42398_));
        mob.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42741_));
        SimpleContainer pouch = mob.getPersonalInventory();
        pouch.m_19173_(new ItemStack(Items.f_42688_, 16));
        ElytraGear.raiseRocket(mob);
        assertEquals(Items.f_42688_, mob.m_21206_().m_41720_(), "the rockets are raised");
        for (int i = 0; i < pouch.m_6643_(); i++)
            if (pouch.m_8020_(i).m_41619_()) pouch.m_6836_(i, new ItemStack(Items.f_41905_, 64));
        ElytraGear.lowerRocket(mob);                                         // the pouch is full: the rockets stay
        for (int i = 0; i < pouch.m_6643_(); i++)
            if (pouch.m_8020_(i).m_150930_(Items.f_41905_)) pouch.m_6836_(i, ItemStack.f_41583_);
        ElytraGear.lowerRocket(mob);
        assertEquals(Items.f_42398_, mob.m_21206_().m_41720_(), "the stashed stick is back in the offhand");
    }
}
