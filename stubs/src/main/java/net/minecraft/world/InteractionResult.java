// Stand-in for Minecraft's InteractionResult (host class; no registry serves Minecraft): the outcome of an interaction; SUCCESS and CONSUME consume the action.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL;
    /** SUCCESS on the client, CONSUME on the server (sidedSuccess). */
    public static net.minecraft.world.InteractionResult m_19078_(boolean a0) { return a0 ? SUCCESS : CONSUME; }
    /** consumesAction. */
    public boolean m_19077_() { return this == SUCCESS || this == CONSUME; }
}
