// Stand-in for Minecraft's GameTestSequence (host class; no registry serves Minecraft): the chained steps of a game test, written from the mod's game tests.
package net.minecraft.gametest.framework;

public class GameTestSequence {
    public GameTestSequence() {}
    public net.minecraft.gametest.framework.GameTestSequence m_177552_(java.lang.Runnable a0) { return this; }
    public net.minecraft.gametest.framework.GameTestSequence m_177562_(java.lang.Runnable a0) { return this; }
    public net.minecraft.gametest.framework.GameTestSequence m_177544_(int a0) { return this; }
    public void m_177543_() {}
}
