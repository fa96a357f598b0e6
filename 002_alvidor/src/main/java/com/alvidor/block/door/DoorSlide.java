package com.alvidor.block.door;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.Vec3;

import java.util.Locale;

/**
 * How a multi-tile {@link SlidingDoor} is slid open — the per-instance {@code slide} blockstate:
 * up, to the left, or to the right.
 */
public enum DoorSlide implements StringRepresentable {
    UP("up"),
    LEFT("left"),
    RIGHT("right");

    /** The blockstate property every sliding door carries. */
    public static final EnumProperty<DoorSlide> SLIDE = EnumProperty.m_61587_("slide", DoorSlide.class);

    private final String name;

    DoorSlide(String name) {
        this.name = name;
    }

    @Override
    public String m_7912_() {
        return name;
    }

    /** The next slide in the cycle. */
    public DoorSlide next() {
        // This follows declaration order and wraps: UP to LEFT to RIGHT to UP. Reordering the
        // constants changes the cycle.
        return values()[(ordinal() + 1) % values().length];
    }

    /** Lang key for this slide's label. */
    public String labelKey() {
        // This uses the constant's name lowercased, which equals the serialized name. Changing
        // either one alone splits the lang key from the blockstate value.
        return "alvidor.door.slide." + name().toLowerCase(Locale.ROOT);
    }

    /**
     * The horizontal direction a door at {@code facing} runs along — its "column" direction.
     */
    public static Direction colDir(Direction facing) {
        // This is a quarter turn clockwise seen from above. WEST and any vertical facing fall to
        // the default and give NORTH.
        return switch (facing) {
            case NORTH -> Direction.EAST;
            case SOUTH -> Direction.WEST;
            case EAST -> Direction.SOUTH;
            default -> Direction.NORTH;
        };
    }

    /**
     * The panel's first column. A panel wider than one block starts at the clicked block when the
     * hit lies on the {@code col} side of it, and otherwise ends there.
     */
    public static BlockPos panelOrigin(BlockPlaceContext ctx, Direction col, int width) {
        BlockPos p = ctx.m_8083_();
        if (width <= 1) return p;
        Vec3 hit = ctx.m_43720_();
        // This is how far into the clicked block the hit lies along col's axis, from 0 to 1.
        double frac = col.m_122434_() == Direction.Axis.X
                ? hit.f_82479_ - p.m_123341_()
                : hit.f_82481_ - p.m_123343_();
        // With col EAST and a hit at 0.7, the panel starts here; at 0.3 it ends here. Exactly 0.5
        // counts as toward col for both signs.
        boolean towardCol = col.m_122421_() == Direction.AxisDirection.POSITIVE ? frac >= 0.5 : frac <= 0.5;
        // For width 2, the origin steps one block against col, so the clicked block becomes the
        // last column.
        return towardCol ? p : p.m_5484_(col, -(width - 1));
    }
}
