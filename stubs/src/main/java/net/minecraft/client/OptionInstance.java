// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses; one game option keeping its value.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;
    public OptionInstance() {}
    /** An option with its default value. */
    public OptionInstance(T value) { this.value = value; }
    public net.minecraft.client.gui.components.AbstractWidget m_231507_(net.minecraft.client.Options a0, int a1, int a2, int a3) { return null; }
    public T m_231551_() { return value; }
    public void m_231514_(T a0) { value = a0; }
}
