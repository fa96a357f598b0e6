package com.alvidor.client.render.mist;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Приёмник вершин снимка: ModelPart или предмет рисуют в него как в обычный буфер, а вершины
 * (позиция, UV, нормаль) уходят в {@link MeshBuilder} с текущей костью. Каждые 4 вершины — квад.
 * Цвет, свет и overlay отбрасываются.
 */
public final class MeshCapture implements VertexConsumer {

    private final MeshBuilder builder;
    private int bone;
    private float x, y, z, u, v, nx, ny, nz;
    /** Indices of the vertices of the quad being written; a quad is emitted on the fourth. */
    private final int[] quad = new int[4];
    private int inQuad;

    public MeshCapture(MeshBuilder builder) {
        this.builder = builder;
    }

    /** Кость, к которой относятся следующие вершины. */
    public void setBone(int bone) {
        this.bone = bone;
    }

    @Override
    public VertexConsumer m_5483_(double px, double py, double pz) {
        // Only buffered here; m_5752_ writes the vertex.
        this.x = (float) px;
        this.y = (float) py;
        this.z = (float) pz;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float pu, float pv) {
        this.u = pu;
        this.v = pv;
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int pu, int pv) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int pu, int pv) {
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float px, float py, float pz) {
        this.nx = px;
        this.ny = py;
        this.nz = pz;
        return this;
    }

    @Override
    public void m_5752_() {
        quad[inQuad++] = builder.vertex(x, y, z, u, v, nx, ny, nz, bone);
        if (inQuad == 4) {
            builder.quad(quad[0], quad[1], quad[2], quad[3]);
            inQuad = 0;
        }
    }

    @Override
    public void m_5954_(float px, float py, float pz, float r, float g, float b, float a, float pu, float pv,
                        int overlay, int light, float pnx, float pny, float pnz) {
        m_5483_(px, py, pz);
        m_7421_(pu, pv);
        m_5601_(pnx, pny, pnz);
        m_5752_();
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) {
    }

    @Override
    public void m_141991_() {
    }
}
