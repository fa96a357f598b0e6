/*
 * Collects mesh data into two growable flat arrays. vertex writes nine floats per vertex and
 * returns the new vertex's index. quad takes four such indices and appends six triangle indices.
 * Both arrays start small and double when full. vertices and indices return copies trimmed to the
 * used length, so later appends leave an earlier snapshot unchanged.
 */
package com.alvidor.client.render.mist;

/** Плоские массивы вершин и индексов с дозаписью (ModelPart пишет по одной вершине). */
public final class MeshBuilder {

    /** float на вершину: px, py, pz, u, v, nx, ny, nz, bone. */
    public static final int FLOATS_PER_VERTEX = 9;

    /**
     * Starts with room for 256 vertices and 64 quads (384 indices).
     */
    private float[] data = new float[256 * FLOATS_PER_VERTEX];
    private int[] indices = new int[64 * 6];
    private int vertexCount;
    private int indexCount;

    public int vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz, int bone) {
        // Capacity is always a whole number of vertices, so one doubling fits the next vertex;
        // e.g. at 256 vertices the array holds 2304 floats, vertex 256 needs 2313, and the array
        // grows to 4608.
        if ((vertexCount + 1) * FLOATS_PER_VERTEX > data.length) {
            float[] bigger = new float[data.length * 2];
            System.arraycopy(data, 0, bigger, 0, data.length);
            data = bigger;
        }
        int o = vertexCount * FLOATS_PER_VERTEX;
        data[o] = x;
        data[o + 1] = y;
        data[o + 2] = z;
        data[o + 3] = u;
        data[o + 4] = v;
        data[o + 5] = nx;
        data[o + 6] = ny;
        data[o + 7] = nz;
        // The bone index is stored as a float; boneOf casts it back, which is exact for values up
        // to 2^24.
        data[o + 8] = bone;
        return vertexCount++;
    }

    /** 4 вершины (индексы возврата vertex) → 2 треугольника. */
    public void quad(int v0, int v1, int v2, int v3) {
        ensureIndices(6);
        // Both triangles share the v0–v2 diagonal and keep the quad's winding order.
        indices[indexCount++] = v0;
        indices[indexCount++] = v1;
        indices[indexCount++] = v2;
        indices[indexCount++] = v0;
        indices[indexCount++] = v2;
        indices[indexCount++] = v3;
    }

    private void ensureIndices(int more) {
        if (indexCount + more <= indices.length) {
            return;
        }
        // Math.max covers a request larger than a doubling would give.
        int[] bigger = new int[Math.max(indices.length * 2, indexCount + more)];
        System.arraycopy(indices, 0, bigger, 0, indexCount);
        indices = bigger;
    }

    public int vertexCount() {
        return vertexCount;
    }

    public int indexCount() {
        return indexCount;
    }

    public float[] vertices() {
        float[] out = new float[vertexCount * FLOATS_PER_VERTEX];
        System.arraycopy(data, 0, out, 0, out.length);
        return out;
    }

    public int[] indices() {
        int[] out = new int[indexCount];
        System.arraycopy(indices, 0, out, 0, indexCount);
        return out;
    }

    /** Номер кости, к которой принадлежит вершина (задан на момент записи). */
    public int boneOf(int vertex) {
        return (int) data[vertex * FLOATS_PER_VERTEX + 8];
    }

    /** Проверка снимка: вершины идут квадами, координаты конечны и не выходят за {@code limit}. */
    public boolean sane(float limit) {
        // An empty mesh or a vertex count not divisible by four fails, e.g. 6 vertices; only x, y
        // and z are range-checked below, and NaN or infinity also fails.
        if (vertexCount == 0 || vertexCount % 4 != 0) {
            return false;
        }
        for (int v = 0; v < vertexCount; v++) {
            int o = v * FLOATS_PER_VERTEX;
            for (int c = 0; c < 3; c++) {
                float value = data[o + c];
                if (!Float.isFinite(value) || Math.abs(value) > limit) {
                    return false;
                }
            }
        }
        return true;
    }
}
