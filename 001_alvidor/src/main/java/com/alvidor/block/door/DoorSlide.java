package com.alvidor.block.door;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import java.util.Locale;

/**
 * Направление, в котором уезжают створки двери. Общие расчёты размещения
 * оставлены статиками здесь.
 */
public enum DoorSlide implements StringRepresentable {
    /**
     * next cycles in declaration order, so reordering the constants changes the cycle.
     */
    UP("up"), LEFT("left"), RIGHT("right");

    public static final EnumProperty<DoorSlide> SLIDE = EnumProperty.m_61587_("slide", DoorSlide.class);

    private final String name;

    DoorSlide(String name) {
        this.name = name;
    }

    @Override
    public String m_7912_() {
        return name;
    }

    /** Следующее направление по кругу. */
    public DoorSlide next() {
        // UP → LEFT → RIGHT → UP.
        return values()[(ordinal() + 1) % values().length];
    }

    /** Ключ перевода названия направления. */
    public String labelKey() {
        return "alvidor.door.slide." + name().toLowerCase(Locale.ROOT);
    }

    /** Горизонталь, перпендикулярная {@code facing}, вдоль которой встают сегменты двери. */
    public static Direction colDir(Direction facing) {
        // Each horizontal facing turns clockwise: NORTH → EAST, EAST → SOUTH, WEST → NORTH.
        // Vertical facings also fall to NORTH.
        return switch (facing) {
            case NORTH -> Direction.EAST;
            case SOUTH -> Direction.WEST;
            case EAST -> Direction.SOUTH;
            default -> Direction.NORTH;
        };
    }

    /**
     * Начальный блок панели из width сегментов вдоль {@code col}: если клик пришёлся на половину
     * блока со стороны {@code col}, панель идёт от кликнутого блока, иначе сдвигается назад
     * на width-1, чтобы заканчиваться на нём.
     */
    public static BlockPos panelOrigin(BlockPlaceContext ctx, Direction col, int width) {
        BlockPos p = ctx.m_8083_();
        // A single segment always starts at the clicked block.
        if (width <= 1) return p;
        // frac — положение точки клика внутри блока по оси col (0..1).
        var hit = ctx.m_43720_();
        double frac = (col.m_122434_() == Direction.Axis.X) ? (hit.f_82479_ - p.m_123341_()) : (hit.f_82481_ - p.m_123343_());
        // On a negative axis a smaller frac lies toward col. Exactly 0.5 counts as toward col on
        // both signs.
        boolean towardCol = (col.m_122421_() == Direction.AxisDirection.POSITIVE) ? (frac >= 0.5) : (frac <= 0.5);
        // Example: with col EAST, width 3 and frac 0.3, the origin is two blocks west of the
        // clicked block, so the panel ends on it.
        return towardCol ? p : p.m_5484_(col, -(width - 1));
    }
}
