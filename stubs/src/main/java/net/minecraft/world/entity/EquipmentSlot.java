// Stand-in for Minecraft's EquipmentSlot (host class; no registry serves Minecraft): the body slots; HEAD, CHEST, LEGS and FEET are of the ARMOR type, the hands of HAND.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    CHEST, LEGS, FEET, HEAD, MAINHAND, OFFHAND;
    /** The slot's type: ARMOR for the four worn slots, HAND for the hands. */
    public java.lang.Object m_20743_() { return this == MAINHAND || this == OFFHAND ? Type.HAND : Type.ARMOR; }
    /** getName: the slot's save name (mainhand, offhand, feet, legs, chest, head). */
    public java.lang.String m_20751_() { return name().toLowerCase(java.util.Locale.ROOT); }
    public java.util.List<java.util.Map.Entry<net.minecraft.core.BlockPos, net.minecraft.world.level.block.entity.BlockEntity>> entrySet() { return null; }
    public net.minecraft.core.BlockPos m_58899_() { return null; }
    public static class Type {
        public static java.lang.Object ARMOR = new Type();
        private static final java.lang.Object HAND = new Type();
        public Type() {}
    }
}
