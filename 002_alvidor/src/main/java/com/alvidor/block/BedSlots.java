package com.alvidor.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

/**
 * Utilidades de cama: mitad HEAD de una cama y si ya la ocupa alguien.
 */
public final class BedSlots {

    private BedSlots() {}

    /**
     * HEAD de la cama que contiene el punto tocado. null si el bloque no tiene parte de cama
     * ni orientación. Si la mitad vecina no es HEAD, devuelve el propio punto.
     */
    @Nullable
    public static BlockPos head(Level level, BlockPos pos) {
        BlockState st = level.m_8055_(pos);
        // Blocks without both the bed-part and the facing property are not beds here.
        if (!st.m_61138_(BlockStateProperties.f_61391_)
                || !st.m_61138_(HorizontalDirectionalBlock.f_54117_)) return null;
        if (st.m_61143_(BlockStateProperties.f_61391_) == BedPart.HEAD) return pos;
        // From the foot, one step along the facing reaches the head half.
        BlockPos h = pos.m_121945_(st.m_61143_(HorizontalDirectionalBlock.f_54117_));
        BlockState hs = level.m_8055_(h);
        // The neighbour must be the same block and a HEAD half, so an adjacent different bed is
        // never taken as this bed's head.
        if (hs.m_60713_(st.m_60734_()) && hs.m_61138_(BlockStateProperties.f_61391_)
                && hs.m_61143_(BlockStateProperties.f_61391_) == BedPart.HEAD) return h;
        // Half-broken bed: the clicked position itself is treated as the head.
        return pos;
    }

    /**
     * ¿Ocupa ya esta cama un ser vivo? {@code except} = entidad que no cuenta (ni como
     * ocupante de la cama vanilla ni como durmiente cercano).
     */
    public static boolean occupied(Level level, BlockPos anyHalf, @Nullable LivingEntity except) {
        BlockPos head = head(level, anyHalf);
        if (head == null) return false;
        BlockState st = level.m_8055_(head);
        Direction facing = st.m_61143_(HorizontalDirectionalBlock.f_54117_);
        // The foot is one step opposite the facing from the head.
        BlockPos foot = head.m_121945_(facing.m_122424_());
        // Cama vanilla marcada OCCUPIED y no por el propio except.
        if (st.m_60734_() instanceof BedBlock && st.m_61143_(BedBlock.f_49441_)
                && (except == null || !except.m_21257_().map(head::equals).orElse(false))) {
            return true;
        }
        // Cualquier otro ser durmiendo en una de las dos mitades.
        return !level.m_6443_(LivingEntity.class, new AABB(head).m_82367_(new AABB(foot))
                        .m_82400_(1.0),
                e -> e != except && e.m_5803_() && e.m_21257_()
                        .map(p -> p.equals(head) || p.equals(foot)).orElse(false))
                .isEmpty();
    }
}
