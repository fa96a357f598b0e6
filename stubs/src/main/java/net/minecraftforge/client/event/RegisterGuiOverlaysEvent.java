// Stand-in for Forge's RegisterGuiOverlaysEvent (host class; no registry serves Forge): records the GUI overlays the mod registers.
package net.minecraftforge.client.event;

public class RegisterGuiOverlaysEvent extends net.minecraftforge.eventbus.api.Event {
    private final java.util.Map<java.lang.String, net.minecraftforge.client.gui.overlay.IGuiOverlay> overlays = new java.util.LinkedHashMap<>();
    public RegisterGuiOverlaysEvent() {}
    public void registerAboveAll(java.lang.String a0, net.minecraftforge.client.gui.overlay.IGuiOverlay a1) { overlays.put(a0, a1); }
    /** The overlays registered so far by name, in order (read by the host). */
    public java.util.Map<java.lang.String, net.minecraftforge.client.gui.overlay.IGuiOverlay> getOverlays() { return overlays; }
}
