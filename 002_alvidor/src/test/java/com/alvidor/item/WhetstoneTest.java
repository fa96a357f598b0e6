package com.alvidor.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** A joined player's whetstone hones the worn blade in the other hand, by a tenth of its durability at no smithing skill. */
class WhetstoneTest {

    @Test
    void aWhetstoneHonesTheBladeInTheOtherHand() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer p = h.join("Alice");
        ItemStack blade = new ItemStack(KenshiItems.saber());
        assertEquals(250, blade.m_41776_(), "the blade's durability is its tier's uses");
        blade.m_41721_(200);
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(KenshiItems.WHETSTONE.get()));
        p.m_21008_(InteractionHand.OFF_HAND, blade);

        p.m_21120_(InteractionHand.MAIN_HAND).m_41720_().m_7203_(p.m_9236_(), p, InteractionHand.MAIN_HAND);
        assertEquals(175, p.m_21120_(InteractionHand.OFF_HAND).m_41773_());
    }
}
