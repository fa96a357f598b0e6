// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.damagesource;

public class DamageType {
    private final java.lang.String msgId;
    /** A plain damage type, with the message id "generic". */
    public DamageType() { this("generic"); }
    public DamageType(java.lang.String msgId) { this.msgId = msgId; }
    /** The message id. */
    public java.lang.Object f_268677_() { return msgId; }
}
