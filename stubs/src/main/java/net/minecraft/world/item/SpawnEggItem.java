// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

/** An egg that spawns its kind of entity where it is used on a block (in the block if it is free, else on its face). */
public class SpawnEggItem extends net.minecraft.world.item.Item {
    public SpawnEggItem() { super(null); }
    protected SpawnEggItem(net.minecraft.world.item.Item.Properties a0) { super(a0); }
    public static java.lang.Object m_43213_(net.minecraft.world.entity.EntityType a0) { return null; }
    /** The kind this egg spawns. */
    public net.minecraft.world.entity.EntityType<?> m_43228_(net.minecraft.nbt.CompoundTag a0) { return null; }
    /** Spawns the egg's kind at the clicked block (on the clicked face when the block is solid) and uses up one egg. */
    public net.minecraft.world.InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext a0) {
        if (!(a0.m_43725_() instanceof net.minecraft.server.level.ServerLevel level)) return net.minecraft.world.InteractionResult.SUCCESS;
        ItemStack stack = a0.m_43722_();
        net.minecraft.core.BlockPos pos = a0.m_8083_();
        net.minecraft.core.BlockPos at = level.m_8055_(pos).m_60812_(level, pos).m_83281_() ? pos : pos.m_121945_(a0.m_43719_());
        net.minecraft.world.entity.EntityType<?> type = m_43228_(stack.m_41783_());
        if (type != null && type.m_20592_(level, stack, a0.m_43723_(), at, net.minecraft.world.entity.MobSpawnType.SPAWN_EGG, true, false) != null) stack.m_41774_(1);
        return net.minecraft.world.InteractionResult.CONSUME;
    }
}
