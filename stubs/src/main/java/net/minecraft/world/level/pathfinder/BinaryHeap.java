// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.pathfinder;

/** The open set of a search: a binary heap of nodes, lowest f (f_77277_) first. */
public class BinaryHeap {
    private Node[] heap = new Node[128];
    private int size;
    public BinaryHeap() {}
    public void m_77081_() { for (int i = 0; i < size; i++) heap[i].heapIdx = -1; size = 0; }
    public void m_77084_(net.minecraft.world.level.pathfinder.Node a0) {
        if (size == heap.length) heap = java.util.Arrays.copyOf(heap, size * 2);
        heap[size] = a0;
        a0.heapIdx = size;
        up(size++);
    }
    public boolean m_77092_() { return size == 0; }
    /** Takes the node of lowest f out. */
    public net.minecraft.world.level.pathfinder.Node m_77091_() {
        Node top = heap[0];
        heap[0] = heap[--size];
        heap[size] = null;
        if (size > 0) { heap[0].heapIdx = 0; down(0); }
        top.heapIdx = -1;
        return top;
    }
    /** Gives a node in the heap a new f. */
    public void m_77086_(net.minecraft.world.level.pathfinder.Node a0, float a1) {
        float old = a0.f_77277_;
        a0.f_77277_ = a1;
        if (a1 < old) up(a0.heapIdx); else down(a0.heapIdx);
    }
    private void up(int i) {
        Node n = heap[i];
        while (i > 0 && heap[(i - 1) >> 1].f_77277_ > n.f_77277_) { heap[i] = heap[(i - 1) >> 1]; heap[i].heapIdx = i; i = (i - 1) >> 1; }
        heap[i] = n;
        n.heapIdx = i;
    }
    private void down(int i) {
        Node n = heap[i];
        for (int c; (c = 2 * i + 1) < size; i = c) {
            if (c + 1 < size && heap[c + 1].f_77277_ < heap[c].f_77277_) c++;
            if (heap[c].f_77277_ >= n.f_77277_) break;
            heap[i] = heap[c];
            heap[i].heapIdx = i;
        }
        heap[i] = n;
        n.heapIdx = i;
    }
}
