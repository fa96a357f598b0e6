// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.event;

public class RegisterShadersEvent extends net.minecraftforge.eventbus.api.Event {
    private final java.lang.Object resources;
    private final java.util.List<net.minecraft.client.renderer.ShaderInstance> shaders = new java.util.ArrayList<>();
    public RegisterShadersEvent() { this(null); }
    /** The shaders' registration over the client's resources. */
    public RegisterShadersEvent(java.lang.Object resources) { this.resources = resources; }
    /** Where the shaders' files are read from: the client's resources. */
    public java.lang.Object getResourceProvider() { return resources; }
    /** Registers a shader, kept; the callback would get it once compiled, which needs a GL context (none here), so it does not run. */
    public void registerShader(net.minecraft.client.renderer.ShaderInstance a0, java.util.function.Consumer<net.minecraft.client.renderer.ShaderInstance> a1) {
        shaders.add(a0);
    }
    /** The shaders registered (read by the host). */
    public java.util.List<net.minecraft.client.renderer.ShaderInstance> getShaders() { return shaders; }
}
