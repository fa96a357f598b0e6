// Stand-in for Forge's RegisterKeyMappingsEvent (host class; no registry serves Forge): records the key mappings the mod registers.
package net.minecraftforge.client.event;

public class RegisterKeyMappingsEvent extends net.minecraftforge.eventbus.api.Event {
    private final java.util.List<net.minecraft.client.KeyMapping> mappings = new java.util.ArrayList<>();
    public RegisterKeyMappingsEvent() {}
    public void register(net.minecraft.client.KeyMapping a0) { mappings.add(a0); }
    /** The mappings registered so far, in order (read by the host). */
    public java.util.List<net.minecraft.client.KeyMapping> getMappings() { return mappings; }
}
