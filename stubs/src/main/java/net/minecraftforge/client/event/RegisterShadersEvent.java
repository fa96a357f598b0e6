// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class RegisterShadersEvent extends net.minecraftforge.eventbus.api.Event {
    public RegisterShadersEvent() {}
    public java.lang.Object getResourceProvider() { return null; }
    public void registerShader(net.minecraft.client.renderer.ShaderInstance a0, java.util.function.Consumer<net.minecraft.client.renderer.ShaderInstance> a1) {}
}
