package com.alvidor.combat.swing;

/** Per-actor multi-hit state. */
public final class ComboState {
    /** -1 = no combo running; otherwise the index into the owner's chain. */
    public int index = -1;
    /** Tick at which the combo expires. */
    public int expireAtTick = Integer.MIN_VALUE;
}
