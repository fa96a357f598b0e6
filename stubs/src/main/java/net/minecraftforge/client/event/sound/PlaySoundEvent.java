// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event.sound;

public class PlaySoundEvent extends net.minecraftforge.eventbus.api.Event {
    public PlaySoundEvent() {}
    public net.minecraft.client.resources.sounds.SoundInstance getSound() { return null; }
    public void setSound(java.lang.Object a0) {}
}
