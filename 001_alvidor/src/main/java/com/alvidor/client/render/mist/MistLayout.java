package com.alvidor.client.render.mist;

import java.util.List;

/**
 * Таблица лейаута меша: имена атрибутов, размер во float и смещение. По ней
 * {@link MistShaders#FORMAT} строит формат вершин.
 */
public final class MistLayout {

    private MistLayout() {
    }

    /**
     * floats and offset count floats, not bytes.
     */
    public record Attr(String name, int floats, int offset) {
    }

    /** Per-vertex атрибуты. */
    public static final List<Attr> VERTEX = List.of(
            new Attr("Position", 3, 0),
            new Attr("UV0", 2, 3),
            new Attr("Normal", 3, 5),
            new Attr("BoneIndex", 1, 8)
    );

    /** Per-instance атрибуты: база костей, свет и цвет. */
    public static final List<Attr> INSTANCE = List.of(
            new Attr("BoneBase", 1, 0),
            new Attr("InstanceLight", 2, 1),
            new Attr("InstanceColor", 4, 3)
    );

    public static int vertexFloats() {
        return total(VERTEX);
    }

    public static int instanceFloats() {
        return total(INSTANCE);
    }

    private static int total(List<Attr> attrs) {
        // Assumes the last entry ends the layout, so an empty list throws. VERTEX gives 8 + 1 = 9,
        // equal to MeshBuilder.FLOATS_PER_VERTEX. INSTANCE gives 3 + 4 = 7.
        Attr last = attrs.get(attrs.size() - 1);
        return last.offset() + last.floats();
    }
}
