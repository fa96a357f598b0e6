/*
 * Pathfinder node that also carries two mutable public fields, speed and move.
 */
package com.alvidor.entity.ai.path;

import net.minecraft.world.level.pathfinder.Node;

public final class KNode extends Node {
    public float speed;
    public int move;
    public KNode(int x, int y, int z) { super(x, y, z); }
}
