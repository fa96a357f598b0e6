/*
 * Builds a vertex format from MistLayout's per-vertex and per-instance attribute lists, in that
 * order, and registers the alvidor:mist shader with it when RegisterShadersEvent fires. The loaded
 * shader is kept in a static field that shader() returns. If construction throws, the error is
 * logged and the field is not assigned.
 */
package com.alvidor.client.render.mist;

import com.google.common.collect.ImmutableMap;
import com.alvidor.AlviDor;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterShadersEvent;

/**
 * Клиентская регистрация шейдера {@code alvidor:mist} (RegisterShadersEvent). {@link #FORMAT}
 * собирается по именам атрибутов из {@link MistLayout}.
 */
public final class MistShaders {

    private MistShaders() {
    }

    public static final VertexFormat FORMAT = build();

    private static VertexFormat build() {
        ImmutableMap.Builder<String, VertexFormatElement> b = ImmutableMap.builder();
        // Element indices run across both lists: Position 0, UV0 1, Normal 2, BoneIndex 3,
        // BoneBase 4, InstanceLight 5, InstanceColor 6. Only the UV-usage elements use their
        // index.
        int index = 0;
        for (MistLayout.Attr a : MistLayout.VERTEX) {
            b.put(a.name(), element(a.name(), index++, a.floats()));
        }
        for (MistLayout.Attr a : MistLayout.INSTANCE) {
            b.put(a.name(), element(a.name(), index++, a.floats()));
        }
        // The builder keeps insertion order, which fixes the attribute order in the format; a
        // repeated name makes build throw.
        return new VertexFormat(b.build());
    }

    /** Элемент формата для атрибута; прочие атрибуты идут как float-UV с номером {@code index}. */
    private static VertexFormatElement element(String name, int index, int floats) {
        if (name.equals("Position")) {
            return DefaultVertexFormat.f_85804_;
        }
        if (name.equals("UV0")) {
            return DefaultVertexFormat.f_85806_;
        }
        if (name.equals("Normal")) {
            // Normal is built from float components rather than the default byte normal, matching
            // the floats MeshBuilder stores.
            return new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.NORMAL, floats);
        }
        if (name.equals("InstanceColor")) {
            return new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.COLOR, floats);
        }
        // Remaining attributes become float UV elements numbered by their overall position, e.g.
        // BoneIndex as UV 3.
        return new VertexFormatElement(index, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.UV, floats);
    }

    private static ShaderInstance shader;

    /** Загруженный шейдер; {@code null} — шейдер не загружен. */
    public static ShaderInstance shader() {
        return shader;
    }

    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            new ResourceLocation("alvidor", "mist"), FORMAT),
                    s -> shader = s);
        } catch (Exception e) {
            AlviDor.LOGGER.warn("[толпа] шейдер не собрался, остаёмся на ванильном пути: {}", e.toString());
        }
    }
}
