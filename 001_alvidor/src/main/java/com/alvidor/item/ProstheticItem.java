package com.alvidor.item;

import com.alvidor.combat.limb.LimbType;

import net.minecraft.world.item.Item;

/**
 * Replacement limb item, either an arm or a leg.
 */
public class ProstheticItem extends Item {

    /** Which kind of limb this prosthetic replaces. */
    public enum Kind { ARM, LEG }

    /** Maximum damage of a prosthetic. */
    public static final int MAX_DAMAGE = 100;

    private final Kind kind;

    public ProstheticItem(Kind kind, Properties props) {
        super(props);
        this.kind = kind;
    }

    public Kind kind() { return kind; }

    /** True if this prosthetic can be fitted to {@code lt} (arm item→arm slot, leg item→leg slot). */
    public boolean fits(LimbType lt) {
        // An arm prosthetic fits only where isArm() holds and a leg only where isLeg() holds. A
        // slot that is neither takes nothing.
        return kind == Kind.ARM ? lt.isArm() : lt.isLeg();
    }

}
