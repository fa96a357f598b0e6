/*
 * Draws world-space text cards while the territory view is shown. Each frame at the
 * after-particles stage, collect() rebuilds a map from block position to Card using the territory
 * overlay's storages and the client work graph. onRenderLevel then draws every card within 96
 * blocks of the camera as a dark box with see-through text. A named storage and a graph node at
 * the same block share one card, so the storage name comes first. Workers and items are resolved
 * through SELECT chains by depth-limited recursion. No state is kept between frames.
 */
package com.alvidor.client.event;

import com.alvidor.client.gui.ClientWorkGraph;
import com.alvidor.client.gui.ClientWorkStatus;
import com.alvidor.client.gui.TerritoryOverlay;
import com.alvidor.client.input.KenshiKeyBindings;
import com.alvidor.entity.ai.StationKind;
import com.alvidor.network.TerritoryOutlinePacket;
import com.alvidor.network.WorkStatusPacket;
import com.alvidor.work.NodeType;
import com.alvidor.work.Port;
import com.alvidor.work.StationSpec;
import com.alvidor.work.WorkGraph;
import com.alvidor.work.WorkLink;
import com.alvidor.work.WorkNode;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;

/**
 * World labels shown while the territory view is on: readable cards over named
 * storages and above work stations (the assigned workers or "nobody", plus where
 * its inputs come from and where its outputs go), and for storages which nodes
 * feed them and take from them.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class AltInfoRenderer {

    private static final double MAX_DIST = 96.0;

    /**
     * These are ARGB colours with full alpha: titles, worker names, flow lines, and warnings.
     */
    private static final int C_TITLE = 0xFFE0A83C;
    private static final int C_WORK = 0xFF6ECC6E;
    private static final int C_INFO = 0xFFBBA880;
    private static final int C_WARN = 0xFFE0B23C;

    /**
     * These are in font units before the card is scaled into the world; LINE is the vertical step
     * between stacked lines.
     */
    private static final float PAD_X = 3f;
    private static final float PAD_Y = 2f;
    private static final float LINE = 9f;

    private AltInfoRenderer() {}

    /** One card anchored above a block: stacked lines, title first. */
    private record Card(List<String> lines, List<Integer> colors) {
        /**
         * Both lists must grow together, because drawCard reads colors by the same index as lines.
         */
        void add(String line, int color) {
            lines.add(line);
            colors.add(color);
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The filter limits drawing to a single stage, so cards are not drawn more than once per
        // frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (!KenshiKeyBindings.territoryShown()) return; // only while the territory view is shown
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return;

        Map<BlockPos, Card> cards = collect();
        if (cards.isEmpty()) return;

        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();

        for (Map.Entry<BlockPos, Card> e : cards.entrySet()) {
            BlockPos p = e.getKey();
            // The anchor is the block's horizontal centre, 1.7 blocks above its base.
            Vec3 at = new Vec3(p.m_123341_() + 0.5, p.m_123342_() + 1.7, p.m_123343_() + 0.5);
            if (cam.m_82557_(at) > MAX_DIST * MAX_DIST) continue;
            drawCard(mc, poseStack, buffer, cam, at, e.getValue());
        }
        // The batch is flushed once after all cards, so their quads and glyphs are actually drawn.
        buffer.m_109911_();
    }

    // ---- collection ------------------------------------------------------------

    private static Map<BlockPos, Card> collect() {
        // Insertion order puts storage names in before graph nodes, so a named storage's title is
        // its first line.
        Map<BlockPos, Card> out = new LinkedHashMap<>();

        // Named storages from the territory overlay.
        for (TerritoryOutlinePacket.Storage st : TerritoryOverlay.activeStorages()) {
            if (st.name() == null || st.name().isEmpty()) continue;
            card(out, new BlockPos(st.x(), st.y(), st.z())).add(st.name(), C_TITLE);
        }

        WorkGraph.Graph graph = ClientWorkGraph.get();
        for (WorkNode n : graph.nodes()) {
            if (n.pos == null) continue;
            // Only stations and storages get cards; items, workers and selects appear only as
            // lines on other cards.
            if (n.type != NodeType.STATION && n.type != NodeType.STORAGE) continue;
            Card c = card(out, n.pos);
            if (n.type == NodeType.STATION) {
                c.add(I18n.m_118938_(kindKey(n.stationKind(Minecraft.m_91087_().f_91073_))), C_TITLE);
                addWorkers(graph, n, c);
                addInputs(graph, n, c);
                addOutputs(graph, n, c);
            } else {
                addStorageFlows(graph, n, c);
            }
        }
        return out;
    }

    private static Card card(Map<BlockPos, Card> out, BlockPos p) {
        // Cards for the same block coordinates merge into one entry, whether they come from the
        // overlay or the graph.
        return out.computeIfAbsent(p.m_7949_(),
                k -> new Card(new ArrayList<>(), new ArrayList<>()));
    }

    /** Assigned workers (expanding worker-select chains), by their live names. */
    private static void addWorkers(WorkGraph.Graph graph, WorkNode station, Card c) {
        List<String> names = new ArrayList<>();
        // Workers reach a station only through links into its WORK_IN port.
        for (WorkLink l : graph.incoming(station.id, StationSpec.WORK_IN.name())) {
            WorkNode w = graph.node(l.fromNode());
            collectWorkers(graph, w, names, 0);
        }
        if (names.isEmpty()) {
            c.add(I18n.m_118938_("alvidor.gui.workorders.world.nobody"), C_WARN);
            return;
        }
        // All workers on one line so a multi-worker station stays compact.
        c.add(String.join(", ", names), C_WORK);
    }

    private static void collectWorkers(WorkGraph.Graph graph, WorkNode n, List<String> out, int depth) {
        // Recursion stops after depth 4, which caps long or looping SELECT chains.
        if (n == null || depth > 4) return;
        if (n.type == NodeType.WORKER) {
            // A worker node with no entity shows the vacant label, and one with no live status
            // shows the generic worker label.
            if (n.entityId == null) {
                out.add(I18n.m_118938_("alvidor.gui.workorders.status.vacant"));
                return;
            }
            WorkStatusPacket.Entry live = ClientWorkStatus.get(n.entityId);
            out.add(live == null ? I18n.m_118938_("alvidor.gui.workorders.node.worker") : live.name());
        } else if (n.type == NodeType.SELECT) {
            for (int i = 0; i < n.inputCount; i++) {
                // SELECT inputs are the ports in0 to in(inputCount-1); for example, inputCount 3
                // reads in0, in1 and in2.
                WorkNode src = graph.source(n.id, "in" + i);
                if (src != null) collectWorkers(graph, src, out, depth + 1);
            }
        }
    }

    /** Where this station's inputs come from (item-select chains, depth-limited). */
    private static void addInputs(WorkGraph.Graph graph, WorkNode station, Card c) {
        StationSpec spec = StationSpec.of(station.stationKind(
                Minecraft.m_91087_().f_91073_));
        for (StationSpec.Input in : spec.inputs()) {
            List<String> items = new ArrayList<>();
            // The port may have no source, and collectItems accepts null.
            collectItems(graph, graph.source(station.id, in.port().name()), items, 0);
            // An input that resolves to nothing is left off the card rather than shown empty.
            if (items.isEmpty()) continue;
            c.add(I18n.m_118938_(in.port().labelKey()) + ": " + String.join(", ", items), C_INFO);
        }
    }

    /** Where each output is piped to. */
    private static void addOutputs(WorkGraph.Graph graph, WorkNode station, Card c) {
        StationSpec spec = StationSpec.of(station.stationKind(
                Minecraft.m_91087_().f_91073_));
        for (Port p : spec.outputs()) {
            List<String> to = new ArrayList<>();
            for (WorkLink l : graph.outgoing(station.id, p.name())) {
                WorkNode t = graph.node(l.toNode());
                // Targets that are missing from the graph or have no position are skipped.
                if (t == null || t.pos == null) continue;
                to.add(posLabel(t.pos));
            }
            if (to.isEmpty()) continue;
            c.add(I18n.m_118938_(p.labelKey()) + " → " + String.join(", ", to), C_INFO);
        }
    }

    /** A storage node: who feeds it / takes from it. */
    private static void addStorageFlows(WorkGraph.Graph graph, WorkNode storage, Card c) {
        List<String> in = new ArrayList<>(), out = new ArrayList<>();
        for (WorkLink l : graph.links()) {
            // A storage is fed by links into its "store" port and drained by links from its "take"
            // port; the storage's links on other ports are ignored.
            if (l.toNode() == storage.id && l.toPort().equals("store")) {
                WorkNode from = graph.node(l.fromNode());
                if (from != null) in.add(nodeLabel(from));
            } else if (l.fromNode() == storage.id && l.fromPort().equals("take")) {
                WorkNode to = graph.node(l.toNode());
                if (to != null) out.add(nodeLabel(to));
            }
        }
        // Lines are added only for non-empty lists, so an unnamed storage with no flows keeps an
        // empty card, which drawCard skips.
        if (!in.isEmpty()) c.add(I18n.m_118938_("alvidor.gui.workorders.world.incoming") + " "
                + String.join(", ", in), C_INFO);
        if (!out.isEmpty()) c.add(I18n.m_118938_("alvidor.gui.workorders.world.outgoing") + " "
                + String.join(", ", out), C_INFO);
    }

    private static void collectItems(WorkGraph.Graph graph, WorkNode n, List<String> out, int depth) {
        if (n == null || depth > 4) return;
        switch (n.type) {
            // An item node with no id shows the generic item label.
            case ITEM -> out.add(n.itemId == null
                    ? I18n.m_118938_("alvidor.gui.workorders.node.item") : itemName(n.itemId));
            case STORAGE, STATION -> {
                // Storages and stations in a chain contribute their position label, which is the
                // storage name when one is known.
                if (n.pos != null) out.add(posLabel(n.pos));
            }
            case SELECT -> {
                for (int i = 0; i < n.inputCount; i++) {
                    collectItems(graph, graph.source(n.id, "in" + i), out, depth + 1);
                }
            }
            default -> {}
        }
    }

    private static String nodeLabel(WorkNode n) {
        return switch (n.type) {
            case ITEM -> n.itemId == null ? "?" : itemName(n.itemId);
            case STORAGE -> n.pos == null ? "?" : posLabel(n.pos);
            case STATION -> I18n.m_118938_(kindKey(n.stationKind(
                    Minecraft.m_91087_().f_91073_)));
            default -> "?";
        };
    }

    private static String posLabel(BlockPos p) {
        // An exact coordinate match with a named storage wins; otherwise the label is plain
        // coordinates such as "12 64 -3".
        for (TerritoryOutlinePacket.Storage st : TerritoryOverlay.activeStorages()) {
            if (st.x() == p.m_123341_() && st.y() == p.m_123342_() && st.z() == p.m_123343_()
                    && st.name() != null && !st.name().isEmpty()) return st.name();
        }
        return p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_();
    }

    private static String itemName(String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        // If the id does not give a location or the registry has no such item, the raw id string
        // is shown.
        Item item = rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
        return item == null ? id : new ItemStack(item).m_41786_().getString();
    }

    private static String kindKey(StationKind k) {
        // The switch expression covers every StationKind constant, so adding a constant requires a
        // new case here before this compiles.
        return switch (k) {
            case FURNACE -> "alvidor.gui.workorders.station_kind.furnace";
            case BENCH -> "alvidor.gui.workorders.station_kind.bench";
            case MACHINE -> "alvidor.gui.workorders.station_kind.machine";
            case FARM_PLOT -> "alvidor.gui.workorders.station_kind.farm";
            case BREEDING_PEN -> "alvidor.gui.workorders.station_kind.breed";
            case HAUL -> "alvidor.gui.workorders.station_kind.haul";
            case SORT -> "alvidor.gui.workorders.station_kind.sort";
            case TIDY -> "alvidor.gui.workorders.station_kind.tidy";
            case GENERATOR -> "alvidor.gui.workorders.station_kind.generator";
            case REPAIR -> "alvidor.gui.workorders.station_kind.repair";
            case UNKNOWN -> "alvidor.gui.workorders.station_kind.unknown";
        };
    }

    // ---- rendering -------------------------------------------------------------

    /** Drawn see-through so it reads through walls. */
    private static void drawCard(Minecraft mc, PoseStack ps, MultiBufferSource buffer, Vec3 cam,
                                 Vec3 at, Card card) {
        // An empty card draws nothing and leaves the pose stack untouched.
        if (card.lines().isEmpty()) return;
        Font font = mc.f_91062_;

        ps.m_85836_();
        // The card is positioned relative to the camera, because the pose stack is
        // camera-relative.
        ps.m_85837_(at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_, at.f_82481_ - cam.f_82481_);
        ps.m_252781_(mc.m_91290_().m_253208_());
        double dist = cam.m_82554_(at);
        // The scale is 0.02 up to 18 blocks, grows linearly past that, and is capped at 0.07 from
        // 63 blocks on; for example, 36 blocks gives 0.04.
        float scale = (float) Math.min(0.07, 0.02 * Math.max(1.0, dist / 18.0));
        // Negating x and y flips font coordinates, whose y grows downward, so the text reads
        // upright in the world.
        ps.m_85841_(-scale, -scale, scale);
        Matrix4f pose = ps.m_85850_().m_252922_();

        int w = 0;
        for (String s : card.lines()) w = Math.max(w, font.m_92895_(s));
        // The last line sits at y 0 and earlier lines stack upward; for example, 3 lines start at
        // -18, then -9, then 0.
        float top = -(card.lines().size() - 1) * LINE; // first line sits highest

        // Backdrop box first (lower layer), then glyphs over it.
        VertexConsumer bg = buffer.m_6299_(RenderType.m_269508_());
        final float BG_Z = 0.01f;
        // The box spans the widest line plus 3 units each side, and from 2 above the first line to
        // 2 below the last line's height (LINE + 2 = 11).
        float x0 = -w / 2f - PAD_X, x1 = w / 2f + PAD_X;
        float y0 = top - PAD_Y, y1 = LINE + PAD_Y;
        // The four corners are black with alpha 0xE1 and the same full-bright light value
        // (15728880 = 0xF000F0) that the text uses.
        bg.m_252986_(pose, x0, y1, BG_Z).m_6122_(0, 0, 0, 0xE1).m_85969_(15728880).m_5752_();
        bg.m_252986_(pose, x1, y1, BG_Z).m_6122_(0, 0, 0, 0xE1).m_85969_(15728880).m_5752_();
        bg.m_252986_(pose, x1, y0, BG_Z).m_6122_(0, 0, 0, 0xE1).m_85969_(15728880).m_5752_();
        bg.m_252986_(pose, x0, y0, BG_Z).m_6122_(0, 0, 0, 0xE1).m_85969_(15728880).m_5752_();

        for (int i = 0; i < card.lines().size(); i++) {
            String s = card.lines().get(i);
            // Each line is centred on its own width and uses its own colour; SEE_THROUGH mode lets
            // it read through walls.
            font.m_271703_(s, -font.m_92895_(s) / 2f, top + i * LINE, card.colors().get(i),
                    false, pose, buffer, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
        }
        // This pops the pose pushed at the start of drawCard, so the transform for one card does
        // not carry over to the next.
        ps.m_85849_();
    }
}
