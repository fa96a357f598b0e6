// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses; one game option keeping its value.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;
    public OptionInstance() {}
    /** An option with its default value. */
    public OptionInstance(T value) { this.value = value; }
    /** The option's widget (button or slider, 20 high) at the position and width; nothing is drawn here. */
    public net.minecraft.client.gui.components.AbstractWidget m_231507_(net.minecraft.client.Options a0, int a1, int a2, int a3) {
        return new net.minecraft.client.gui.components.AbstractWidget(a1, a2, a3, 20, net.minecraft.network.chat.Component.m_237113_(String.valueOf(value)));
    }
    public T m_231551_() { return value; }
    public void m_231514_(T a0) { value = a0; }
}
