// Stand-in for Minecraft's EntityType (host class; no registry serves Minecraft): an entity kind, a registry entry.
package net.minecraft.world.entity;

public class EntityType<T> {
    /* members written from the mod's callers */
    public static boolean f_20532_;
    public static net.minecraft.world.entity.EntityType f_147036_;
    public static net.minecraft.world.entity.EntityType f_20457_;
    public static net.minecraft.world.entity.EntityType f_20553_;
    public static boolean f_20509_;
    public static java.lang.Object f_20548_;
    public static net.minecraft.world.entity.EntityType f_20465_;
    public static net.minecraft.world.entity.EntityType f_20458_;
    public static net.minecraft.world.entity.EntityType<java.lang.Object> f_20560_;
    public static net.minecraft.world.entity.EntityType<java.lang.Object> f_20503_;
    public static java.lang.Object f_20525_;
    public static java.lang.Object f_20502_;
    public static net.minecraft.world.entity.EntityType f_20510_;
    public static net.minecraft.world.entity.EntityType f_20557_;
    public static java.lang.Object f_20529_;
    public com.mojang.brigadier.arguments.StringArgumentType m_20676_() { return null; }
    public net.minecraft.world.entity.LivingEntity m_20615_(java.lang.Object a0) { return null; }
    public static net.minecraft.world.entity.Entity m_20645_(net.minecraft.nbt.CompoundTag a0, net.minecraft.server.level.ServerLevel a1, java.util.function.Function a2) { return null; }
    public static java.lang.Object byString(java.lang.String a0) { return null; }
    public net.minecraft.world.entity.monster.Monster create(net.minecraft.server.level.ServerLevel a0) { return null; }
    public net.minecraft.world.entity.monster.Monster create(net.minecraft.world.level.Level a0) { return null; }
    public static java.lang.Object m_20642_(net.minecraft.nbt.CompoundTag a0, net.minecraft.server.level.ServerLevel a1) { return null; }
    public static net.minecraft.world.entity.Entity loadEntityRecursive(net.minecraft.nbt.CompoundTag a0, net.minecraft.server.level.ServerLevel a1, java.util.function.Function a2) { return null; }
    public static net.minecraft.resources.ResourceLocation m_20613_(boolean a0) { return null; }
    public net.minecraft.world.entity.Entity m_20592_(net.minecraft.server.level.ServerLevel a0, net.minecraft.world.item.ItemStack a1, net.minecraft.world.entity.player.Player a2, net.minecraft.core.BlockPos a3, net.minecraft.world.entity.MobSpawnType a4, boolean a5, boolean a6) { return null; }
    public static class Builder<T> {
        public Builder() {}
        public static net.minecraft.world.entity.EntityType.Builder<net.minecraft.world.entity.Entity> m_20704_(net.minecraft.world.entity.EntityType.EntityFactory a0, net.minecraft.world.entity.MobCategory a1) { return null; }
        public net.minecraft.world.entity.EntityType.Builder<net.minecraft.world.entity.Entity> m_20699_(float a0, float a1) { return null; }
        public net.minecraft.world.entity.EntityType.Builder<net.minecraft.world.entity.Entity> m_20702_(int a0) { return null; }
        public net.minecraft.world.entity.EntityType<net.minecraft.world.entity.Entity> m_20712_(java.lang.String a0) { return null; }
    }
    public static class EntityFactory<T> {
        public EntityFactory() {}
    }
    /* end of members written from callers */
}
