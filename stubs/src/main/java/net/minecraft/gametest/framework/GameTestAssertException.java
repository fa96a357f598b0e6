// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.gametest.framework;

/** A game test's failed check: it fails the test with its message. */
public class GameTestAssertException extends java.lang.RuntimeException {
    public GameTestAssertException() {}
    public GameTestAssertException(java.lang.String a0) { super(a0); }
}
