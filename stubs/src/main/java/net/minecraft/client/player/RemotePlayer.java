// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.player;

public class RemotePlayer extends net.minecraft.client.player.LocalPlayer {
    public float f_19859_;
    public float f_20886_;
    public float f_20883_;
    public float f_20884_;
    public float f_19860_;
    public RemotePlayer() {}
    public RemotePlayer(net.minecraft.client.multiplayer.ClientLevel a0, com.mojang.authlib.GameProfile a1) {}
    public void m_6034_(double a0, double a1, double a2) {}
    public java.util.UUID m_20148_() { return null; }
    public net.minecraft.world.phys.Vec3 m_146892_() { return null; }
    public void m_146922_(float a0) {}
    public void m_5616_(float a0) {}
    public void m_146926_(float a0) {}
    public int m_19879_() { return 0; }
    public net.minecraft.world.level.Level m_9236_() { return null; }
    public void m_6210_() {}
    public void m_8061_(net.minecraft.world.entity.EquipmentSlot a0, net.minecraft.world.item.ItemStack a1) {}
}
