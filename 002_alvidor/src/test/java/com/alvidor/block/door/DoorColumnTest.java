package com.alvidor.block.door;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

/** Sliding doors: a door's panels run a quarter turn clockwise from the way it faces. */
class DoorColumnTest {

    @Test
    void panelsRunAcrossTheFacing() {
        assertEquals(Direction.EAST, DoorSlide.colDir(Direction.NORTH));
        assertEquals(Direction.SOUTH, DoorSlide.colDir(Direction.EAST));
        assertEquals(Direction.WEST, DoorSlide.colDir(Direction.SOUTH));
        assertEquals(Direction.NORTH, DoorSlide.colDir(Direction.WEST));
    }
}
