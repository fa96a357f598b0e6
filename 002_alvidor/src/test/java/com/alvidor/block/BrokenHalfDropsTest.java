/*
 * Places a barn door and a repair bed from a joined player's hand and finds their halves by
 * scanning the level. It then hits the door's non-master half and the bed's head, and counts the
 * items on the ground to check each gives one. A second repair bed is then set off by tnt placed
 * so that only its head lies within the blast. The test ticks until that head is gone and checks
 * that the bed items on the ground now total two.
 */
package com.alvidor.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.block.door.KenshiBarnDoorBlock;
import com.alvidor.item.KenshiItems;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.properties.BedPart;

import org.junit.jupiter.api.Test;

/** Breaking the half of a door or repair bed that gives no item (by hand, or a blast on the bed's head alone) breaks the other half with its drop: one item. */
class BrokenHalfDropsTest {

    @Test
    void theUpperDoorPartAndTheBedHeadDropOne() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        // The two uses go to opposite corners, (3, -65, 3) and (-3, -65, -3), so the door and the
        // bed cannot touch.
        console(h, "join Ana", "fill -8 -65 -8 8 -65 8 minecraft:stone", "give Ana alvidor:kenshi_barn_door", "give Ana alvidor:repair_bed",
                "select Ana 1", "use Ana 3 -65 3", "select Ana 2", "use Ana -3 -65 -3");
        BlockPos upper = null, head = null;
        // The scan covers the whole floor and five layers up, because where each second half lands
        // depends on the placing player's facing. The last match wins, and with one door and one
        // bed standing there is only one of each.
        for (int x = -8; x <= 8; x++) for (int y = -64; y <= -60; y++) for (int z = -8; z <= 8; z++) {
            BlockPos p = new BlockPos(x, y, z);
            var state = level.m_8055_(p);
            // The door's upper part is recognised as the half that isMaster rejects, not by a half
            // property.
            if (state.m_60734_() instanceof KenshiBarnDoorBlock door && !door.isMaster(state)) upper = p;
            if (state.m_60734_() instanceof RepairBedBlock && state.m_61143_(RepairBedBlock.PART) == BedPart.HEAD) head = p;
        }
        assertNotNull(upper, "the door stands");
        assertNotNull(head, "the bed stands");

        console(h, "hit Ana " + upper.m_123341_() + " " + upper.m_123342_() + " " + upper.m_123343_(),
                "hit Ana " + head.m_123341_() + " " + head.m_123342_() + " " + head.m_123343_());
        // Each hit lands on the half that gives no item, so the single item must come from the
        // other half breaking along with it.
        assertEquals(1, dropped(level, KenshiItems.KENSHI_BARN_DOOR.get()), "one door");
        assertEquals(1, dropped(level, KenshiItems.REPAIR_BED.get()), "one bed");

        // A blast that takes the bed's head alone breaks the foot with its drop: one item.
        console(h, "fill 40 -65 -8 56 -65 8 minecraft:stone", "give Ana alvidor:repair_bed", "give Ana minecraft:tnt",
                "give Ana minecraft:flint_and_steel", "select Ana 1", "use Ana 48 -65 0");
        BlockPos foot = null;
        // head is cleared so that the first bed's old position cannot survive the scan if the new
        // bed is not found.
        head = null;
        // Only the y -64 layer near (48, 0) is scanned, since the bed stands on the floor at y -65
        // around the use point.
        for (int x = 44; x <= 52; x++) for (int z = -4; z <= 4; z++) {
            BlockPos p = new BlockPos(x, -64, z);
            var state = level.m_8055_(p);
            if (state.m_60734_() instanceof RepairBedBlock) {
                if (state.m_61143_(RepairBedBlock.PART) == BedPart.HEAD) head = p; else foot = p;
            }
        }
        assertNotNull(head, "the second bed stands");
        // The tnt stands 3 past the head along the bed and 1 aside: the head lies in its radius of 4, the foot outside.
        int dx = head.m_123341_() - foot.m_123341_(), dz = head.m_123343_() - foot.m_123343_();
        // Worked for (dx, dz) = (0, -1) and a head at (48, 0): tx = 48 + 0 - 1 = 47 and tz = 0 - 3
        // + 0 = -3. From (47, -3) the head is about 3.2 away, and the foot at (48, 1) about 4.1.
        int tx = head.m_123341_() + 3 * dx + dz, tz = head.m_123343_() + 3 * dz + dx;
        // The tnt is set on the floor cell at (tx, tz), and then the cell above it, at y -64, is
        // used with the next selected slot.
        console(h, "select Ana 2", "use Ana " + tx + " -65 " + tz, "select Ana 3", "use Ana " + tx + " -64 " + tz);
        // Ticking stops once the head is no longer a repair bed, with a 60-second wall-clock
        // limit. If the blast never comes, the loop ends and the test fails at the assertion
        // instead of hanging.
        long deadline = System.currentTimeMillis() + 60_000;
        while (level.m_8055_(head).m_60734_() instanceof RepairBedBlock && System.currentTimeMillis() < deadline) h.tick();
        // Two in all: one from the first bed plus one from the blasted bed, which only its
        // surviving foot can give.
        assertEquals(2, dropped(level, KenshiItems.REPAIR_BED.get()), "the blasted bed drops one");
    }

    private static int dropped(ServerLevel level, Item item) {
        int n = 0;
        // Items are matched with m_150930_ and stack sizes are summed, so one entity holding two
        // items counts twice.
        for (Entity e : level.m_8583_()) if (e instanceof ItemEntity drop && drop.m_32055_().m_150930_(item)) n += drop.m_32055_().m_41613_();
        return n;
    }

    private static void console(Main h, String... lines) throws Exception {
        h.console(new BufferedReader(new StringReader(String.join("\n", lines) + "\n")));
    }
}
