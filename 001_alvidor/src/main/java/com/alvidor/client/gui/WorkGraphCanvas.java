/*
 * Node-graph editor drawn inside a GUI screen. It renders the client's mirror of a work graph
 * (ClientWorkGraph) under pan and zoom, and turns mouse, wheel and key input into edit, paste,
 * undo and pick packets sent to the server. The screen calls render each frame and forwards
 * clicks, drags, releases, keys and wheel steps here. Open overlays take clicks first, in the
 * order help card, item picker, then context menu. Node size and port positions come from nodeW,
 * nodeH and the shared port-row formula, which drawing and hit testing both use, so they must stay
 * in step. Dragging moves nodes only locally until release, and the clipboard, item lists and
 * per-frame worker and storage lists are static and shared by every instance.
 */
package com.alvidor.client.gui;

import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.entity.ai.StationKind;
import com.alvidor.network.BeaconAddWorkerPacket;
import com.alvidor.network.BeaconScreenOpenPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.WorkGraphEditPacket;
import com.alvidor.network.WorkGraphPastePacket;
import com.alvidor.network.WorkGraphPickPacket;
import com.alvidor.network.WorkStatusPacket;
import com.alvidor.work.NodeType;
import com.alvidor.work.Port;
import com.alvidor.work.PortType;
import com.alvidor.work.StationSpec;
import com.alvidor.work.WorkGraph;
import com.alvidor.work.WorkLink;
import com.alvidor.work.WorkNode;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import org.lwjgl.glfw.GLFW;

public final class WorkGraphCanvas {
    /**
     * Sizes in canvas units, before zoom: node width is clamped to 104..178, the header is 16
     * tall, each port row is 11 tall and a port dot has radius 3.
     */
    private static final int NODE_MIN_W = 104, NODE_MAX_W = 178, HDR_H = 16, PORT_H = 11, PORT_R = 3;
    private static final int PAD = 6, GRID = 16;

    /**
     * The switch expression has no default, so a new NodeType constant will not compile until it
     * gets a colour here.
     */
    private static int nodeColor(NodeType t) {
        return switch (t) {
            case WORKER -> 0xFFFFD070; case STATION -> 0xFFB08040;
            case ITEM -> 0xFFE8DFC8; case STORAGE -> 0xFF8A9A6A;
            case SELECT -> 0xFF4A90C8;
        };
    }

    /**
     * Scale applied to the whole canvas, kept in 0.5..2 by zoom(); panX and panY are the
     * screen-pixel offset of canvas origin from the box's inner corner.
     */
    private float zoom = 1f;
    private static final float ZOOM_MIN = 0.5f, ZOOM_MAX = 2f;
    private int panX, panY;
    private boolean panning;
    /**
     * Cursor and pan values captured at the press, so a pan drag sets pan from the total mouse
     * travel rather than adding per-event deltas.
     */
    private int panGrabX, panGrabY, panOrigX, panOrigY;
    /**
     * dragNode is -1 when nothing is dragged; the offsets are the cursor's position inside the
     * node in canvas units, so the node does not jump to the cursor on the first drag event.
     */
    private int dragNode = -1, dragOffX, dragOffY;
    /**
     * Set by the first drag event; without it a plain header click would send a move packet on
     * release.
     */
    private boolean dragMoved;
    /**
     * Node id a wire is being pulled from, -1 when no wire is live; wirePort names the port and
     * wireFromInput flips which end is the cursor.
     */
    private int wireNode = -1;
    private String wirePort;
    private boolean wireFromInput;
    /** Last clicked node. Cleared on empty space. */
    private int selected = -1;
    /** Shift-click / box multi-select. Cleared on plain click. */
    private final java.util.Set<Integer> multi = new java.util.HashSet<>();
    /** First corner of an empty-space drag (screen coords). Non-null while drawing/showing the selection rectangle. */
    @Nullable private Integer boxX0, boxY0;
    /**
     * The moving corner, updated by mouseDragged and read by render and mouseReleased.
     */
    private int boxX1, boxY1;
    private static final int BOX_SLOP = 4; // px under which a release is a click, not a selection

    /** In-memory clipboard. Survives GUI reopen, dies with the client. */
    private static List<WorkNode> clipNodes = List.of();
    /**
     * Holds only links whose two ends were both in the copied set.
     */
    private static List<WorkLink> clipLinks = List.of();

    /**
     * One context-menu entry; the action runs on click and itself decides whether the menu closes
     * or moves to another page.
     */
    private record Row(String label, Runnable action) {}
    @FunctionalInterface
    public interface PickStarter { void start(int nodeId, boolean storage); }
    /** Opens the animal picker for a node; a no-op until one is set. */
    @FunctionalInterface
    public interface AnimalPickStarter { void start(int nodeId); }
    /**
     * Default no-op, so animal rows do nothing until setAnimalPicker is called.
     */
    private AnimalPickStarter pickAnimal = id -> {};

    public void setAnimalPicker(AnimalPickStarter s) { pickAnimal = s; }

    /**
     * -1 means the picker is closed; pickerParam is the node parameter the chosen registry id is
     * written into, and the value "recipe" also switches the grid to craftable items.
     */
    private int pickerNode = -1;
    private String pickerParam = "item";
    private String pickerQuery = "";
    /**
     * Counted in grid rows of 9, not items.
     */
    private int pickerScroll = 0;

    /** Picker grid: 18px cells, a 9×6 page, scrolled by rows. */
    private static final int PICK_CELL = 18, PICK_COLS = 9, PICK_ROWS = 6;

    /** Every registered item, built once. Read freely — never mutated once set. */
    @Nullable private static List<net.minecraft.world.item.ItemStack> allItems;
    /** The item grid as filtered by the current search; this is what the page is cut from. */
    private List<net.minecraft.world.item.ItemStack> pickerFiltered = List.of();

    public boolean isPickerOpen() { return pickerNode >= 0; }

    /**
     * helpBottom is the furthest helpScroll may go; drawHelp recomputes it every frame, so before
     * the first draw scrolling is clamped to 0.
     */
    private boolean helpOpen;
    private int helpScroll;
    private int helpBottom;

    public boolean isHelpOpen() { return helpOpen; }
    public void openHelp() { helpOpen = true; helpScroll = 0; }
    public void closeHelp() { helpOpen = false; }
    /** Positive = down. */
    public void scrollHelp(int d) { helpScroll = Math.max(0, Math.min(helpBottom, helpScroll + d * 12)); }

    /**
     * Dims the canvas, then draws a card at most 360 px wide, centred, listing every help section
     * under a scissor, shifted up by helpScroll. It finishes by measuring where the content ended,
     * which sets how far scrollHelp may go.
     */
    private void drawHelp(GuiGraphics g, Font font, int x, int y, int w, int h, int mx, int my) {
        g.m_280168_().m_85836_();
        // Pushed 300 forward in depth so the card covers everything the canvas drew earlier in the
        // frame.
        g.m_280168_().m_252880_(0, 0, 300);
        g.m_280509_(x, y, x + w, y + h, 0xC0000000);

        // Card geometry; clickHelp repeats this exact formula, so the two must change together.
        int pw = Math.min(360, w - 8), px = x + (w - pw) / 2, py = y + 4, ph = h - 8;
        TabStyle.drawBox(g, px, py, pw, ph, 0xFF140E06, 0xFFD4A840);
        String title = I18n.m_118938_("alvidor.gui.workorders.help.title");
        g.m_280137_(font, title, px + pw / 2, py + 5, 0xFFFFE0A0);
        g.m_280509_(px + 1, py + HDR_H, px + pw - 1, py + HDR_H + 1, 0xFF3D2A14);
        // Close box hit area, matched in clickHelp.
        boolean xHov = TabStyle.in(mx, my, px + pw - 12, py + 3, 10, 11);
        g.m_280056_(font, "x", px + pw - 9, py + 5, xHov ? 0xFFFF6666 : 0xFF8A7A58, false);

        int textX = px + 8, textW = pw - 16;
        int top = py + HDR_H + 4, bottom = py + ph - 6;
        com.alvidor.client.gui.UiScale.scissor(g, px + 1, top, px + pw - 1, bottom);
        // Content starts above the visible top by the scroll amount; the scissor hides what lies
        // above.
        int cy = top - helpScroll;
        for (WorkGraphHelp.Section sec : WorkGraphHelp.SECTIONS) {
            if (cy > bottom) break; // nothing further down is visible
            g.m_280056_(font, I18n.m_118938_(sec.titleKey()), textX, cy, 0xFFFFD070, false);
            cy += 12;
            for (String key : sec.body()) {
                // Empty keys act as 4 px spacers between paragraphs.
                if (key.isEmpty()) { cy += 4; continue; }
                String line = I18n.m_118938_(key);
                // Keys ending in ".title" are example headings drawn unindented in light text;
                // lines containing an arrow are flow schemes drawn in blue; everything else is
                // muted body text indented by 4.
                boolean isExampleTitle = key.endsWith(".title");
                boolean isScheme = line.contains("→");
                int color = isExampleTitle ? 0xFFE8DFC8 : isScheme ? 0xFF8AC8FF : 0xFF8A7A58;
                // Each translated line is wrapped to the card's text width and every wrapped piece
                // advances 10 px.
                for (var seg : font.m_92923_(Component.m_237113_(line), textW)) {
                    g.m_280649_(font, seg, textX + (isExampleTitle ? 0 : 4), cy, color, false);
                    cy += 10;
                }
            }
            cy += 8;
        }
        // Scissor and pose are released before helpBottom is computed so later overlays are not
        // clipped.
        g.m_280618_();
        g.m_280168_().m_85849_();
        // Example: content ending at cy 500 on screen with helpScroll 100 and bottom 300 gives
        // helpBottom 300, the scroll at which the last line sits on the bottom edge.
        helpBottom = Math.max(0, cy + helpScroll - bottom); // furthest the content can scroll
    }

    /**
     * Always returns true, so while help is open no click reaches the graph.
     */
    private boolean clickHelp(int mx, int my, int x, int y, int w, int h) {
        // Click outside the card closes it, as does the close box.
        int pw = Math.min(360, w - 8), px = x + (w - pw) / 2, py = y + 4, ph = h - 8;
        if (!TabStyle.in(mx, my, px, py, pw, ph)) { closeHelp(); return true; }
        if (TabStyle.in(mx, my, px + pw - 12, py + 3, 10, 11)) { closeHelp(); return true; }
        return true; // inside the card: swallowed
    }

    /** Drive the picker from a text box in the screen's widget tree (the GUI makes one). */
    public void setPickerQuery(String q) {
        // Null is treated as an empty query, which shows the whole source list.
        pickerQuery = q == null ? "" : q;
        // Scroll resets because the filtered list may now be shorter than the old scroll position.
        pickerScroll = 0;
        refilterPicker();
    }

    public void closePicker() { pickerNode = -1; }

    /**
     * Closes any context menu and drops the craftable cache, so the recipe grid is rebuilt each
     * time the picker opens.
     */
    private void openPicker(int nodeId, String param) {
        pickerNode = nodeId;
        pickerParam = param;
        pickerQuery = "";
        pickerScroll = 0;
        menuPage = -1;
        craftableCache = null;
        refilterPicker();
    }

    /**
     * Builds the registry item list once, then cuts pickerFiltered from it, or from craftable
     * items for the recipe parameter, by the current query.
     */
    private void refilterPicker() {
        if (allItems == null) {
            List<net.minecraft.world.item.ItemStack> all = new ArrayList<>();
            for (net.minecraft.world.item.Item item : net.minecraftforge.registries.ForgeRegistries.ITEMS) {
                // Every registered item except the one Items constant compared against here gets
                // one stack.
                if (item != net.minecraft.world.item.Items.f_41852_) all.add(new net.minecraft.world.item.ItemStack(item));
            }
            allItems = List.copyOf(all);
        }
        // Only the "recipe" parameter limits choices to craftable results; item nodes and other
        // station parameters see every item.
        List<net.minecraft.world.item.ItemStack> source = "recipe".equals(pickerParam) ? craftableItems() : allItems;
        // Locale.ROOT keeps case folding independent of the player's system language.
        String q = pickerQuery.trim().toLowerCase(java.util.Locale.ROOT);
        if (q.isEmpty()) {
            // An empty query uses the source list itself, with no copy.
            pickerFiltered = source;
            return;
        }
        List<net.minecraft.world.item.ItemStack> out = new ArrayList<>();
        for (var s : source) {
            // A stack matches on its display name first, then on its registry id, so a query like
            // "ingot" finds items by either; each stack is added once thanks to the continue.
            if (s.m_41786_().getString().toLowerCase(java.util.Locale.ROOT).contains(q)) { out.add(s); continue; }
            var id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(s.m_41720_());
            if (id != null && id.toString().contains(q)) out.add(s);
        }
        pickerFiltered = out;
    }

    /** The Recipe picker's grid: items craftable in the current world, rebuilt each time the picker opens. */
    @Nullable private static List<net.minecraft.world.item.ItemStack> craftableCache;

    /**
     * Collects one count-1 stack per distinct result item over the crafting recipes known to the
     * client level, in recipe order. With no level it returns an empty list without caching it, so
     * a later call can still build the cache.
     */
    private static List<net.minecraft.world.item.ItemStack> craftableItems() {
        if (craftableCache != null) return craftableCache;
        var level = net.minecraft.client.Minecraft.m_91087_().f_91073_;
        if (level == null) return List.of();
        java.util.Set<net.minecraft.world.item.Item> seen = new java.util.HashSet<>();
        List<net.minecraft.world.item.ItemStack> out = new ArrayList<>();
        for (CraftingRecipe r : level.m_7465_().m_44013_(RecipeType.f_44107_)) {
            var res = r.m_8043_(level.m_9598_());
            if (!res.m_41619_() && seen.add(res.m_41720_())) out.add(res.m_255036_(1));
        }
        craftableCache = List.copyOf(out);
        return craftableCache;
    }

    /** Picker geometry: the box, centred in the canvas. */
    private int[] pickerBox(int x, int y, int w, int h) {
        int pw = 170;
        int ph = 134;
        return new int[]{x + (w - pw) / 2, y + Math.max(2, (h - ph) / 2), pw, ph};
    }

    /** The search line's rect, for the screen to seat its text box over. */
    public int[] pickerSearchRect(int x, int y, int w, int h) {
        int[] b = pickerBox(x, y, w, h);
        return new int[]{b[0] + 4, b[1] + 4, b[2] - 8, 14};
    }

    /** Wheel steps rows, not cells, and clamps to the page. */
    public void scrollPicker(int d) {
        // Rows are rounded up, and the largest scroll shows the last 6 rows. Example: 100 items
        // make 12 rows, so pickerScroll stays within 0..6.
        int rows = (pickerFiltered.size() + PICK_COLS - 1) / PICK_COLS;
        pickerScroll = Math.max(0, Math.min(Math.max(0, rows - PICK_ROWS), pickerScroll + d));
    }

    /** Keyboard for the base graph. True = consumed. */
    public boolean keyPressed(int keyCode) {
        boolean ctrl = Screen.m_96637_();
        if (ctrl && keyCode == GLFW.GLFW_KEY_C) { copySelection(); return true; }
        if (ctrl && keyCode == GLFW.GLFW_KEY_V) { paste(); return true; }
        // Undo on the server (the shift state is passed along); the selection is dropped.
        if (ctrl && keyCode == GLFW.GLFW_KEY_Z) {
            // Shift held with Control-Z is passed to the server with the undo request; the local
            // selection is dropped because its nodes may change.
            KenshiPackets.CHANNEL.sendToServer(new com.alvidor.network.WorkGraphUndoPacket(Screen.m_96638_()));
            multi.clear(); selected = -1;
            return true;
        }
        // Selects every node in the mirror without touching the single selection.
        if (ctrl && keyCode == GLFW.GLFW_KEY_A) {
            multi.clear();
            for (WorkNode n : ClientWorkGraph.get().nodes()) multi.add(n.id);
            return true;
        }
        // The multi-selection wins; the single selection is removed only when no multi-selection
        // exists.
        if (keyCode == GLFW.GLFW_KEY_DELETE) {
            // One remove packet per selected node.
            for (int id : multi) send(WorkGraphEditPacket.removeNode(id));
            if (multi.isEmpty() && selected >= 0) send(WorkGraphEditPacket.removeNode(selected));
            multi.clear(); selected = -1;
            return true;
        }
        return false;
    }

    /** Offset that moves the group to the first free spot on this client's mirror,
     *  scanning columns to the right, then rows down. */
    private static int[] freeSpotFor(List<WorkNode> group) {
        WorkGraph.Graph g = ClientWorkGraph.get();
        int gx0 = Integer.MAX_VALUE, gy0 = Integer.MAX_VALUE, gx1 = Integer.MIN_VALUE, gy1 = Integer.MIN_VALUE;
        for (WorkNode n : group) {
            gx0 = Math.min(gx0, n.x); gy0 = Math.min(gy0, n.y);
            gx1 = Math.max(gx1, n.x + nodeW(n)); gy1 = Math.max(gy1, n.y + nodeH(n));
        }
        int gw = gx1 - gx0, gh = gy1 - gy0, GAP = 32;
        for (int col = 0; col < 12; col++) {
            for (int row = 0; row < 24; row++) {
                int ox = gx0 + col * (gw + GAP) + GAP, oy = gy0 + row * (gh + GAP);
                if (free(g, ox, oy, gw, gh)) return new int[]{ox - gx0, oy - gy0};
            }
        }
        return new int[]{GAP, GAP};
    }

    /**
     * Rectangle overlap test against every node in the mirror, with an 8 px margin on each side;
     * any overlap makes the spot unusable.
     */
    private static boolean free(WorkGraph.Graph g, int x, int y, int w, int h) {
        int PAD_GAP = 8;
        for (WorkNode n : g.nodes()) {
            if (x + w + PAD_GAP > n.x && n.x + nodeW(n) + PAD_GAP > x
                    && y + h + PAD_GAP > n.y && n.y + nodeH(n) + PAD_GAP > y) return false;
        }
        return true;
    }

    /**
     * Copies the multi-selection, or the single selection when that is empty, into the static
     * clipboard, skipping ids no longer in the mirror and keeping only links internal to the
     * copied set.
     */
    private void copySelection() {
        java.util.Set<Integer> ids = new java.util.HashSet<>(multi);
        if (ids.isEmpty() && selected >= 0) ids.add(selected);
        if (ids.isEmpty()) return;
        WorkGraph.Graph g = ClientWorkGraph.get();
        List<WorkNode> ns = new ArrayList<>();
        for (int id : ids) { WorkNode n = g.node(id); if (n != null) ns.add(n); }
        List<WorkLink> ls = new ArrayList<>();
        for (WorkLink l : g.links()) if (ids.contains(l.fromNode()) && ids.contains(l.toNode())) ls.add(l);
        clipNodes = List.copyOf(ns); clipLinks = List.copyOf(ls);
    }

    /**
     * Builds shifted copies of each clipboard node, keeping ids, type, position fields and
     * parameters, so the clipboard itself is never moved and can be pasted again. Everything goes
     * out in one paste packet.
     */
    private void paste() {
        if (clipNodes.isEmpty()) return;
        int[] off = freeSpotFor(clipNodes);
        List<WorkNode> shifted = new ArrayList<>(clipNodes.size());
        for (WorkNode src : clipNodes) {
            WorkNode n = new WorkNode(src.id, src.type);
            n.x = src.x + off[0]; n.y = src.y + off[1];
            n.entityId = src.entityId; n.pos = src.pos; n.targetKind = src.targetKind;
            n.itemId = src.itemId; n.portType = src.portType; n.mode = src.mode;
            n.inputCount = src.inputCount; n.outputCount = src.outputCount;
            n.params.putAll(src.params);
            shifted.add(n);
        }
        KenshiPackets.CHANNEL.sendToServer(new WorkGraphPastePacket(shifted, clipLinks));
    }

    /**
     * Unlike paste, this shifts the caller's node objects in place before sending them.
     */
    private static void sendGroup(List<WorkNode> nodes, List<WorkLink> links) {
        int[] off = freeSpotFor(nodes);
        for (WorkNode n : nodes) { n.x += off[0]; n.y += off[1]; }
        KenshiPackets.CHANNEL.sendToServer(new WorkGraphPastePacket(nodes, links));
    }

    /**
     * Drops interaction and selection state; zoom, pan, the picker, the help card and the
     * clipboard are kept.
     */
    public void reset() {
        dragNode = -1;
        wireNode = -1;
        menuPage = -1;
        selected = -1; multi.clear();
        boxX0 = null;
        panning = false;
    }

    /**
     * Draws one frame: frame and scissor, then grid, links, any live wire and nodes in
     * pan-and-zoom space, then the selection rectangle and one overlay in screen space. The cursor
     * is turned into canvas coordinates for node hover.
     */
    public void render(GuiGraphics g, Font font, int x, int y, int w, int h,
                       int mx, int my,
                       List<BeaconScreenOpenPacket.WorkerEntry> workers,
                       List<BeaconScreenOpenPacket.NamedPos> storages) {
        // Stored first because nodeW, title and workerStatus read these static lists and are
        // called throughout the frame.
        activeWorkers = workers; activeStorages = storages;
        TabStyle.drawBox(g, x, y, w, h, 0xFF0E0904, 0xFF3A2A14);
        com.alvidor.client.gui.UiScale.scissor(g, x + 1, y + 1, x + w - 1, y + h - 1);
        WorkGraph.Graph graph = ClientWorkGraph.get();

        g.m_280168_().m_85836_();
        // Translate then scale, so a canvas point c appears at box + 1 + pan + c * zoom; toCanvasX
        // and toCanvasY are the inverse of this.
        g.m_280168_().m_252880_(x + 1 + panX, y + 1 + panY, 0);
        g.m_280168_().m_85841_(zoom, zoom, 1f);
        drawGrid(g, x, y, w, h);
        float cmx = toCanvasX(mx, x), cmy = toCanvasY(my, y);

        // Finished wires first (under nodes), then the one being dragged.
        for (WorkLink l : graph.links()) {
            // Links whose node was removed are skipped.
            WorkNode a = graph.node(l.fromNode()), b = graph.node(l.toNode());
            if (a == null || b == null) continue;
            int[] pa = portXY(a, l.fromPort()), pb = portXY(b, l.toPort());
            // A link is also skipped when its node no longer has the named port.
            if (pa == null || pb == null) continue;
            // Links touching the selected node are drawn brighter.
            boolean bright = selected == a.id || selected == b.id;
            wire(g, pa[0], pa[1], pb[0], pb[1], nodeColor(a.type), bright);
        }
        if (wireNode >= 0) {
            WorkNode a = graph.node(wireNode);
            int[] pa = a == null ? null : portXY(a, wirePort);
            if (pa != null) {
                // When dragging from an input, the cursor is the start of the curve so the bend
                // still leaves outputs to the right.
                if (wireFromInput) wire(g, Math.round(cmx), Math.round(cmy), pa[0], pa[1], nodeColor(a.type), true);
                else wire(g, pa[0], pa[1], Math.round(cmx), Math.round(cmy), nodeColor(a.type), true);
            }
        }

        // Selected node last so it draws — and tooltips collect — on top.
        List<Component> hover = null;
        WorkNode top = null;
        for (WorkNode n : graph.nodes()) {
            // The selected or dragged node is held back and drawn after the rest so it overlaps
            // them; with several matches only the last one seen is held.
            if (n.id == selected || n.id == dragNode) { top = n; continue; }
            List<Component> tip = drawNode(g, font, n, Math.round(cmx), Math.round(cmy));
            // When tooltips overlap, the one from the node drawn last wins.
            if (tip != null) hover = tip;
        }
        if (top != null) {
            List<Component> tip = drawNode(g, font, top, Math.round(cmx), Math.round(cmy));
            if (tip != null) hover = tip;
        }
        g.m_280262_();
        g.m_280168_().m_85849_();

        // The rectangle is in screen coordinates, so it is drawn after the canvas transform is
        // popped.
        if (boxX0 != null) {
            int x0 = Math.min(boxX0, boxX1), x1 = Math.max(boxX0, boxX1);
            int y0 = Math.min(boxY0, boxY1), y1 = Math.max(boxY0, boxY1);
            g.m_280509_(x0, y0, x1, y1, 0x2246A0FF);
            TabStyle.drawBox(g, x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0), 0x00000000, 0xFF4A90C8);
        }
        g.m_280618_(); // the overlays that follow are not clipped to the canvas

        // Overlays last, in screen space, unaffected by pan/zoom.
        if (helpOpen) drawHelp(g, font, x, y, w, h, mx, my);
        else if (pickerNode >= 0) drawPicker(g, font, x, y, w, h, mx, my);
        else if (menuPage >= 0) {
            // Clamps the menu so its bottom, rows × 12 + 2, stays inside the canvas while its top
            // never goes above it. Example: canvas y 0, height 200 and 10 rows give height 122, so
            // menuY is at most 77.
            menuY = Math.max(y + 1, Math.min(menuY, y + h - 1 - (menuRows.size() * 12 + 2)));
            drawMenu(g, font, mx, my);
        } else if (hover != null) g.m_280666_(font, hover, mx, my);
    }

    /**
     * Dims the canvas and draws one 9 by 6 page of the filtered items starting at the scrolled
     * row, with a tooltip for the hovered stack.
     */
    private void drawPicker(GuiGraphics g, Font font, int x, int y, int w, int h, int mx, int my) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 300);
        int[] b = pickerBox(x, y, w, h);
        int bx = b[0], by = b[1], bw = b[2], bh = b[3];
        g.m_280509_(x, y, x + w, y + h, 0xA0000000);
        TabStyle.drawBox(g, bx, by, bw, bh, 0xFF140E06, 0xFFD4A840);

        // The search box itself is drawn by the GUI (a real text box); this just reserves it.
        int gridY = by + 22;
        net.minecraft.world.item.ItemStack hovered = net.minecraft.world.item.ItemStack.f_41583_;
        // First item index on the page. Example: pickerScroll 2 starts at item 18.
        int first = pickerScroll * PICK_COLS;
        for (int i = 0; i < PICK_COLS * PICK_ROWS; i++) {
            int idx = first + i;
            if (idx >= pickerFiltered.size()) break;
            int cx = bx + 4 + (i % PICK_COLS) * PICK_CELL;
            int cy = gridY + (i / PICK_COLS) * PICK_CELL;
            boolean hov = TabStyle.in(mx, my, cx, cy, PICK_CELL, PICK_CELL);
            TabStyle.drawBox(g, cx, cy, PICK_CELL, PICK_CELL, hov ? 0xFF241A0C : 0xFF0E0904, hov ? 0xFFD4A840 : 0xFF3A2A14);
            g.m_280480_(pickerFiltered.get(idx), cx + 1, cy + 1);
            if (hov) hovered = pickerFiltered.get(idx);
        }
        g.m_280262_();
        if (pickerFiltered.isEmpty()) g.m_280137_(font, I18n.m_118938_("alvidor.gui.workorders.picker.none"),
                bx + bw / 2, gridY + 8, 0xFF8A7A58);
        g.m_280168_().m_85849_();
        // The tooltip is drawn after the pose pop so it is not pushed into the raised layer.
        if (!hovered.m_41619_()) g.m_280153_(font, hovered, mx, my);
    }

    /** Returns true if consumed. */
    private boolean clickPicker(int mx, int my, int x, int y, int w, int h) {
        int[] b = pickerBox(x, y, w, h);
        int bx = b[0], by = b[1], bw = b[2], bh = b[3];

        int[] sr = pickerSearchRect(x, y, w, h);
        // Returning false lets the screen's text box take the click for focus.
        if (TabStyle.in(mx, my, sr[0], sr[1], sr[2], sr[3])) return false; // left to the text box

        if (!TabStyle.in(mx, my, bx, by, bw, bh)) { closePicker(); return true; }

        int gridY = by + 22, first = pickerScroll * PICK_COLS;
        for (int i = 0; i < PICK_COLS * PICK_ROWS; i++) {
            int idx = first + i;
            if (idx >= pickerFiltered.size()) break;
            int cx = bx + 4 + (i % PICK_COLS) * PICK_CELL, cy = gridY + (i / PICK_COLS) * PICK_CELL;
            if (!TabStyle.in(mx, my, cx, cy, PICK_CELL, PICK_CELL)) continue;
            var id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(pickerFiltered.get(idx).m_41720_());
            // If the item has no registry key nothing is sent, yet the picker still closes.
            if (id != null) send(WorkGraphEditPacket.setParam(pickerNode, pickerParam, id.toString()));
            closePicker();
            return true;
        }
        return true;
    }

    /** Returns the tooltip to show, if the cursor is over something in it. */
    @Nullable
    private List<Component> drawNode(GuiGraphics g, Font font, WorkNode n, int mx, int my) {
        List<Port> ports = portsOf(n);
        int nw = nodeW(n), nh = nodeH(n);
        int nx = n.x, ny = n.y;
        boolean sel = selected == n.id || multi.contains(n.id);
        boolean hovNode = TabStyle.in(mx, my, nx, ny, nw, nh);
        int color = nodeColor(n.type);

        WorkerState ws = n.type == NodeType.WORKER ? workerStatus(n) : null;
        // && binds tighter than ||, so a node counts as dead either when it is a worker that is
        // not alive, or when isBroken holds for any node type.
        boolean dead = ws != null && !ws.alive() || isBroken(n);
        if (dead) color = 0xFF9A5A4A;

        g.m_280509_(nx + 2, ny + 2, nx + nw + 2, ny + nh + 2, 0x60000000); // shadow
        TabStyle.drawBox(g, nx, ny, nw, nh, 0xFF140E06, sel ? 0xFFD4A840 : dead ? 0xFFCC5555 : hovNode ? 0xFF8A6030 : 0xFF3A2A14);
        // Header fill uses the node colour at a low alpha.
        g.m_280509_(nx + 1, ny + 1, nx + nw - 1, ny + HDR_H, 0x26000000 | (color & 0xFFFFFF));
        g.m_280509_(nx + 1, ny + HDR_H, nx + nw - 1, ny + HDR_H + 1, 0xFF3D2A14);

        ItemStack icon = headerIcon(n);
        if (!icon.m_41619_()) g.m_280480_(icon, nx + 2, ny);
        else g.m_280509_(nx + 4, ny + 5, nx + 9, ny + 10, 0xFF000000 | (color & 0xFFFFFF));
        String title = title(n, activeWorkers);
        int textX = nx + headerTextX(n);
        // Twelve px are kept free at the right of the header for the close box.
        g.m_280056_(font, trim(font, title, nx + nw - 12 - textX), textX, ny + 4, color, false);
        // Close box, shown while the node is hovered.
        boolean xHov = TabStyle.in(mx, my, nx + nw - 11, ny + 1, 10, HDR_H - 1);
        if (hovNode) g.m_280056_(font, "x", nx + nw - 8, ny + 4, xHov ? 0xFFFF6666 : 0xFF8A7A58, false);

        List<Component> tip = null;
        Port dragSrc = wireSourcePort(); // the port a wire is being drawn from
        for (int i = 0; i < ports.size(); i++) {
            Port p = ports.get(i);
            // Port row centre. Example: row 0 sits at ny + 22 and row 1 at ny + 33; portXY and the
            // click tests use the same formula.
            int py = ny + HDR_H + 1 + i * PORT_H + PORT_H / 2;
            int px = p.input() ? nx : nx + nw;
            boolean linked = isLinked(n.id, p.name(), p.input());
            // Hover tolerance here is 4 units; clicks accept 5 and wire drops 6.
            boolean hov = Math.abs(mx - px) <= PORT_R + 1 && Math.abs(my - py) <= PORT_R + 1;
            // A port is a candidate for the live wire when it is on another node, faces the
            // opposite way, carries the same port type and passes linkAllowed.
            boolean candidate = dragSrc != null && n.id != wireNode && p.input() != dragSrc.input()
                    && p.type() == dragSrc.type() && linkAllowed(n, p);
            int pc = linked ? color : candidate ? 0xFFFFD070 : 0xFF8A7A58;
            // Candidates get a stronger halo than a plain hover.
            if (hov || candidate) g.m_280509_(px - PORT_R - 2, py - PORT_R - 2, px + PORT_R + 3, py + PORT_R + 3,
                    (candidate ? 0x6E : 0x46) << 24 | (pc & 0xFFFFFF));
            g.m_280509_(px - PORT_R, py - PORT_R, px + PORT_R + 1, py + PORT_R + 1, 0xFF000000 | pc);
            // Unlinked ports are drawn hollow by filling the inside with the body colour.
            if (!linked) g.m_280509_(px - PORT_R + 1, py - PORT_R + 1, px + PORT_R, py + PORT_R, 0xFF140E06);

            String label = I18n.m_118938_(p.labelKey());
            int labelMax = nw - PAD - 8;
            if (p.input()) g.m_280056_(font, trim(font, label, labelMax), nx + PAD + 2, py - 4,
                    linked ? 0xFFE8DFC8 : 0xFF8A7A58, false);
            else { String t = trim(font, label, labelMax); g.m_280056_(font, t,
                    nx + nw - PAD - 2 - font.m_92895_(t), py - 4, linked ? 0xFFE8DFC8 : 0xFF8A7A58, false); }

            if (hov) {
                tip = new ArrayList<>();
                tip.add(Component.m_237113_(label));
                if (!linked) {
                    String hint = defaultHint(n, p);
                    // The §8 prefix is the chat formatting code that draws the fallback hint in a
                    // dim colour.
                    if (hint != null) tip.add(Component.m_237113_("§8" + hint));
                }
            }
        }

        String sub = subtitleOf(n);
        if (sub != null) {
            // Item nodes without an item and storage nodes without a position are flagged in
            // amber.
            boolean needsSetup = n.type == NodeType.ITEM && (n.itemId == null || n.itemId.isEmpty())
                               || n.type == NodeType.STORAGE && n.pos == null;
            // Colour order: worker status colour, then red for broken, then amber for missing
            // setup, then muted.
            int c = ws != null ? ws.color() : dead ? 0xFFCC5555 : needsSetup ? 0xFFE0B23C : 0xFF8A7A58;
            g.m_280056_(font, trim(font, sub, nw - 2 * PAD), nx + PAD, ny + nh - 10, c, false);
        }
        if (tip == null && hovNode) {
            tip = new ArrayList<>();
            tip.add(Component.m_237113_(title));
            tip.add(Component.m_237113_("§8" + I18n.m_118938_("alvidor.gui.workorders.node.click_hint")));
            if (dead) tip.add(Component.m_237113_("§c" + I18n.m_118938_(
                    n.type == NodeType.WORKER ? "alvidor.gui.workorders.node.gone_hint" : "alvidor.gui.workorders.node.broken_hint")));
        }
        return tip;
    }

    /** Hint for what an unlinked station input falls back to. */
    @Nullable
    private static String defaultHint(WorkNode n, Port p) {
        if (n.type != NodeType.STATION) return null;
        for (StationSpec.Input in : StationSpec.of(stationKind(n)).inputs()) {
            if (in.port().name().equals(p.name())) return I18n.m_118938_(in.defaultHintKey());
        }
        return null;
    }

    /** Whether linking the dragged wire to this port makes sense. */
    private boolean linkAllowed(WorkNode target, Port p) {
        WorkNode src = ClientWorkGraph.get().node(wireNode);
        if (src == null) return true;
        var level = net.minecraft.client.Minecraft.m_91087_().f_91073_;
        return wireFromInput
                ? ClientWorkGraph.get().makesSense(level, target, p.name(), src, wirePort)
                : ClientWorkGraph.get().makesSense(level, src, wirePort, target, p.name());
    }

    /** The port a wire is being dragged from, if any. */
    @Nullable
    private Port wireSourcePort() {
        if (wireNode < 0) return null;
        WorkNode n = ClientWorkGraph.get().node(wireNode);
        if (n == null) return null;
        for (Port p : portsOf(n)) if (p.name().equals(wirePort)) return p;
        return null;
    }

    /**
     * Text for the header. A worker shows the vacancy label without an entity, else the name from
     * live status, then from the beacon list, then a generic label.
     */
    private static String title(WorkNode n, List<BeaconScreenOpenPacket.WorkerEntry> workers) {
        return switch (n.type) {
            case WORKER -> {
                if (n.entityId == null) yield I18n.m_118938_("alvidor.gui.workorders.node.vacancy");
                WorkStatusPacket.Entry live = ClientWorkStatus.get(n.entityId);
                if (live != null) yield live.name();
                for (BeaconScreenOpenPacket.WorkerEntry w : workers) {
                    if (w.id().equals(n.entityId)) yield w.name();
                }
                yield I18n.m_118938_("alvidor.gui.workorders.node.worker");
            }
            case STATION -> {
                // A station shows its animal first, then its recipe, then its crop, and finally
                // the translated station kind.
                String animal = n.params.getOrDefault("animal", "");
                if (!animal.isEmpty()) yield animalName(animal);
                String what = n.params.getOrDefault("recipe", n.params.getOrDefault("crop", ""));
                yield what.isEmpty() ? I18n.m_118938_(kindKey(stationKind(n))) : itemName(what);
            }
            case ITEM -> n.itemId == null ? I18n.m_118938_("alvidor.gui.workorders.node.item") : itemName(n.itemId);
            case STORAGE -> I18n.m_118938_("alvidor.gui.workorders.node.storage");
            case SELECT -> I18n.m_118938_(n.portType == PortType.WORK ? "alvidor.gui.workorders.node.select_work" : "alvidor.gui.workorders.node.select_item");
        };
    }

    /**
     * Second line under the ports, or null when a node type has none; nodeH adds room only when
     * this is non-null.
     */
    @Nullable
    private static String subtitleOf(WorkNode n) {
        return switch (n.type) {
            case WORKER -> workerStatus(n) == null ? null : workerStatus(n).text();
            case STATION, STORAGE -> {
                String cap = n.params.getOrDefault("cap", "");
                // A set "cap" parameter wins over position; otherwise an unpinned node reads as
                // anywhere and a pinned one shows its x y z.
                yield !cap.isEmpty() ? I18n.m_118938_("alvidor.gui.workorders.node.herd", cap)
                    : n.pos == null ? I18n.m_118938_("alvidor.gui.workorders.node.anywhere")
                    : n.pos.m_123341_() + " " + n.pos.m_123342_() + " " + n.pos.m_123343_();
            }
            // The item's name is the header; this only flags a missing item.
            case ITEM -> n.itemId == null || n.itemId.isEmpty()
                    ? I18n.m_118938_("alvidor.gui.workorders.node.needs_item") : null;
            case SELECT -> I18n.m_118938_(n.mode == com.alvidor.work.WorkNode.SelectMode.FIRST
                    ? "alvidor.gui.workorders.mode.first" : "alvidor.gui.workorders.mode.all");
            default -> null;
        };
    }

    /** Liveness, status text and color of a worker node. */
    private record WorkerState(boolean alive, String text, int color) {}

    /**
     * Once any live status has arrived, a worker missing from it counts as gone; before that, the
     * status bytes in the beacon worker list are used. A node with no entity is reported as vacant
     * and not alive.
     */
    @Nullable
    private static WorkerState workerStatus(WorkNode n) {
        if (n.entityId == null) return new WorkerState(false, I18n.m_118938_("alvidor.gui.workorders.status.vacant"), 0xFFE0B23C);
        if (ClientWorkStatus.received()) {
            var live = n.entityId == null ? null : ClientWorkStatus.get(n.entityId);
            if (live == null) return new WorkerState(false, I18n.m_118938_("alvidor.gui.workorders.status.gone"), 0xFFCC5555);
            return new WorkerState(true, statusText(live.kind(), live.job()), statusColor(live.kind()));
        }
        // No live status yet: fall back to the beacon list's cached status bytes.
        for (BeaconScreenOpenPacket.WorkerEntry w : activeWorkers) {
            if (!w.id().equals(n.entityId)) continue;
            return new WorkerState(true, statusText(w.statusKind(), w.statusVerbOrd()), statusColor(w.statusKind()));
        }
        return new WorkerState(false, I18n.m_118938_("alvidor.gui.workorders.status.gone"), 0xFFCC5555);
    }

    /**
     * Kind 1 with a valid job index names the station kind at that ordinal. Example: kind 1, job 0
     * gives the label of StationKind.values()[0]; an out-of-range job falls back to the plain
     * working text. Other kinds: 2 no work, 3 repairing, anything else idle.
     */
    private static String statusText(byte kind, int job) {
        if (kind == 1 && job >= 0) {
            StationKind[] kinds = StationKind.values();
            if (job < kinds.length) return I18n.m_118938_(kindKey(kinds[job]));
        }
        return switch (kind) {
            case 1 -> I18n.m_118938_("alvidor.gui.workorders.status.working");
            case 2 -> I18n.m_118938_("alvidor.gui.workorders.status.no_work");
            case 3 -> I18n.m_118938_("alvidor.gui.workorders.status.repairing");
            default -> I18n.m_118938_("alvidor.gui.workorders.status.idle");
        };
    }

    /**
     * Working and repairing are green, no work is amber, anything else muted.
     */
    private static int statusColor(byte kind) {
        return switch (kind) {
            case 1, 3 -> 0xFF6ECC6E;
            case 2 -> 0xFFE0B23C;
            default -> 0xFF8A7A58;
        };
    }

    /** A pinned station or storage whose world space no longer backs it. */
    private static boolean isBroken(WorkNode n) {
        if (n.pos == null) return false;
        var level = net.minecraft.client.Minecraft.m_91087_().f_91073_;
        if (level == null || !level.m_46749_(n.pos)) return false; // not loaded proves nothing
        if (n.type == NodeType.STORAGE) return !(level.m_7702_(n.pos) instanceof net.minecraft.world.Container);
        return stationKind(n) == StationKind.UNKNOWN;
    }

    /**
     * Exhaustive switch, so every StationKind constant needs a key suffix here.
     */
    private static String kindKey(StationKind k) { return "alvidor.gui.workorders.station_kind." + switch (k) {
        case FURNACE -> "furnace"; case BENCH -> "bench"; case MACHINE -> "machine";
        case FARM_PLOT -> "farm"; case BREEDING_PEN -> "breed"; case HAUL -> "haul";
        case SORT -> "sort"; case TIDY -> "tidy"; case GENERATOR -> "generator"; case REPAIR -> "repair";
        case UNKNOWN -> "unknown";
    }; }

    /**
     * Resolved against the client level each call, so the result follows the world block at the
     * pinned position.
     */
    private static StationKind stationKind(WorkNode n) {
        return n.stationKind(net.minecraft.client.Minecraft.m_91087_().f_91073_);
    }

    /**
     * Stations take their ports from the spec of their resolved kind, so a station's ports change
     * when its kind does.
     */
    private static List<Port> portsOf(WorkNode n) {
        return n.type == NodeType.STATION ? StationSpec.of(stationKind(n)).ports() : NodeType.staticPorts(n);
    }

    /**
     * Widest of the header (icon offset, title, 12 px padding), each port label plus 20, and the
     * subtitle plus 12, clamped to 104..178. Example: no icon and a 60 px title give 84 px, raised
     * to the 104 minimum.
     */
    private static int nodeW(WorkNode n) {
        var font = net.minecraft.client.Minecraft.m_91087_().f_91062_;
        int header = headerTextX(n) + font.m_92895_(title(n, activeWorkers)) + PAD * 2;
        int widest = header;
        for (Port p : portsOf(n)) widest = Math.max(widest,
                10 + font.m_92895_(I18n.m_118938_(p.labelKey())) + PAD + 4);
        String sub = subtitleOf(n);
        if (sub != null) widest = Math.max(widest, PAD + font.m_92895_(sub) + PAD);
        return Math.max(NODE_MIN_W, Math.min(NODE_MAX_W, widest));
    }

    private static int nodeH(WorkNode n) {
        // Example: 3 ports with a subtitle give 16 + 33 + 12 = 61; without a subtitle, 16 + 33 + 3
        // = 52.
        return HDR_H + portsOf(n).size() * PORT_H + (subtitleOf(n) == null ? PAD / 2 : PAD * 2);
    }

    /**
     * Title text starts after the 16 px icon when there is one, else after the small colour
     * square.
     */
    private static int headerTextX(WorkNode n) { return headerIcon(n).m_41619_() ? 12 : 19; }

    /**
     * Item nodes use their item; stations use their animal's spawn egg, else the recipe item, else
     * the crop. An unparsable or unregistered id gives the empty stack.
     */
    private static ItemStack headerIcon(WorkNode n) {
        String id = null;
        if (n.type == NodeType.ITEM) id = n.itemId;
        else if (n.type == NodeType.STATION) {
            // An animal takes precedence over recipe/crop.
            String animal = n.params.get("animal");
            if (animal != null && !animal.isEmpty()) return animalIcon(animal);
            id = n.params.get("recipe");
            if (id == null || id.isEmpty()) id = n.params.get("crop");
        }
        if (id == null || id.isEmpty()) return ItemStack.f_41583_;
        var rl = net.minecraft.resources.ResourceLocation.m_135820_(id);
        Item item = rl == null ? null : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(rl);
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }

    // Set once per frame: lets title() and the width measurers stay static
    // callables without threading live state into every signature.
    private static List<BeaconScreenOpenPacket.WorkerEntry> activeWorkers = List.of();
    private static List<BeaconScreenOpenPacket.NamedPos> activeStorages = List.of();

    /**
     * Looks the id up as an entity type and returns its display name.
     */
    private static String animalName(String id) {
        var rl = net.minecraft.resources.ResourceLocation.m_135820_(id);
        var type = rl == null ? null : net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValue(rl);
        return type == null ? id : type.m_20676_().getString(); // falls back to the raw id
    }

    /** The species' spawn egg, as the node's icon. */
    private static ItemStack animalIcon(String id) {
        var rl = net.minecraft.resources.ResourceLocation.m_135820_(id);
        var type = rl == null ? null : net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValue(rl);
        if (type == null) return ItemStack.f_41583_;
        var egg = net.minecraft.world.item.SpawnEggItem.m_43213_(type);
        return egg == null ? ItemStack.f_41583_ : new ItemStack(egg);
    }

    /** The item's display name, or the raw id when it is unknown. */
    private static String itemName(String id) {
        var rl = net.minecraft.resources.ResourceLocation.m_135820_(id);
        var item = rl == null ? null : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(rl);
        return item == null ? id : new ItemStack(item).m_41786_().getString();
    }

    /** Cubic Bezier from output to input, drawn as dots. */
    private static void wire(GuiGraphics g, int x1, int y1, int x2, int y2, int color, boolean bright) {
        // Control points pull horizontally in proportion to the span, so a
        // link wrapping left-to-right loops out instead of cutting through.
        float c = Math.max(22f, Math.min(90f, Math.abs(x2 - x1) * 0.6f));
        float px1 = x1 + c, px2 = x2 - c;
        int steps = Math.max(24, Math.min(220, (Math.abs(x2 - x1) + Math.abs(y2 - y1) + (int) c) / 2));
        // Alpha 150 for bright links, 95 otherwise, on the node's colour.
        int base = (bright ? 150 : 95) << 24 | (color & 0xFFFFFF);
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            // y uses its endpoints as control points, giving the S-shape.
            int bx = Math.round(bezier(x1, px1, px2, x2, t));
            int by = Math.round(bezier(y1, y1, y2, y2, t));
            g.m_280509_(bx, by, bx + 1, by + 1, base);
        }
        // A pulse of light travelling the line shows the flow direction.
        float pulse = (System.currentTimeMillis() % 1800L) / 1800f;
        for (int k = -3; k <= 0; k++) {
            float t = pulse + k * 0.035f;
            if (t < 0 || t > 1) continue;
            int bx = Math.round(bezier(x1, px1, px2, x2, t));
            int by = Math.round(bezier(y1, y1, y2, y2, t));
            int a = 255 + k * 70; // brightest at the head; the tail fades
            g.m_280509_(bx - 1, by - 1, bx + 1, by + 1, Math.max(0, Math.min(255, a)) << 24 | 0xFFFFFF);
        }
    }

    /**
     * Standard cubic Bernstein form: at t = 0 it gives start, at t = 1 end.
     */
    private static float bezier(float start, float ctrl1, float ctrl2, float end, float t) {
        float u = 1 - t;
        return u * u * u * start + 3 * u * u * t * ctrl1 + 3 * u * t * t * ctrl2 + t * t * t * end;
    }

    /**
     * Called inside the translated and scaled pose, so it maps the box edges back to canvas space
     * and starts on multiples of 16 below them.
     */
    private void drawGrid(GuiGraphics g, int boxX, int boxY, int boxW, int boxH) {
        // Grid lives in canvas space: endpoints are inverse-mapped, so it
        // stays stable under pan and scales with zoom like the nodes do.
        int x0 = (int) Math.floor(toCanvasX(boxX, boxX) / GRID) * GRID;
        int y0 = (int) Math.floor(toCanvasY(boxY, boxY) / GRID) * GRID;
        int x1 = (int) Math.ceil(toCanvasX(boxX + boxW, boxX));
        int y1 = (int) Math.ceil(toCanvasY(boxY + boxH, boxY));
        for (int gx = x0; gx <= x1; gx += GRID)
            for (int gy = y0; gy <= y1; gy += GRID)
                g.m_280509_(gx, gy, gx + 1, gy + 1, 0x22FFFFFF);
    }

    /**
     * Canvas coordinates of a port's dot: left edge for inputs, right edge for outputs, at the
     * same row centre drawNode uses; null when the node has no such port.
     */
    @Nullable
    private int[] portXY(WorkNode n, String port) {
        List<Port> ports = portsOf(n);
        for (int i = 0; i < ports.size(); i++) {
            if (ports.get(i).name().equals(port))
                return new int[]{ports.get(i).input() ? n.x : n.x + nodeW(n),
                        n.y + HDR_H + 1 + i * PORT_H + PORT_H / 2};
        }
        return null;
    }

    /**
     * Inverse of render's transform. Example: box x 10, panX 20, zoom 2 and mouse x 51 give (51 −
     * 31) / 2 = 10.
     */
    private float toCanvasX(int mx, int boxX) { return (mx - (boxX + 1 + panX)) / zoom; }
    private float toCanvasY(int my, int boxY) { return (my - (boxY + 1 + panY)) / zoom; }

    /** Wheel: zoom about the cursor. {@code dir > 0} = up/in. */
    public void zoom(int dir, int mx, int my, int boxX, int boxY) {
        float before = zoom;
        float next = zoom * (dir > 0 ? 1.1f : 0.9090909f);
        zoom = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, next));
        // At a zoom limit nothing changes, so pan is left alone.
        if (zoom == before) return;
        float cx = (mx - (boxX + 1 + panX)) / before; // keep this canvas point under the cursor
        float cy = (my - (boxY + 1 + panY)) / before;
        panX = Math.round(mx - (boxX + 1) - cx * zoom);
        panY = Math.round(my - (boxY + 1) - cy * zoom);
    }

    /**
     * Linked means some link ends at this input or starts at this output with the same port name.
     */
    private boolean isLinked(int nodeId, String port, boolean input) {
        for (WorkLink l : ClientWorkGraph.get().links()) {
            if (input && l.toNode() == nodeId && l.toPort().equals(port)) return true;
            if (!input && l.fromNode() == nodeId && l.fromPort().equals(port)) return true;
        }
        return false;
    }

    /** Returns true if consumed by the canvas. */
    public boolean mouseClicked(double mouseX, double mouseY, int button, int x, int y, int w, int h,
                                List<BeaconScreenOpenPacket.WorkerEntry> workers,
                                List<BeaconScreenOpenPacket.NamedId> candidates, PickStarter pick) {
        int mx = (int) mouseX, my = (int) mouseY;
        if (helpOpen) return clickHelp(mx, my, x, y, w, h); // modal: eats every click until closed
        if (pickerNode >= 0) return clickPicker(mx, my, x, y, w, h);
        // Any click with a menu open is consumed; a miss on the rows simply closes the menu.
        if (menuPage >= 0) {
            if (clickMenu(mx, my)) return true;
            menuPage = -1;
            return true;
        }
        if (!TabStyle.in(mx, my, x, y, w, h)) return false;
        WorkGraph.Graph graph = ClientWorkGraph.get();
        float cmx = toCanvasX(mx, x), cmy = toCanvasY(my, y);

        // Dots first: they sit on the node border, and must win that overlap.
        for (WorkNode n : graph.nodes()) {
            List<Port> ports = portsOf(n);
            int nw = nodeW(n);
            for (int i = 0; i < ports.size(); i++) {
                Port p = ports.get(i);
                int py = n.y + HDR_H + 1 + i * PORT_H + PORT_H / 2;
                int px = p.input() ? n.x : n.x + nw;
                if (Math.abs(cmx - px) > PORT_R + 2 || Math.abs(cmy - py) > PORT_R + 2) continue;
                // Right-click on a port removes every link on it; any other button starts a wire.
                if (button == 1) { unlinkAll(n.id, p.name(), p.input()); return true; }
                startWire(n.id, p.name(), p.input());
                return true;
            }
        }
        // Body: topmost first, ordered before anything moves.
        List<WorkNode> hitOrder = new ArrayList<>(graph.nodes());
        hitOrder.sort((a, b) -> Integer.compare(rank(a), rank(b)));
        for (WorkNode n : hitOrder) {
            int nw = nodeW(n), nh = nodeH(n);
            if (!inCanvas(cmx, cmy, n.x, n.y, nw, nh)) continue;
            if (inCanvas(cmx, cmy, n.x + nw - 11, n.y + 1, 10, HDR_H - 1)) {
                // The close box removes the node through the server; only the local selection is
                // cleared here.
                send(WorkGraphEditPacket.removeNode(n.id));
                if (selected == n.id) selected = -1;
                return true;
            }
            // Shift with the left button toggles the node in the multi-selection and never starts
            // a drag or menu.
            if (Screen.m_96638_() && button == 0) { // shift-LMB: toggle membership
                if (!multi.remove(n.id)) multi.add(n.id);
                selected = n.id;
                return true;
            }
            if (!multi.contains(n.id)) multi.clear(); // fresh primary grab resets the set...
            selected = n.id;                          // ...but a re-grab keeps it for bulk-move
            // Right-click anywhere on a node, or any click below its header, opens the node menu;
            // only a non-right click on the header starts a drag.
            if (button == 1 || cmy >= n.y + HDR_H) { openNodeMenu(n, mx, my, pick); return true; }
            dragNode = n.id;
            dragOffX = Math.round(cmx - n.x);
            dragOffY = Math.round(cmy - n.y);
            dragMoved = false;
            return true;
        }
        if (button == 1) { openAddMenu(mx, my, x, y, workers, candidates); return true; }
        // Shift in empty space pans, since shift-left on a node was handled above.
        if (button == 2 || Screen.m_96638_()) { // middle, or shift held in empty space
            panning = true;
            panGrabX = mx; panGrabY = my; panOrigX = panX; panOrigY = panY;
            return true;
        }
        // Empty space: a fresh selection rectangle.
        selected = -1; multi.clear();
        // The rectangle starts at zero size; mouseReleased decides whether it was a click or a
        // selection.
        boxX0 = mx; boxY0 = my; boxX1 = mx; boxY1 = my;
        return true;
    }

    /** Call this first in the GUI's mouseDragged. */
    public void mouseDragged(double mouseX, double mouseY, int x, int y) {
        int mx = (int) mouseX, my = (int) mouseY;
        if (panning) {
            // Pan follows the mouse in screen pixels, not scaled by zoom.
            panX = panOrigX + (mx - panGrabX);
            panY = panOrigY + (my - panGrabY);
            return;
        }
        if (boxX0 != null) {
            boxX1 = mx; boxY1 = my;
            return;
        }
        if (dragNode < 0) return;
        WorkNode n = ClientWorkGraph.get().node(dragNode);
        if (n == null) { dragNode = -1; return; }
        int nx = Math.round(toCanvasX(mx, x)) - dragOffX;
        int ny = Math.round(toCanvasY(my, y)) - dragOffY;
        // The same delta moves the other multi-selected nodes so the group keeps its shape, but
        // only when the dragged node is in the set.
        int dx = nx - n.x, dy = ny - n.y;
        n.x = nx; n.y = ny; // visual only until release: move packets are sent on release
        if (multi.contains(n.id)) for (int id : multi) {
            if (id == n.id) continue;
            WorkNode m = ClientWorkGraph.get().node(id);
            if (m != null) { m.x += dx; m.y += dy; }
        }
        dragMoved = true;
    }

    /**
     * Ends whichever gesture is live: rectangle selection, node drag, or wire.
     */
    public void mouseReleased(double mouseX, double mouseY, int x, int y) {
        int mx = (int) mouseX, my = (int) mouseY;
        // Cleared on every release, whatever else was active.
        panning = false;
        if (boxX0 != null) {
            int x0 = Math.min(boxX0, boxX1), x1 = Math.max(boxX0, boxX1);
            int y0 = Math.min(boxY0, boxY1), y1 = Math.max(boxY0, boxY1);
            // Spans of 4 px or less count as a click and select nothing. Example: a drag from
            // (100,100) to (103,103) selects nothing.
            if (x1 - x0 > BOX_SLOP || y1 - y0 > BOX_SLOP) {
                float cx0 = toCanvasX(x0, x), cy0 = toCanvasY(y0, y);
                float cx1 = toCanvasX(x1, x), cy1 = toCanvasY(y1, y);
                for (WorkNode n : ClientWorkGraph.get().nodes()) {
                    // Any overlap with the rectangle, edges included, adds the node; the set was
                    // already cleared on press.
                    if (n.x + nodeW(n) >= cx0 && n.x <= cx1 && n.y + nodeH(n) >= cy0 && n.y <= cy1) multi.add(n.id);
                }
            }
            boxX0 = null;
            return;
        }
        if (dragNode >= 0) {
            WorkNode n = ClientWorkGraph.get().node(dragNode);
            // Without movement nothing is snapped or sent.
            if (n != null && dragMoved) {
                // The snapped delta is taken from the node's dragged position, and the other
                // members are each snapped again after adding it; one move packet goes out per
                // node.
                int gx = snap(Math.round(toCanvasX(mx, x)) - dragOffX);
                int gy = snap(Math.round(toCanvasY(my, y)) - dragOffY);
                int dx = gx - n.x, dy = gy - n.y; // snapped delta, applied to the rest of the group
                n.x = gx; n.y = gy;
                send(WorkGraphEditPacket.moveNode(n.id, gx, gy));
                if (multi.contains(n.id)) for (int id : multi) {
                    if (id == n.id) continue;
                    WorkNode m = ClientWorkGraph.get().node(id);
                    if (m == null) continue;
                    m.x = snap(m.x + dx); m.y = snap(m.y + dy);
                    send(WorkGraphEditPacket.moveNode(m.id, m.x, m.y));
                }
            }
            dragNode = -1;
            return;
        }
        if (wireNode >= 0) finishWire(mx, my, x, y);
    }

    /**
     * Rounds to the nearest multiple of 16 with halves going up. Example: 37 → 32, 8 → 16, −8 → 0.
     */
    private static int snap(int v) { return Math.round(v / (float) GRID) * GRID; }
    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
     */
    private static boolean inCanvas(float px, float py, int x, int y, int w, int h) { return px >= x && px < x + w && py >= y && py < y + h; }
    private int rank(WorkNode n) { return n.id == selected || n.id == dragNode ? 0 : 1; } // topmost first

    private void startWire(int nodeId, String port, boolean input) {
        wireNode = nodeId; wirePort = port; wireFromInput = input;
    }

    /**
     * Clears wireNode before searching, so every return leaves no live wire. The first port within
     * 6 canvas units of the release takes the link, always sent output first. A drop on empty
     * space, or on a port facing the same way, sends nothing; linkAllowed is not consulted here.
     */
    private void finishWire(int mx, int my, int x, int y) {
        int fromNode = wireNode; String fromPort = wirePort; boolean fromInput = wireFromInput;
        wireNode = -1;
        WorkGraph.Graph graph = ClientWorkGraph.get();
        float cmx = toCanvasX(mx, x), cmy = toCanvasY(my, y);
        for (WorkNode n : graph.nodes()) {
            List<Port> ports = portsOf(n);
            int nw = nodeW(n);
            for (int i = 0; i < ports.size(); i++) {
                Port p = ports.get(i);
                int py = n.y + HDR_H + 1 + i * PORT_H + PORT_H / 2;
                int px = p.input() ? n.x : n.x + nw;
                if (Math.abs(cmx - px) > PORT_R + 3 || Math.abs(cmy - py) > PORT_R + 3) continue;
                if (p.input() == fromInput) return; // needs one input and one output
                if (fromInput) send(WorkGraphEditPacket.link(n.id, p.name(), fromNode, fromPort));
                else send(WorkGraphEditPacket.link(fromNode, fromPort, n.id, p.name()));
                return;
            }
        }
    }

    /**
     * Walks a copy of the link list and sends one unlink per matching link; the mirror itself is
     * not changed here.
     */
    private void unlinkAll(int nodeId, String port, boolean input) {
        for (WorkLink l : new ArrayList<>(ClientWorkGraph.get().links())) {
            if (input && l.toNode() == nodeId && l.toPort().equals(port)
                    || !input && l.fromNode() == nodeId && l.fromPort().equals(port)) {
                send(WorkGraphEditPacket.unlink(l.fromNode(), l.fromPort(), l.toNode(), l.toPort()));
            }
        }
    }

    // --- right-click context menu -----------------------------------------

    /** -1 closed, 0 add-menu, 1 add-worker page, 2 add-station page, 3 node menu, 4 storage page,
     *  5 assign page, 6 template page, 7 count page. */
    private int menuPage = -1;
    /**
     * Top-left of the open menu in screen pixels, clamped vertically by render.
     */
    private int menuX, menuY;
    private final List<Row> menuRows = new ArrayList<>();

    /**
     * Builds the root add menu at the click. Every row captures the same canvas spot for the new
     * node.
     */
    private void openAddMenu(int mx, int my, int boxX, int boxY,
                             List<BeaconScreenOpenPacket.WorkerEntry> workers,
                             List<BeaconScreenOpenPacket.NamedId> candidates) {
        menuRows.clear();
        // New nodes land where they were right-clicked, not parked at the origin.
        int gx = snap(Math.round(toCanvasX(mx, boxX)) - 40), gy = snap(Math.round(toCanvasY(my, boxY)) - 20);
        menuRows.add(new Row(I18n.m_118938_("alvidor.gui.workorders.add.worker"), () -> openWorkerMenu(mx, my, workers, candidates, gx, gy)));
        menuRows.add(new Row(I18n.m_118938_("alvidor.gui.workorders.add.station"), () -> openStationMenu(mx, my, gx, gy)));
        menuRows.add(new Row(I18n.m_118938_("alvidor.gui.workorders.add.item"),
                () -> { send(WorkGraphEditPacket.addNode(NodeType.ITEM, gx, gy, "", null)); menuPage = -1; }));
        menuRows.add(new Row(I18n.m_118938_("alvidor.gui.workorders.add.storage"),
                () -> { send(WorkGraphEditPacket.addNode(NodeType.STORAGE, gx, gy, "", null)); menuPage = -1; }));
        menuRows.add(new Row(I18n.m_118938_("alvidor.gui.workorders.add.select_item"),
                () -> { send(WorkGraphEditPacket.addNode(NodeType.SELECT, gx, gy, PortType.ITEM.name(), null)); menuPage = -1; }));
        menuRows.add(new Row(I18n.m_118938_("alvidor.gui.workorders.add.select_work"),
                () -> { send(WorkGraphEditPacket.addNode(NodeType.SELECT, gx, gy, PortType.WORK.name(), null)); menuPage = -1; }));
        menuRows.add(new Row(I18n.m_118938_("alvidor.gui.workorders.add.template"),
                () -> openTemplateMenu(mx, my, gx, gy)));
        // Offered only while the clipboard holds nodes; paste picks its own free spot and ignores
        // the clicked position.
        if (!clipNodes.isEmpty()) menuRows.add(new Row(I18n.m_118938_("alvidor.gui.workorders.add.paste"),
                () -> { paste(); menuPage = -1; }));
        menuPage = 0;
        menuX = mx;
        menuY = my;
    }

    /**
     * Lists each worker that has no node yet, then each candidate. Row i places its node at gy +
     * 56 × i.
     */
    private void openWorkerMenu(int mx, int my,
                                List<BeaconScreenOpenPacket.WorkerEntry> workers,
                                List<BeaconScreenOpenPacket.NamedId> candidates,
                                int gx, int gy) {
        menuRows.clear();
        WorkGraph.Graph graph = ClientWorkGraph.get();
        // Workers that already have a node are not offered again.
        int i = 0;
        for (BeaconScreenOpenPacket.WorkerEntry w : workers) {
            if (graph.workerNode(w.id()) != null) continue;
            var id = w.id(); int dy = gy + 56 * i++;
            menuRows.add(new Row(w.name(), () -> {
                send(WorkGraphEditPacket.addNode(NodeType.WORKER, gx, dy, "", id));
                menuPage = -1;
            }));
        }
        // Candidates join the workforce and get their node in one click.
        for (BeaconScreenOpenPacket.NamedId c : candidates) {
            var id = c.id(); int dy = gy + 56 * i++;
            menuRows.add(new Row(c.name() + " +", () -> {
                // The add-worker packet goes out before the node packet in the same click.
                KenshiPackets.CHANNEL.sendToServer(new BeaconAddWorkerPacket(id));
                send(WorkGraphEditPacket.addNode(NodeType.WORKER, gx, dy, "", id));
                menuPage = -1;
            }));
        }
        // With nothing to offer, a single row just closes the menu.
        if (menuRows.isEmpty()) menuRows.add(new Row(
                I18n.m_118938_("alvidor.gui.workorders.add_worker.none"), () -> menuPage = -1));
        menuPage = 1;
        menuX = mx;
        menuY = my;
    }

    /** Auto, then fixed counts. Auto clears the value. */
    private void openCountMenu(int nodeId, String param, int mx, int my) {
        menuRows.clear();
        menuRows.add(new Row(I18n.m_118938_("alvidor.gui.workorders.count.auto"),
                () -> { send(WorkGraphEditPacket.setParam(nodeId, param, "")); menuPage = -1; }));
        for (int v : new int[]{4, 6, 8, 12, 16, 24, 32, 48, 64}) {
            final int val = v;
            menuRows.add(new Row(String.valueOf(val),
                    () -> { send(WorkGraphEditPacket.setParam(nodeId, param, String.valueOf(val))); menuPage = -1; }));
        }
        menuPage = 7;
        menuX = mx;
        menuY = my;
    }

    /**
     * Offers every template, the multi-job layout and every chain. Each is built at the clicked
     * spot and then moved by sendGroup to a free spot at least 32 units to the right of it.
     */
    private void openTemplateMenu(int mx, int my, int gx, int gy) {
        menuRows.clear();
        for (WorkTemplates.Template t : WorkTemplates.ALL) {
            // The whole template goes out as one paste packet.
            menuRows.add(new Row(I18n.m_118938_(t.labelKey()), () -> {
                WorkTemplates.Built b = WorkTemplates.build(t.kind(), gx, gy);
                sendGroup(b.nodes(), b.links());
                menuPage = -1;
            }));
        }
        menuRows.add(new Row(I18n.m_118938_("alvidor.gui.workorders.template.multi_job"), () -> {
            WorkTemplates.Built b = WorkTemplates.buildJobSelect(gx, gy);
            sendGroup(b.nodes(), b.links());
            menuPage = -1;
        }));
        for (WorkTemplates.Chain c : WorkTemplates.CHAINS) {
            menuRows.add(new Row(I18n.m_118938_(c.labelKey()), () -> {
                WorkTemplates.Built b = c.build().apply(gx, gy);
                sendGroup(b.nodes(), b.links());
                menuPage = -1;
            }));
        }
        menuPage = 6;
        menuX = mx; menuY = my;
    }

    /**
     * Eight kinds are offered; GENERATOR, REPAIR and UNKNOWN are not.
     */
    private void openStationMenu(int mx, int my, int gx, int gy) {
        menuRows.clear();
        for (StationKind k : new StationKind[]{StationKind.FURNACE, StationKind.BENCH, StationKind.MACHINE, StationKind.FARM_PLOT, StationKind.BREEDING_PEN, StationKind.HAUL, StationKind.SORT, StationKind.TIDY}) {
            menuRows.add(new Row(I18n.m_118938_(kindKey(k)),
                    () -> { send(WorkGraphEditPacket.addNode(NodeType.STATION, gx, gy, k.name(), null)); menuPage = -1; }));
        }
        menuPage = 2;
        menuX = mx;
        menuY = my;
    }

    /**
     * Rows depend on node type; the delete row is always last. Actions capture this node and the
     * menu position, so later pages open where this menu did.
     */
    private void openNodeMenu(WorkNode n, int mx, int my, PickStarter pick) {
        menuRows.clear();
        // Known storages can also be chosen from a list.
        if (n.type == NodeType.STORAGE && !activeStorages.isEmpty())
            menuRows.add(new Row(I18n.m_118938_("alvidor.gui.workorders.node.pick_storage"),
                () -> openStorageMenu(n.id, mx, my)));
        // Breeding pens get no block pick.
        boolean pointless = n.type == NodeType.STATION && stationKind(n) == StationKind.BREEDING_PEN;
        if ((n.type == NodeType.STATION || n.type == NodeType.STORAGE) && !pointless) {
            boolean storage = n.type == NodeType.STORAGE;
            menuRows.add(new Row(I18n.m_118938_("alvidor.gui.workorders.node.pick"), () -> {
                menuPage = -1;
                // The menu closes first, then the screen's picker starts with the storage flag.
                pick.start(n.id, storage);
            }));
            if (n.pos != null && n.type == NodeType.STATION) {
                StationKind k = stationKind(n);
                // Sends the "kind" parameter with the kind the station resolves to right now.
                menuRows.add(new Row(I18n.m_118938_("alvidor.gui.workorders.node.unpin"),
                    () -> { send(WorkGraphEditPacket.setParam(n.id, "kind", k.name())); menuPage = -1; }));
            }
        }
        if (n.type == NodeType.WORKER) menuRows.add(new Row(I18n.m_118938_("alvidor.gui.workorders.node.assign"),
                () -> openAssignMenu(n.id, mx, my)));
        if (n.type == NodeType.ITEM) {
            menuRows.add(new Row(I18n.m_118938_("alvidor.gui.workorders.node.pick_item"), () -> openPicker(n.id, "item")));
            menuRows.add(new Row(I18n.m_118938_("alvidor.gui.workorders.node.from_hand"), () -> {
                var mc = net.minecraft.client.Minecraft.m_91087_();
                // With no player or an empty hand nothing is sent, but the menu still closes.
                var held = mc.f_91074_ == null ? ItemStack.f_41583_ : mc.f_91074_.m_21205_();
                var id = held.m_41619_() ? null : net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(held.m_41720_());
                if (id != null) send(WorkGraphEditPacket.setParam(n.id, "item", id.toString()));
                menuPage = -1;
            }));
        }
        if (n.type == NodeType.SELECT) {
            // Toggles the mode between first and all.
            WorkNode.SelectMode next = n.mode == WorkNode.SelectMode.FIRST ? WorkNode.SelectMode.ALL : WorkNode.SelectMode.FIRST;
            menuRows.add(new Row(I18n.m_118938_(next == WorkNode.SelectMode.FIRST
                    ? "alvidor.gui.workorders.mode.first" : "alvidor.gui.workorders.mode.all"), () -> {
                send(WorkGraphEditPacket.setParam(n.id, "mode", next.name())); menuPage = -1;
            }));
        }
        if (n.type == NodeType.STATION) {
            StationSpec spec = StationSpec.of(stationKind(n));
            // ANIMAL parameters open the animal picker, COUNT parameters show their current value
            // and open the count page, and every other parameter opens the item picker under its
            // own name, with a clear row when set.
            for (StationSpec.Param p : spec.params()) {
                if (p.kind() == StationSpec.Param.Kind.ANIMAL) {
                    menuRows.add(new Row(I18n.m_118938_(p.labelKey()), () -> {
                        menuPage = -1; pickAnimal.start(n.id);
                    }));
                    continue;
                }
                if (p.kind() == StationSpec.Param.Kind.COUNT) {
                    // The current count is shown in the label.
                    String cur = n.params.getOrDefault(p.name(), "");
                    String shown = cur.isEmpty() ? I18n.m_118938_("alvidor.gui.workorders.count.auto") : cur;
                    menuRows.add(new Row(I18n.m_118938_(p.labelKey()) + ": " + shown,
                            () -> openCountMenu(n.id, p.name(), mx, my)));
                    continue;
                }
                menuRows.add(new Row(I18n.m_118938_(p.labelKey()), () -> openPicker(n.id, p.name())));
                if (!n.params.getOrDefault(p.name(), "").isEmpty())
                    menuRows.add(new Row(I18n.m_118938_("alvidor.gui.workorders.node.param_clear"), () -> {
                        send(WorkGraphEditPacket.setParam(n.id, p.name(), "")); menuPage = -1;
                    }));
            }
        }
        menuRows.add(new Row(I18n.m_118938_("alvidor.gui.workorders.node.delete"),
                () -> { send(WorkGraphEditPacket.removeNode(n.id)); menuPage = -1; }));
        menuPage = 3;
        menuX = mx;
        menuY = my;
    }

    /**
     * Lists workers from the last rendered beacon list that have no node or already sit on this
     * node.
     */
    private void openAssignMenu(int nodeId, int mx, int my) {
        menuRows.clear();
        WorkGraph.Graph graph = ClientWorkGraph.get();
        // Workers already on another node are not offered.
        for (BeaconScreenOpenPacket.WorkerEntry w : activeWorkers) {
            WorkNode busy = graph.workerNode(w.id());
            if (busy != null && busy.id != nodeId) continue;
            var id = w.id();
            menuRows.add(new Row(w.name(), () -> {
                send(WorkGraphEditPacket.assignWorker(nodeId, id));
                menuPage = -1;
            }));
        }
        if (menuRows.isEmpty()) menuRows.add(new Row(
                I18n.m_118938_("alvidor.gui.workorders.add_worker.none"), () -> menuPage = -1));
        menuPage = 5;
        menuX = mx; menuY = my;
    }

    /**
     * Labels each known storage by its name, or by x y z when unnamed, and sends a pick packet
     * with that position.
     */
    private void openStorageMenu(int nodeId, int mx, int my) {
        menuRows.clear();
        for (BeaconScreenOpenPacket.NamedPos st : activeStorages) {
            BlockPos pos = st.pos();
            String label = st.name() != null && !st.name().isEmpty() ? st.name()
                : pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
            menuRows.add(new Row(label, () -> {
                KenshiPackets.CHANNEL.sendToServer(new WorkGraphPickPacket(nodeId, pos));
                menuPage = -1;
            }));
        }
        menuPage = 4;
        menuX = mx; menuY = my;
    }

    /**
     * Width is the widest label plus 10, at least 70; each row is 12 px tall, and hovered rows are
     * highlighted.
     */
    private void drawMenu(GuiGraphics g, Font font, int mx, int my) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 300);
        int w = 0;
        for (Row r : menuRows) w = Math.max(w, font.m_92895_(r.label()) + 10);
        w = Math.max(w, 70);
        int h = menuRows.size() * 12 + 2;
        TabStyle.drawBox(g, menuX, menuY, w, h, 0xFF140E06, 0xFFD4A840);
        for (int i = 0; i < menuRows.size(); i++) {
            int ry = menuY + 1 + i * 12;
            boolean hov = TabStyle.in(mx, my, menuX + 1, ry, w - 2, 12);
            if (hov) g.m_280509_(menuX + 1, ry, menuX + w - 1, ry + 12, 0xFF241A0C);
            g.m_280056_(font, trim(font, menuRows.get(i).label(), w - 8), menuX + 4, ry + 2,
                    hov ? 0xFFFFD070 : 0xFFE8DFC8, false);
        }
        g.m_280168_().m_85849_();
    }

    /** Returns true if a row was clicked. */
    private boolean clickMenu(int mx, int my) {
        int w = 0;
        for (Row r : menuRows) w = Math.max(w, 70);
        for (Row r : menuRows) w = Math.max(w, net.minecraft.client.Minecraft.m_91087_().f_91062_.m_92895_(r.label()) + 10);
        for (int i = 0; i < menuRows.size(); i++) {
            int ry = menuY + 1 + i * 12;
            if (TabStyle.in(mx, my, menuX + 1, ry, w - 2, 12)) {
                // The row's action decides what follows: most close the menu, some replace the
                // rows with another page.
                menuRows.get(i).action().run();
                return true;
            }
        }
        return false;
    }

    private static void send(WorkGraphEditPacket pkt) { KenshiPackets.CHANNEL.sendToServer(pkt); }

    /**
     * Adds characters while the prefix plus an ellipsis still fits. If each glyph measured 6 px
     * and maxPx were 20, "Furnace" would become "Fu…"; if not even the ellipsis fits, just the
     * ellipsis is returned.
     */
    private static String trim(Font font, String s, int maxPx) {
        if (font.m_92895_(s) <= maxPx) return s;
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (font.m_92895_(sb.toString() + c + "\u2026") > maxPx) break;
            sb.append(c);
        }
        return sb + "\u2026";
    }
}
