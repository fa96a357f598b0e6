// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    CHEST, LEGS, FEET, HEAD, MAINHAND, OFFHAND;
    public java.lang.Object m_20743_() { return null; }
    public java.lang.String m_20751_() { return null; }
    public java.util.List<java.util.Map.Entry<net.minecraft.core.BlockPos, net.minecraft.world.level.block.entity.BlockEntity>> entrySet() { return null; }
    public net.minecraft.core.BlockPos m_58899_() { return null; }
    public static class Type {
        public static java.lang.Object ARMOR = null;
        public Type() {}
    }
}
