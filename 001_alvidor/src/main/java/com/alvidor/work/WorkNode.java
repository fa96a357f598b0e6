package com.alvidor.work;

import com.alvidor.entity.ai.StationKind;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.Level;

/**
 * One node of the work graph. A single data class serves every node type;
 * {@link #type} decides which fields matter.
 */
public final class WorkNode {

    /**
     * Fixed at construction, while the type can still change afterwards.
     */
    public final int id;

    public NodeType type;
    /** Editor screen position. */
    public int x, y;

    // WORKER
    @Nullable public UUID entityId;
    // STATION / STORAGE / ITEM — a specific block position
    @Nullable public BlockPos pos;
    // STATION kind. Used when there is no position, or when the position
    // does not resolve to a known station.
    @Nullable public StationKind targetKind;
    // ITEM — required item id
    @Nullable public String itemId;

    /** SELECT — port counts and behaviour. */
    public int inputCount = 1;
    public int outputCount = 1;
    public PortType portType = PortType.ITEM;
    public SelectMode mode = SelectMode.FIRST;
    public enum SelectMode { FIRST, ALL }

    /** STATION — per-task parameters. */
    public final Map<String, String> params = new HashMap<>();

    public WorkNode(int id, NodeType type) {
        this.id = id;
        this.type = type;
    }

    /** Ports this node currently exposes. */
    public List<Port> ports(@Nullable Level level) {
        // Fixed-port nodes come from their type alone; only a STATION's ports
        // depend on what kind of station it is.
        if (type != NodeType.STATION) return NodeType.staticPorts(this);
        // Falls back on the stored kind when the world cannot say, so an editor with no level
        // still sees the right ports.
        return StationSpec.of(stationKind(level)).ports();
    }

    /**
     * What this STATION actually is. The world is asked when there is a
     * position and a level, and trusted when it answers. The stored kind is
     * the fallback, since without a level or a known block there is nothing
     * else to go on.
     */
    public StationKind stationKind(@Nullable Level level) {
        if (pos != null && level != null) {
            StationKind k = StationKind.resolve(level, pos);
            // An UNKNOWN answer from the world is not trusted and falls through to the stored
            // kind.
            if (k != StationKind.UNKNOWN) return k;
        }
        return targetKind != null ? targetKind : StationKind.UNKNOWN;
    }

    /**
     * Null when no exposed port has that name. Because the ports depend on the level, the same
     * name can resolve with one level and not with another.
     */
    @Nullable
    public Port port(@Nullable Level level, String name) {
        for (Port p : ports(level)) if (p.name().equals(name)) return p;
        return null;
    }

    // ---- NBT -------------------------------------------------------------

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128405_("Id", id);
        t.m_128359_("Type", type.name());
        t.m_128405_("X", x);
        t.m_128405_("Y", y);
        if (entityId != null) t.m_128362_("Entity", entityId);
        if (pos != null) t.m_128356_("Pos", pos.m_121878_());
        if (targetKind != null) t.m_128359_("Kind", targetKind.name());
        // An empty item id is not saved, so it loads back as null. This matches the network path,
        // where an empty string also reads back as null.
        if (itemId != null && !itemId.isEmpty()) t.m_128359_("Item", itemId);
        // Port settings are saved only for SELECT nodes. Other types load with the defaults: 1
        // input, 1 output, ITEM, FIRST.
        if (type == NodeType.SELECT) {
            t.m_128405_("Ins", inputCount);
            t.m_128405_("Outs", outputCount);
            t.m_128359_("PortType", portType.name());
            t.m_128359_("Mode", mode.name());
        }
        if (!params.isEmpty()) {
            CompoundTag p = new CompoundTag();
            params.forEach(p::m_128359_);
            t.m_128365_("Params", p);
        }
        return t;
    }

    /**
     * Null when the type name is not a known NodeType. Callers must skip the node.
     */
    @Nullable
    public static WorkNode load(CompoundTag t) {
        NodeType type;
        try { type = NodeType.valueOf(t.m_128461_("Type")); }
        catch (IllegalArgumentException e) { return null; }
        WorkNode n = new WorkNode(t.m_128451_("Id"), type);
        n.x = t.m_128451_("X");
        n.y = t.m_128451_("Y");
        if (t.m_128403_("Entity")) n.entityId = t.m_128342_("Entity");
        if (t.m_128441_("Pos")) n.pos = BlockPos.m_122022_(t.m_128454_("Pos"));
        // An unknown kind name leaves targetKind null but still loads the rest of the node.
        if (t.m_128441_("Kind")) {
            try { n.targetKind = StationKind.valueOf(t.m_128461_("Kind")); }
            catch (IllegalArgumentException ignored) {}
        }
        if (t.m_128441_("Item")) n.itemId = t.m_128461_("Item");
        // Counts are clamped to at least 1, so a SELECT always keeps in0 and out0. A stored 0 or
        // -3 loads as 1.
        if (t.m_128441_("Ins")) n.inputCount = Math.max(1, t.m_128451_("Ins"));
        if (t.m_128441_("Outs")) n.outputCount = Math.max(1, t.m_128451_("Outs"));
        if (t.m_128441_("PortType")) {
            try { n.portType = PortType.valueOf(t.m_128461_("PortType")); }
            catch (IllegalArgumentException ignored) {}
        }
        if (t.m_128441_("Mode")) {
            try { n.mode = SelectMode.valueOf(t.m_128461_("Mode")); }
            catch (IllegalArgumentException ignored) {}
        }
        if (t.m_128441_("Params")) {
            CompoundTag p = t.m_128469_("Params");
            for (String k : p.m_128431_()) n.params.put(k, p.m_128461_(k));
        }
        return n;
    }

    // ---- Network ---------------------------------------------------------

    public void write(FriendlyByteBuf buf) {
        // Field order and presence flags here must match read() exactly. The buffer carries no
        // field names.
        buf.m_130130_(id);
        buf.m_130068_(type);
        buf.m_130130_(x);
        buf.m_130130_(y);
        // Each nullable field is preceded by a flag saying whether it follows.
        buf.writeBoolean(entityId != null);
        if (entityId != null) buf.m_130077_(entityId);
        buf.writeBoolean(pos != null);
        if (pos != null) buf.m_130064_(pos);
        buf.writeBoolean(targetKind != null);
        if (targetKind != null) buf.m_130068_(targetKind);
        buf.m_130072_(itemId == null ? "" : itemId, 256);
        // Unlike save(), the port settings are sent for every node type.
        buf.m_130130_(inputCount);
        buf.m_130130_(outputCount);
        buf.m_130068_(portType);
        buf.m_130068_(mode);
        buf.m_130130_(params.size());
        // The key and value length limits must match those in read(), or reading fails.
        params.forEach((k, v) -> { buf.m_130072_(k, 64); buf.m_130072_(v, 256); });
    }

    public static WorkNode read(FriendlyByteBuf buf) {
        int id = buf.m_130242_();
        WorkNode n = new WorkNode(id, buf.m_130066_(NodeType.class));
        n.x = buf.m_130242_();
        n.y = buf.m_130242_();
        if (buf.readBoolean()) n.entityId = buf.m_130259_();
        if (buf.readBoolean()) n.pos = buf.m_130135_();
        if (buf.readBoolean()) n.targetKind = buf.m_130066_(StationKind.class);
        String item = buf.m_130136_(256);
        n.itemId = item.isEmpty() ? null : item;
        // Same clamp as load(), so a count from the network is never below 1.
        n.inputCount = Math.max(1, buf.m_130242_());
        n.outputCount = Math.max(1, buf.m_130242_());
        n.portType = buf.m_130066_(PortType.class);
        n.mode = buf.m_130066_(SelectMode.class);
        int pn = buf.m_130242_();
        for (int i = 0; i < pn; i++) n.params.put(buf.m_130136_(64), buf.m_130136_(256));
        return n;
    }
}
