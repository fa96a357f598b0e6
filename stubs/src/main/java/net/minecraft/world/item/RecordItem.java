// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public class RecordItem extends net.minecraft.world.item.Item {
    public RecordItem() {}
    public RecordItem(int a0, net.minecraft.sounds.SoundEvent a1, net.minecraft.world.item.Item.Properties a2, int a3) {}
    public java.lang.Object m_43051_() { return null; }
}
