package com.alvidor.block.door;

import net.minecraft.util.StringRepresentable;

import java.util.Locale;

/**
 * The four cells of the 2×2 barn door, seen from its front. BOTTOM_LEFT is the master cell that
 * holds the block entity and draws the door.
 */
public enum DoorPart implements StringRepresentable {
    BOTTOM_LEFT, BOTTOM_RIGHT, TOP_LEFT, TOP_RIGHT;

    /** Lower-case constant names are the serialized values of the part property. */
    @Override
    public String m_7912_() {
        return name().toLowerCase(Locale.ROOT);
    }
}
