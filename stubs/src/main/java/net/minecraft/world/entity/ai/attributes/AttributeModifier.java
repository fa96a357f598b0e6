// Stand-in for Minecraft's AttributeModifier (host class; no registry serves Minecraft): a named change to an attribute's value.
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
    private final java.util.UUID id;
    private final double amount;
    private final java.lang.Object operation;

    public AttributeModifier() { this(java.util.UUID.randomUUID(), "", 0.0, Operation.ADDITION); }
    /**
     * The name argument is dropped in this stub, while the game's modifier keeps it and gives it
     * back from its name getter.
     */
    public AttributeModifier(java.util.UUID a0, java.lang.String a1, double a2, java.lang.Object a3) {
        this.id = a0;
        this.amount = a2;
        this.operation = a3;
    }
    public double m_22218_() { return amount; }
    /** getId */
    public java.util.UUID m_22209_() { return id; }
    /** getOperation */
    public java.lang.Object m_22217_() { return operation; }
    java.util.UUID id() { return id; }
    java.lang.Object operation() { return operation; }
    public static class Operation {
        public static java.lang.Object MULTIPLY_TOTAL = new Operation();
        public static java.lang.Object ADDITION = new Operation();
        public Operation() {}
    }
}
