package com.alvidor.entity.ai.path;

import com.alvidor.entity.KenshiMobBase;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Строительный материал из инвентаря моба: любой блок без свойств состояния,
 * с полной коллизией, без блок-сущности и не гравитационный.
 */
public final class Scaffold {
    private Scaffold() {}

    /** Сколько единиц строительного материала в инвентаре. */
    public static int count(KenshiMobBase mob) {
        SimpleContainer inv = mob.getPersonalInventory();
        int n = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i);
            if (isScaffold(st)) n += st.m_41613_();
        }
        return n;
    }

    /** Можно ли строить в этой клетке — на ничьей земле либо там, где маяк принадлежит
     *  владельцу моба или его союзнику. */
    public static boolean mayBuildAt(KenshiMobBase mob, net.minecraft.core.BlockPos pos) {
        // Territory is only checked on the server; anywhere else building is refused.
        if (!(mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return false;
        java.util.UUID owner = com.alvidor.territory.Territories.beaconOwnerAt(
                level, pos.m_123341_(), pos.m_123343_());
        // Unclaimed land is open to anyone. On claimed land, a mob without an owner is always
        // refused.
        if (owner == null) return true;
        return mob.getOwnerUUID()
                .map(mine -> com.alvidor.territory.Territories.isOwnerOrAlly(level, owner, mine))
                .orElse(false);
    }

    /** Моб стоит на земле маяка или города. */
    public static boolean settled(KenshiMobBase mob) {
        if (!(mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return false;
        int x = mob.m_146903_(), z = mob.m_146907_();
        return com.alvidor.territory.Territories.beaconOwnerAt(level, x, z) != null
                || com.alvidor.territory.Territories.cityAt(level, x, z) != null;
    }

    /** Поставить блок материала в клетку — только в заменяемую клетку и там, где строить
     *  разрешено. */
    public static boolean place(KenshiMobBase mob, net.minecraft.core.BlockPos pos) {
        Level level = mob.m_9236_();
        // Nothing is consumed unless the cell is replaceable and building there is allowed.
        if (!level.m_8055_(pos).m_247087_()) return false;
        if (!mayBuildAt(mob, pos)) return false;
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i);
            if (!isScaffold(st)) continue;
            BlockState built = ((BlockItem) st.m_41720_()).m_40614_().m_49966_();
            // Flag 3 updates neighbours and sends the change to clients.
            level.m_7731_(pos, built, 3);
            // Drop the cached jump data for this cell, because the terrain here just changed.
            JumpCache.invalidate(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            level.m_5594_(null, pos, built.m_60827_().m_56777_(),
                    net.minecraft.sounds.SoundSource.BLOCKS, 1.0F, 0.9F);
            // Exactly one item is taken from the first eligible slot, and the container is then
            // marked changed.
            st.m_41774_(1);
            inv.m_6596_();
            return true;
        }
        return false;
    }

    private static boolean isScaffold(ItemStack st) {
        if (st.m_41619_() || !(st.m_41720_() instanceof BlockItem bi)) return false;
        BlockState bs = bi.m_40614_().m_49966_();
        // блоки со свойствами состояния не годятся
        for (net.minecraft.world.level.block.state.properties.Property<?> p : bs.m_61147_()) return false;
        // Collision is tested on the default state in an empty world, so the result does not
        // depend on the surroundings.
        return bs.m_60838_(net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                net.minecraft.core.BlockPos.f_121853_)
                && !bs.m_155947_()
                && !(bi.m_40614_() instanceof net.minecraft.world.level.block.FallingBlock);
    }
}
