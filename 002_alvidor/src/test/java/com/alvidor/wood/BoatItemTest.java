/*
 * Has Alice look down at a stone block and use an ironwood boat item, then an ironwood chest boat
 * item. Each must put an entity of that wood; the boat must rest on top of the block, and its
 * stack must be used up.
 */
package com.alvidor.wood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Wood: a player using a boat item while looking at the ground in reach puts a boat, or a chest boat, of that wood there. */
class BoatItemTest {

    @Test
    void boatIsPutWhereThePlayerLooks() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        ServerPlayer alice = h.join("Alice");
        // Stone one below foot level and two blocks along +z, in front of her.
        BlockPos ground = alice.m_20183_().m_7918_(0, -1, 2);
        level.m_46597_(ground, Blocks.f_50069_.m_49966_());
        alice.m_7678_(alice.m_20185_(), alice.m_20186_(), alice.m_20189_(), 0f, 45f); // facing +z, looking down
        ItemStack boat = new ItemStack(KenshiWoodBlocks.BOAT_ITEMS.get(KWood.IRONWOOD).get());
        alice.m_21008_(InteractionHand.MAIN_HAND, boat);

        // The item's use method is called directly, with no click.
        boat.m_41720_().m_7203_(level, alice, InteractionHand.MAIN_HAND);
        // get(0) takes the first boat in the level; none existed before this use.
        KenshiBoat put = level.m_45976_(KenshiBoat.class, null).get(0);
        assertEquals(KWood.IRONWOOD, put.wood());
        // The boat rests on the block's top face, one above its y.
        assertEquals(ground.m_123342_() + 1, put.m_20186_(), 1e-6);
        assertTrue(boat.m_41619_(), "the boat item is used up");

        // The chest boat goes into the main hand after the first stack is empty; use is then
        // called on whatever the hand holds.
        alice.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(KenshiWoodBlocks.CHEST_BOAT_ITEMS.get(KWood.IRONWOOD).get()));
        alice.m_21120_(InteractionHand.MAIN_HAND).m_41720_().m_7203_(level, alice, InteractionHand.MAIN_HAND);
        // Only the chest boat's wood is checked, not its height.
        assertEquals(KWood.IRONWOOD, level.m_45976_(KenshiChestBoat.class, null).get(0).wood());
    }
}
