package com.alvidor.war;

import com.alvidor.lock.ChestLink;
import com.alvidor.util.Containers;
import com.alvidor.util.LoadedChunks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Unloads a caravan's goods into the chests and barrels near a spot, then into barrels set down beside it, and drops
 * whatever is still left on the ground.
 */
public final class Depot {
    private Depot() {
    }

    /** Most barrels set down beside the centre. */
    private static final int CART_BARRELS = 6;

    /**
     * Put the stacks down near {@code center}, emptying the list. Returns how many items the existing containers took.
     *
     * Existing chests and barrels within {@code radius} are filled first, then new barrels beside the centre; the rest
     * is dropped as items.
     */
    public static int unload(ServerLevel level, BlockPos center, int radius, List<ItemStack> stacks) {
        // rest collects the stacks worth placing. The caller's list is cleared in every case, even
        // when items end up on the ground.
        List<ItemStack> rest = new ArrayList<>();
        int total = 0;
        for (ItemStack s : stacks)
            if (!s.m_41619_()) {
                rest.add(s.m_41777_());
                total += s.m_41613_();
            }
        stacks.clear();
        // With nothing to place, no container is searched and no barrel is set down.
        if (rest.isEmpty())
            return 0;
        List<Container> near = containers(level, center, radius);
        rest = store(near, rest);
        // Only items taken by existing containers count. For example, 100 items with 30 left over
        // gives 70. Barrels and drops are not counted.
        int stored = total - count(rest);
        if (rest.isEmpty())
            return stored;

        List<Container> cart = new ArrayList<>();
        // Stops after CART_BARRELS barrels, or at the first index with no usable spot.
        for (int i = 0; i < CART_BARRELS && !rest.isEmpty(); i++) {
            BlockPos at = cartSpot(level, center, i);
            if (at == null)
                break;
            level.m_46597_(at, Blocks.f_50618_.m_49966_());
            // The block is set first and its entity is looked up afterwards. If that gives no
            // Container, the spot is used up and nothing is stored there.
            if (level.m_7702_(at) instanceof Container c) {
                // Each new barrel is filled on its own; earlier barrels were already filled as far
                // as they could be.
                cart.clear();
                cart.add(c);
                rest = store(cart, rest);
            }
        }
        // Whatever still does not fit is dropped at the centre.
        for (ItemStack s : rest)
            level.m_7967_(new ItemEntity(level, center.m_123341_() + 0.5, center.m_123342_() + 1.2,
                    center.m_123343_() + 0.5, s));
        return stored;
    }

    private static int count(List<ItemStack> stacks) {
        int n = 0;
        for (ItemStack s : stacks)
            n += s.m_41613_();
        return n;
    }

    /** Every inventory on a chest or barrel within {@code radius} of {@code center}, one per linked chest. Nearest first. */
    public static List<Container> containers(ServerLevel level, BlockPos center, int radius) {
        List<BlockPos> at = new ArrayList<>();
        // >> 4 turns block coordinates into chunk coordinates. For example, x from -5 to 20 covers
        // chunks -1 to 1.
        int cx0 = (center.m_123341_() - radius) >> 4, cx1 = (center.m_123341_() + radius) >> 4;
        int cz0 = (center.m_123343_() - radius) >> 4, cz1 = (center.m_123343_() + radius) >> 4;
        for (int cx = cx0; cx <= cx1; cx++)
            for (int cz = cz0; cz <= cz1; cz++) {
                // Chunks that LoadedChunks.chunk rejects are not scanned, so their containers are
                // left out.
                if (!LoadedChunks.chunk(level, cx, cz))
                    continue;
                for (BlockEntity be : level.m_6325_(cx, cz).m_62954_().values()) {
                    BlockPos p = be.m_58899_();
                    // A square test on x and z only; height is not limited.
                    if (Math.abs(p.m_123341_() - center.m_123341_()) > radius
                            || Math.abs(p.m_123343_() - center.m_123343_()) > radius)
                        continue;
                    Block block = be.m_58900_().m_60734_();
                    if (!(block instanceof ChestBlock) && !(block instanceof BarrelBlock))
                        continue;
                    if (!ChestLink.canonical(level, p).equals(p))
                        continue; // one position per linked chest is enough
                    at.add(p);
                }
            }
        at.sort(Comparator.comparingDouble(p -> p.m_123331_(center)));

        List<Container> out = new ArrayList<>(at.size());
        for (BlockPos p : at) {
            Container c = Containers.at(level, p);
            // Positions where Containers.at finds nothing are dropped.
            if (c != null)
                out.add(c);
        }
        return out;
    }

    /** Fill the inventories with the stacks, return what was left over. Stacking before spilling. */
    private static List<ItemStack> store(List<Container> into, List<ItemStack> stacks) {
        List<ItemStack> rest = new ArrayList<>();
        for (ItemStack s : stacks) {
            ItemStack left = s;
            // Pass 0 only tops up matching stacks across all containers. Pass 1 then fills free
            // slots, so items join their kind before taking new slots.
            for (int pass = 0; pass < 2 && !left.m_41619_(); pass++) // join, then spill
                for (Container c : into) {
                    if (left.m_41619_())
                        break;
                    left = put(c, left, pass == 0);
                }
            if (!left.m_41619_())
                rest.add(left);
        }
        return rest;
    }

    /**
     * Move as much of {@code s} into {@code c} as fits; with {@code mergeOnly} only matching stacks are topped up.
     * Returns what is left.
     */
    private static ItemStack put(Container c, ItemStack s, boolean mergeOnly) {
        for (int i = 0; i < c.m_6643_() && !s.m_41619_(); i++) {
            ItemStack in = c.m_8020_(i);
            if (in.m_41619_()) {
                if (mergeOnly || !c.m_7013_(i, s))
                    continue;
                // A free slot takes no more than the smaller of the two stack limits.
                int n = Math.min(s.m_41613_(), Math.min(c.m_6893_(), s.m_41741_()));
                c.m_6836_(i, s.m_41620_(n));
            } else if (ItemStack.m_150942_(in, s)) {
                int room = Math.min(c.m_6893_(), in.m_41741_()) - in.m_41613_();
                if (room > 0) {
                    int n = Math.min(room, s.m_41613_());
                    in.m_41769_(n);
                    s.m_41774_(n);
                }
            }
        }
        c.m_6596_();
        return s;
    }

    /**
     * Where to stand the {@code i}-th barrel: one of twelve places on a ring around {@code center}, with air to stand in,
     * solid ground below and within four blocks of the centre's height.
     */
    @Nullable
    private static BlockPos cartSpot(ServerLevel level, BlockPos center, int i) {
        for (int k = 0; k < CART_BARRELS * 2; k++) {
            // The angle step is PI/6, so there are twelve points on a full ring. Barrel i starts
            // at point 2i and tries the others in turn, wrapping past a full turn.
            double a = (i * 2 + k) * Math.PI / CART_BARRELS;
            // Math.round(2.5) is 3, so at angle 0 the spot is 3 blocks along +x.
            int x = center.m_123341_() + (int) Math.round(Math.cos(a) * 2.5);
            int z = center.m_123343_() + (int) Math.round(Math.sin(a) * 2.5);
            if (!LoadedChunks.column(level, x, z))
                continue;
            // Leaves do not count as ground.
            int y = LoadedChunks.surfaceOr(level, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z, center.m_123342_());
            BlockPos p = new BlockPos(x, y, z);
            if (Math.abs(y - center.m_123342_()) > 4)
                continue;
            if (!level.m_8055_(p).m_60795_() || !level.m_8055_(p.m_7495_()).m_280296_())
                continue;
            return p;
        }
        // No spot on the whole ring, so unload stops setting barrels.
        return null;
    }
}
