// Stand-in for Forge's RegisterKeyMappingsEvent (host class; no registry serves Forge): records the key mappings the mod registers and adds them to the game options.
package net.minecraftforge.client.event;

public class RegisterKeyMappingsEvent extends net.minecraftforge.eventbus.api.Event {
    private final java.util.List<net.minecraft.client.KeyMapping> mappings = new java.util.ArrayList<>();
    public RegisterKeyMappingsEvent() {}
    /** Adds a mapping to the game's options (of the client instance, when there is one). */
    public void register(net.minecraft.client.KeyMapping a0) {
        mappings.add(a0);
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc == null || mc.f_91066_ == null) return;
        net.minecraft.client.KeyMapping[] keys = java.util.Arrays.copyOf(mc.f_91066_.f_92059_, mc.f_91066_.f_92059_.length + 1);
        keys[keys.length - 1] = a0;
        mc.f_91066_.f_92059_ = keys;
    }
    /** The mappings registered so far, in order (read by the host). */
    public java.util.List<net.minecraft.client.KeyMapping> getMappings() { return mappings; }
}
