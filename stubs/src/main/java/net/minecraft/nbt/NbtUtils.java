// Stand-in for Minecraft's NbtUtils (host class; no registry serves Minecraft): UUID and block-state NBT helpers.
package net.minecraft.nbt;

import java.util.UUID;
import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
    private NbtUtils() {}

    /** A UUID as four ints, most significant first. */
    public static IntArrayTag m_129226_(UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        return new IntArrayTag(new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    /** The UUID held as four ints. */
    public static UUID m_129233_(Tag tag) {
        if (!(tag instanceof IntArrayTag a) || a.data().length != 4)
            throw new IllegalArgumentException("Expected UUID-Tag to be of type 11 with length 4, got " + tag);
        int[] v = a.data();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    /** A block state as a compound. Plain here (no block registry): only its text under "Name". */
    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", String.valueOf(state));
        return tag;
    }

    /** The block state a compound names. Plain here (no block registry): none. */
    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
        return null;
    }
}
