package com.alvidor.client.render.crowd;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Единый вид вершины толпы: список атрибутов {@link #ATTRS} и собранный по нему {@link #FORMAT}.
 */
@OnlyIn(Dist.CLIENT)
public final class CrowdLayout {

    private CrowdLayout() {}

    /** Поля вершины, в float‑ах, в порядке {@link #ATTRS}. */
    public static final int VERTEX_FLOATS = 20;

    /** Поля инстанса, в float‑ах. */
    public static final int INSTANCE_FLOATS = 40;

    public static final int TEXELS = 10;

    /**
     * @param name   имя атрибута шейдера
     * @param size   сколько float‑ов; для Position/Normal/Color/UV0 элемент задан заранее,
     *               остальные идут как UV со своим размером
     * @param offset смещение в float‑ах внутри вершины
     */
    public record Attr(String name, int size, int offset) {}

    /** Порядок записи float‑ов в вершину. */
    public static final Attr[] ATTRS = {
            new Attr("Position", 3,  0),
            new Attr("UV0",      2,  3),
            new Attr("Normal",   3,  5),
            new Attr("Color",    4,  8),
            new Attr("Joint",    4, 12),
            new Attr("Bend",     4, 16),
    };

    /**
     * Must stay below ATTRS, because static fields initialise in textual order and build() reads
     * ATTRS.
     */
    public static final VertexFormat FORMAT = build();

    /**
     * Map insertion order sets the element order, so it has to follow the ATTRS offsets. Every
     * element is float, so the format's size should be VERTEX_FLOATS × 4 = 80 bytes, matching the
     * raw floats CrowdMesh writes.
     */
    private static VertexFormat build() {
        ImmutableMap.Builder<String, VertexFormatElement> b = ImmutableMap.builder();
        int u = 3;   // прочие атрибуты — UV с usageIndex от 3, у каждого своё имя
        for (Attr a : ATTRS) {
            VertexFormatElement e = switch (a.name()) {
                case "Position" -> DefaultVertexFormat.f_85804_;
                case "UV0"      -> DefaultVertexFormat.f_85806_;
                case "Normal"   -> new VertexFormatElement(0, VertexFormatElement.Type.FLOAT,
                        VertexFormatElement.Usage.NORMAL, 3);
                case "Color"    -> new VertexFormatElement(0, VertexFormatElement.Type.FLOAT,
                        VertexFormatElement.Usage.COLOR, 4);
                // Attributes that are not predefined take UV indices in ATTRS order, so Joint gets
                // 3 and Bend gets 4. Reordering ATTRS renumbers them.
                default -> new VertexFormatElement(u++, VertexFormatElement.Type.FLOAT,
                        VertexFormatElement.Usage.UV, a.size());
            };
            b.put(a.name(), e);
        }
        return new VertexFormat(b.build());
    }
}
