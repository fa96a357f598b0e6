/*
 * Keeps one node-and-link work graph per owner UUID as saved data for a level, creating a graph
 * only when of() is first called for that owner and writing all graphs into one Owners list. Each
 * Graph holds nodes keyed by id in placement order, a list of port-to-port links, an id counter
 * and a version that the editing methods bump through touch(), which also flags the enclosing
 * WorkGraph. A new link must pass port compatibility, the source and consumer checks through
 * select nodes, a cycle check and a duplicate check; select port counts are then recomputed. Undo
 * and redo keep whole-graph tag snapshots. Block removal and a worker's disappearance are applied
 * to every owner's graph.
 */
package com.alvidor.work;

import com.alvidor.entity.ai.StationKind;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * 소유자별 워크그래프의 서버 저장본.
 */
public final class WorkGraph extends SavedData {

    /**
     * Name passed to the storage lookup in get; data saved under another name is not found under
     * this one.
     */
    private static final String SAVE_KEY = "kenshi_work_graph";

    /** 소유자 하나의 캔버스에 놓는 노드 한계. */
    public static final int MAX_NODES = 256;

    /**
     * An owner with no entry has no graph yet, which peek and version report as null and 0.
     */
    private final Map<UUID, Graph> byOwner = new ConcurrentHashMap<>();

    /**
     * Passes load and the private constructor as the two factories and SAVE_KEY as the name, so
     * existing data is rebuilt from its tag and a fresh instance is made otherwise.
     */
    public static WorkGraph get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(WorkGraph::load, WorkGraph::new, SAVE_KEY);
    }

    /** 소유자의 그래프 — 없으면 만든다. */
    public Graph of(UUID owner) {
        // Creating a graph here does not call touch, so an empty new graph is not flagged until it
        // is first edited.
        return byOwner.computeIfAbsent(owner, k -> new Graph(this));
    }

    @javax.annotation.Nullable
    public Graph peek(UUID owner) {
        // Unlike of, this never creates an entry.
        return byOwner.get(owner);
    }

    /**
     * A stored graph starts at version 1 and only counts up, so the 0 returned for a missing owner
     * never matches a live graph.
     */
    public int version(UUID owner) {
        Graph g = byOwner.get(owner);
        return g == null ? 0 : g.version;
    }

    /** 블록이 사라졌다 — 그 좌표의 노드를 치운다. */
    public void onBlockRemoved(BlockPos pos) {
        for (Graph g : byOwner.values()) {
            // Ids are collected first and removed afterwards because removeNode changes g.nodes,
            // which would break the loop over its values; every node on the position is removed,
            // not just the first.
            List<Integer> doomed = null;
            for (WorkNode n : g.nodes.values()) {
                if (pos.equals(n.pos)) {
                    if (doomed == null) doomed = new ArrayList<>();
                    doomed.add(n.id);
                }
            }
            if (doomed != null) for (int id : doomed) g.removeNode(id);
        }
    }

    /** 워커가 사라졌다 — 워커 노드에서 떼고, 스테이션 점유도 푼다. */
    public void onWorkerGone(UUID entityId) {
        for (Graph g : byOwner.values()) {
            WorkNode n = g.workerNode(entityId);
            if (n != null) {
                // The node keeps its place and links; only its binding to the entity is cleared.
                n.entityId = null;
                g.touch();
            }
        }
        // Claims are released once, whether or not any graph held the worker.
        StationClaims.releaseAll(entityId);
    }

    /**
     * 소유자 하나의 워크그래프.
     *
     * <p>링크의 끝점은 노드 id다.
     */
    public static final class Graph {

        /**
         * Back-reference that touch uses to flag the container when this graph changes.
         */
        private final WorkGraph owner;
        /**
         * Insertion order makes iteration, saving and workerNode's first match follow placement
         * order.
         */
        private final Map<Integer, WorkNode> nodes = new LinkedHashMap<>();
        private final List<WorkLink> links = new ArrayList<>();
        /**
         * Saved as NextId, so ids handed out after a reload do not repeat stored ones.
         */
        private int nextId = 1;
        /**
         * Not saved, so a loaded graph starts again at 1.
         */
        private int version = 1;

        private static final int UNDO_LIMIT = 32;
        /** 연타하는 입력을 한 단계로 묶는 창. */
        private static final long COALESCE_MS = 400;
        /**
         * Full-graph snapshots from save(); push and pop use the head, and removeLast trims the
         * oldest once there are more than UNDO_LIMIT.
         */
        private final java.util.ArrayDeque<CompoundTag> undo = new java.util.ArrayDeque<>();
        private final java.util.ArrayDeque<CompoundTag> redo = new java.util.ArrayDeque<>();
        /**
         * Reset to 0 by undo and redo so the next mark always takes a new snapshot.
         */
        private long lastMark = 0;

        private Graph(WorkGraph owner) {
            this.owner = owner;
        }

        // ----- undo/redo -----

        /** 지금 상태를 되돌릴 지점으로 찍는다. 이어 오는 입력은 한 단계로 묶인다. */
        public void mark() {
            long now = System.currentTimeMillis();
            // Example: marks at 1000, 1300 and 1650 ms give one snapshot because each gap is under
            // 400 and lastMark moves forward; a mark at 2100 takes a new one. An empty undo stack
            // always snapshots.
            if (now - lastMark < COALESCE_MS && !undo.isEmpty()) {
                lastMark = now; // 이어지는 입력 — 이미 찍은 지점에 합친다
                return;
            }
            lastMark = now;
            // The snapshot holds the state before the caller's edit, so mark must be called before
            // the change.
            undo.push(save());
            if (undo.size() > UNDO_LIMIT) undo.removeLast();
            redo.clear(); // 새 편집이 생기면 redo는 버린다
        }

        public boolean undo() {
            if (undo.isEmpty()) return false;
            // The current state goes onto redo first so redo can return to it; with no snapshot,
            // undo returns false and changes nothing.
            redo.push(save());
            restore(undo.pop());
            lastMark = 0;
            return true;
        }

        public boolean redo() {
            if (redo.isEmpty()) return false;
            // Mirror of undo, so alternating undo and redo steps back and forth between the same
            // states.
            undo.push(save());
            restore(redo.pop());
            lastMark = 0;
            return true;
        }

        private void restore(net.minecraft.nbt.CompoundTag tag) {
            // Replaces contents in place, then touches so the version moves past any value seen
            // before.
            nodes.clear();
            links.clear();
            net.minecraft.nbt.ListTag ns = tag.m_128437_("Nodes", 10);
            for (int i = 0; i < ns.size(); i++) {
                WorkNode n = WorkNode.load(ns.m_128728_(i));
                // Entries that WorkNode.load returns as null are skipped.
                if (n != null) nodes.put(n.id, n);
            }
            net.minecraft.nbt.ListTag ls = tag.m_128437_("Links", 10);
            for (int i = 0; i < ls.size(); i++) {
                WorkLink l = WorkLink.load(ls.m_128728_(i));
                // Links whose endpoints are not both present are dropped.
                if (nodes.containsKey(l.fromNode()) && nodes.containsKey(l.toNode())) {
                    links.add(l);
                }
            }
            // A stored value of 0 or below becomes 1.
            nextId = Math.max(1, tag.m_128451_("NextId"));
            touch();
        }

        public Collection<WorkNode> nodes() {
            // Live view backed by the map; changes made through it skip touch and growSelects.
            return nodes.values();
        }

        public List<WorkLink> links() {
            // The internal list itself, not a copy.
            return links;
        }

        public int version() {
            return version;
        }

        public boolean isEmpty() {
            return nodes.isEmpty();
        }

        @javax.annotation.Nullable
        public WorkNode node(int id) {
            return nodes.get(id);
        }

        /** 이 캔버스에서 해당 NPC의 워커 노드 — 없으면 null. */
        @javax.annotation.Nullable
        public WorkNode workerNode(UUID entityId) {
            for (WorkNode n : nodes.values()) {
                if (n.type == NodeType.WORKER && entityId.equals(n.entityId)) return n;
            }
            return null;
        }

        /** 노드를 놓는다. */
        public WorkNode addNode(NodeType type, int x, int y) {
            // Takes the current counter and advances it, e.g. nextId 5 gives id 5 and leaves 6.
            WorkNode n = new WorkNode(nextId++, type);
            n.x = x;
            n.y = y;
            nodes.put(n.id, n);
            touch();
            return n;
        }

        public void removeNode(int id) {
            // An unknown id changes nothing and does not bump the version.
            if (nodes.remove(id) == null) return;
            // Every link on either end goes, so none refers to the removed node; growSelects then
            // shrinks selects that lost links.
            links.removeIf(l -> l.touches(id));
            growSelects();
            touch();
        }

        /**
         * 링크를 묶는다.
         *
         * <p>포트가 맞지 않거나, 말이 안 되거나, 사이클이 생기거나, 이미 있는 링크면 거절한다.
         */
        public boolean link(@javax.annotation.Nullable Level level,
                            int fromNode, String fromPort, int toNode, String toPort) {
            if (fromNode == toNode) return false; // 자기 자신과의 연결은 안 된다
            WorkNode a = nodes.get(fromNode);
            WorkNode b = nodes.get(toNode);
            if (a == null || b == null) return false;
            Port pa = a.port(level, fromPort);
            Port pb = b.port(level, toPort);
            // A null port on either side refuses the link.
            if (pa == null || pb == null || !pa.canLinkTo(pb)) return false;
            if (!makesSense(level, a, fromPort, b, toPort)) return false;
            // Runs before the new link exists and asks whether toNode already reaches fromNode.
            if (wouldCycle(fromNode, toNode)) return false;
            // Only a match on all four fields is refused; the same two nodes on other ports are
            // allowed.
            for (WorkLink l : links) {
                if (l.fromNode() == fromNode && l.fromPort().equals(fromPort)
                        && l.toNode() == toNode && l.toPort().equals(toPort)) return false;
            }
            // 다중 입력이 아닌 포트엔 입력을 하나만
            if (!pb.multi()) links.removeIf(l -> l.toNode() == toNode && l.toPort().equals(toPort));
            links.add(new WorkLink(fromNode, fromPort, toNode, toPort));
            // Select port counts depend on which ports are in use, so they are recomputed after
            // each link change.
            growSelects();
            touch();
            return true;
        }

        /** 검사 없이 링크를 놓는다. */
        void linkUnchecked(int fromNode, String fromPort, int toNode, String toPort) {
            // None of link's checks run here.
            links.add(new WorkLink(fromNode, fromPort, toNode, toPort));
            growSelects();
            touch();
        }

        public void unlink(int fromNode, String fromPort, int toNode, String toPort) {
            // Nothing is bumped when no link matched.
            boolean removed = links.removeIf(l -> l.fromNode() == fromNode && l.fromPort().equals(fromPort)
                    && l.toNode() == toNode && l.toPort().equals(toPort));
            if (removed) {
                growSelects();
                touch();
            }
        }

        public List<WorkLink> incoming(int nodeId, String port) {
            List<WorkLink> out = new ArrayList<>(2);
            // For a non-multi port filled only through link, this holds at most one entry.
            for (WorkLink l : links) if (l.toNode() == nodeId && l.toPort().equals(port)) out.add(l);
            return out;
        }

        public List<WorkLink> outgoing(int nodeId, String port) {
            List<WorkLink> out = new ArrayList<>(2);
            for (WorkLink l : links) if (l.fromNode() == nodeId && l.fromPort().equals(port)) out.add(l);
            return out;
        }

        /** 이 입력 포트에 꽂힌 링크의 출발 노드. */
        @javax.annotation.Nullable
        public WorkNode source(int nodeId, String port) {
            for (WorkLink l : links) {
                // Returns the first matching link's source only; null also results when that
                // source id is missing from nodes.
                if (l.toNode() == nodeId && l.toPort().equals(port)) return nodes.get(l.fromNode());
            }
            return null;
        }

        /** 버전을 올리고 저장 대상으로 표시한다. */
        public void touch() {
            version++;
            owner.m_77762_();
        }

        /**
         * 출발이 도착에 넣을 수 없는 것을 잇지 못하게 막는다.
         *
         * <p>선택지 노드는 통과하는 자리라, 양쪽 끝을 선택지 너머의 실제 근원과 소비처로 펼쳐서
         * 전부 말이 되는지 검사한다.
         */
        public boolean makesSense(@javax.annotation.Nullable Level level,
                                  WorkNode a, String fromPort, WorkNode b, String toPort) {
            // ITEM의 출처 포트엔 창고나 출력을 가진 스테이션만
            if (b.type == NodeType.ITEM && toPort.equals("from")) {
                // Judged before any select expansion, so a select feeding an ITEM's from port is
                // refused, being neither storage nor a station.
                return a.type == NodeType.STORAGE || holdsOutput(level, a);
            }
            List<WorkNode> srcs = new ArrayList<>(4);
            // A plain node yields itself; a select yields the non-select nodes feeding it.
            sourcesBehind(a, srcs, new HashSet<>());
            List<Object[]> dsts = new ArrayList<>(4);
            // Each consumer is paired with the port it is entered on, so directSense sees the real
            // target port, not the select's.
            consumersBehind(b, toPort, dsts, new HashSet<>());
            // Every source and consumer pair must pass; if either list is empty, e.g. a select
            // with no inputs yet, the link is accepted.
            for (WorkNode src : srcs) {
                for (Object[] d : dsts) {
                    if (!directSense(level, src, (WorkNode) d[0], (String) d[1])) return false;
                }
            }
            return true;
        }

        /** 스테이션이 출력 더미를 들고 있는가. */
        static boolean holdsOutput(@javax.annotation.Nullable Level level, WorkNode n) {
            // Only stations qualify; the kind comes from stationKind with the possibly null level.
            return n.type == NodeType.STATION && StationSpec.holdsOutput(n.stationKind(level));
        }

        /** 선택지를 거슬러 모든 근원을 모은다. */
        private void sourcesBehind(WorkNode n, List<WorkNode> out, Set<Integer> seen) {
            if (n.type != NodeType.SELECT) {
                out.add(n);
                return;
            }
            // Only selects enter seen; plain nodes are added each time they are reached, so a
            // source behind two selects appears twice.
            if (!seen.add(n.id)) return; // 이미 본 선택지는 건너뛴다
            for (WorkLink l : links) {
                if (l.toNode() != n.id) continue;
                WorkNode s = nodes.get(l.fromNode());
                // Links whose source id is gone are ignored.
                if (s != null) sourcesBehind(s, out, seen);
            }
        }

        /** 선택지를 따라 모든 소비처와 그 포트를 모은다. */
        private void consumersBehind(WorkNode n, String port, List<Object[]> out, Set<Integer> seen) {
            if (n.type != NodeType.SELECT) {
                out.add(new Object[]{n, port});
                return;
            }
            if (!seen.add(n.id)) return;
            for (WorkLink l : links) {
                if (l.fromNode() != n.id) continue;
                WorkNode c = nodes.get(l.toNode());
                if (c != null) consumersBehind(c, l.toPort(), out, seen);
            }
        }

        /** 근원이 소비처의 이 포트에 갈 수 있나 — 다른 타입이면 true. */
        static boolean directSense(@javax.annotation.Nullable Level level,
                                   WorkNode src, WorkNode dst, String dstPort) {
            switch (dst.type) {
                case ITEM:
                    // 창고나 출력을 가진 스테이션에서만
                    return src.type == NodeType.STORAGE || holdsOutput(level, src);
                case STORAGE:
                    // 스테이션의 결과만 창고로 간다
                    return src.type == NodeType.STATION;
                case STATION:
                    StationKind kind = dst.stationKind(level);
                    // Matched by the enum name string; any source type may feed it once the
                    // station kind is known.
                    if (dstPort.equals(StationSpec.WORK_IN.name())) {
                        // 알려진 스테이션이면 작업 입력에 이을 수 있다
                        return kind != StationKind.UNKNOWN;
                    }
                    StationSpec.Reads r = StationSpec.of(kind).readsOf(dstPort);
                    // Example: an ITEM source into a PLACE_ONLY port is refused, while a STORAGE
                    // source into the same port passes, since only station sources face the output
                    // check.
                    if (r == StationSpec.Reads.PLACE_ONLY && src.type == NodeType.ITEM) return false;
                    // 스테이션 출처는 출력을 들고 있어야 한다
                    return src.type != NodeType.STATION || holdsOutput(level, src);
                default:
                    // Consumers of any other type accept every source.
                    return true;
            }
        }

        /**
         * Depth-first walk from toNode along outgoing links. Example: with 1→2 and 2→3, linking
         * 3→1 starts at 1, reaches 2 then 3, which is fromNode, so it is refused.
         */
        private boolean wouldCycle(int fromNode, int toNode) {
            ArrayDeque<Integer> stack = new ArrayDeque<>();
            Set<Integer> seen = new HashSet<>();
            stack.push(toNode);
            while (!stack.isEmpty()) {
                int cur = stack.pop();
                if (cur == fromNode) return true;
                // The seen test follows the fromNode test, so a node pushed twice is expanded
                // once.
                if (!seen.add(cur)) continue;
                for (WorkLink l : links) if (l.fromNode() == cur) stack.push(l.toNode());
            }
            return false;
        }

        /** 선택지 노드의 칸 수를 마지막으로 쓰인 칸 다음에 빈 칸 하나가 남도록 맞춘다. */
        private void growSelects() {
            for (WorkNode n : nodes.values()) {
                if (n.type != NodeType.SELECT) continue;
                // Recomputed from the links each time, so counts also shrink when links go.
                n.inputCount = grow(n.id, true, n.inputCount);
                n.outputCount = grow(n.id, false, n.outputCount);
            }
        }

        /**
         * Returns the highest number after the in/out prefix plus two, at least 1. Example: links
         * on in0 and in2 give lastUsed 2 and a count of 4; no links give max(1, 1) = 1.
         */
        private int grow(int nodeId, boolean input, int count) {
            int lastUsed = -1;
            for (WorkLink l : links) {
                String port = input
                        ? (l.toNode() == nodeId ? l.toPort() : null)
                        : (l.fromNode() == nodeId ? l.fromPort() : null);
                if (port == null) continue;
                String prefix = input ? "in" : "out";
                // Ports without the prefix, or with a non-numeric tail caught below, do not count.
                if (!port.startsWith(prefix)) continue;
                try {
                    lastUsed = Math.max(lastUsed, Integer.parseInt(port.substring(prefix.length())));
                } catch (NumberFormatException ignored) {
                }
            }
            return Math.max(1, lastUsed + 2);
        }

        public int nodeCount() {
            return nodes.size();
        }

        /**
         * Writes nodes, links and NextId but not version or the undo and redo stacks; the same
         * shape serves snapshots and the per-owner entries.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            ListTag ns = new ListTag();
            for (WorkNode n : nodes.values()) ns.add(n.save());
            t.m_128365_("Nodes", ns);
            ListTag ls = new ListTag();
            for (WorkLink l : links) ls.add(l.save());
            t.m_128365_("Links", ls);
            t.m_128405_("NextId", nextId);
            return t;
        }

        /**
         * Unlike restore, builds a fresh graph without touch, so version stays 1 and undo and redo
         * start empty.
         */
        static Graph load(WorkGraph owner, CompoundTag t) {
            Graph g = new Graph(owner);
            ListTag ns = t.m_128437_("Nodes", 10);
            for (int i = 0; i < ns.size(); i++) {
                WorkNode n = WorkNode.load(ns.m_128728_(i));
                if (n != null) g.nodes.put(n.id, n);
            }
            ListTag ls = t.m_128437_("Links", 10);
            for (int i = 0; i < ls.size(); i++) {
                WorkLink l = WorkLink.load(ls.m_128728_(i));
                if (g.nodes.containsKey(l.fromNode()) && g.nodes.containsKey(l.toNode())) g.links.add(l);
            }
            g.nextId = Math.max(1, t.m_128451_("NextId"));
            return g;
        }
    }

    /**
     * 이 소유자가 이 좌표를 들고 있나 — 비컨 영역이나 영지 클레임으로.
     */
    public static boolean validPos(ServerLevel level, UUID owner, BlockPos pos) {
        // A beacon owner match returns at once; the claim lookup runs only otherwise, with the
        // same two coordinates of pos.
        if (owner.equals(Territories.beaconOwnerAt(level, pos.m_123341_(), pos.m_123343_()))) return true;
        TerritoryData.Claim claim = TerritoryData.get(level).claimAt(pos.m_123341_(), pos.m_123343_());
        // No claim at the position gives false.
        return claim != null && owner.equals(claim.owner());
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag owners = new ListTag();
        // Each entry is the graph's own tag plus the owner UUID under Owner, which load reads back
        // to key the map.
        byOwner.forEach((owner, g) -> {
            CompoundTag ot = g.save();
            ot.m_128362_("Owner", owner);
            owners.add(ot);
        });
        tag.m_128365_("Owners", owners);
        return tag;
    }

    public static WorkGraph load(CompoundTag tag) {
        WorkGraph d = new WorkGraph();
        ListTag owners = tag.m_128437_("Owners", 10);
        for (int i = 0; i < owners.size(); i++) {
            CompoundTag ot = owners.m_128728_(i);
            if (!ot.m_128403_("Owner")) continue; // 소유자가 없는 항목은 건너뛴다
            // A repeated owner keeps the later entry because put overwrites.
            d.byOwner.put(ot.m_128342_("Owner"), Graph.load(d, ot));
        }
        return d;
    }

    /**
     * Instances come from get, load and clientGraph.
     */
    private WorkGraph() {
    }

    /**
     * 클라이언트 로컬 그래프 — 서버 저장본과 이어지지 않는 별도 {@link WorkGraph}에 붙는다.
     */
    public static Graph clientGraph() {
        // The new WorkGraph only receives this graph's touch calls; it is not stored anywhere
        // here.
        return new Graph(new WorkGraph());
    }

    /**
     * 서버가 보내온 전체본으로 클라이언트 로컬 그래프를 만든다.
     */
    public static Graph fromSnapshot(List<WorkNode> nodes, List<WorkLink> links, int version) {
        Graph g = clientGraph();
        // Later duplicates of an id replace earlier ones, and the graph's map takes the HashMap's
        // iteration order rather than the list's.
        Map<Integer, WorkNode> map = new HashMap<>();
        for (WorkNode n : nodes) map.put(n.id, n);
        g.nodes.putAll(map);
        g.links.addAll(links);
        // Keeps the server's version instead of starting at 1.
        g.version = version;
        // nextId는 가장 큰 노드 id의 다음으로
        for (WorkNode n : nodes) g.nextId = Math.max(g.nextId, n.id + 1);
        return g;
    }
}
