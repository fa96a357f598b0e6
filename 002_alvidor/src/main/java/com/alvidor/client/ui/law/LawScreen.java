/*
 * Shows a faction law book that arrives from the server as an NBT snapshot. Depending on flags in
 * that snapshot, it renders an article index with a reader, a draft editor with details,
 * conditions, steps and preview pages, a rank rights grid, or a list of open cases. build() picks
 * the mode and queues widgets and text labels, and content() then draws the backgrounds, cards and
 * reader before painting the queued labels. Publishing, deleting, rights changes and payments go
 * to the server as LawPacket requests. receive() swaps in the reply snapshot and rebuilds, and the
 * builders clamp the page, group, step and listPage indexes because these survive rebuilds.
 */
package com.alvidor.client.ui.law;

import com.alvidor.client.ui.Confirm;
import com.alvidor.client.ui.Fmt;
import com.alvidor.client.ui.Hits;
import com.alvidor.client.ui.KButton;
import com.alvidor.client.ui.KChoice;
import com.alvidor.client.ui.KToggle;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.Ui;
import com.alvidor.client.ui.screens.DiplomacyScreen;
import com.alvidor.client.ui.screens.LawsScreen;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.law.Cond;
import com.alvidor.law.LawTemplates;
import com.alvidor.law.Statute;
import com.alvidor.law.Step;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.LawPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Law book: articles listed on the left, selected text on the right.
 * <p>
 * It doubles as the article editor when the snapshot allows editing,
 * and lists open cases when the snapshot is a case list.
 */
public class LawScreen extends KWindow {
    /**
     * Screen shown again when this one closes; when null, m_7379_ falls back to the default close.
     */
    private final Screen parent;
    /**
     * Action and target sent from build() while no snapshot has arrived yet.
     */
    private final LawPacket.Action request;
    private final String target;
    /**
     * Last server snapshot, null until the first one arrives; its flags (cases, edit, own, leader,
     * pvpBlocked) decide which view build() produces.
     */
    private CompoundTag snapshot;
    /**
     * Non-null switches build() into the editor; it is set by edit() or by picking a template and
     * cleared by Back or by a successful save.
     */
    private Statute draft;
    /**
     * Set just before publish, delete or preset requests so that onStatus knows an ok status
     * should close the editor.
     */
    private boolean saving;
    /**
     * In book mode a page of 3 shows the rights grid; in the editor 0 to 3 select details,
     * conditions, steps and preview. group and step index draft.groups and draft.steps, and
     * listPage indexes the article or case list.
     */
    private int page, group, step, listPage;
    /**
     * LIST is the width of the index column; BODY_TOP and BODY_HEIGHT bound both the index and the
     * reader panels.
     */
    private static final int WIDTH = 600, HEIGHT = 310, LIST = 174, BODY_TOP = 17, BODY_HEIGHT = 260;
    /** Article cards per index page and the height of one card. */
    private static final int CARDS = 7, CARD_H = 28;

    /** Click areas of the article cards. */
    private final Hits rows = new Hits();
    /**
     * Id of the article shown in the reader; when it matches no entry, selection() replaces it.
     */
    private String selectedId = "";
    /**
     * Reader scroll offset in pixels; its bound is recomputed while drawing and is zero whenever
     * no reader is drawn.
     */
    private int readingScroll, maxReadingScroll;
    /** Text labels drawn on top of the window content. */
    private final List<Label> labels = new ArrayList<>();
    /** Local game time at which the current snapshot arrived. */
    private long receivedAt;

    /**
     * Coordinates are relative to the window's left and top and are added when the label is
     * painted in content().
     */
    private record Label(int x, int y, Component text) { }

    /**
     * tabs and tab are handed to KWindow unchanged; open() and receive() pass null and 0.
     */
    protected LawScreen(
        Screen parent, LawPacket.Action request, String target,
        java.util.List<KWindow.Tab> tabs, int tab
    ) {
        super(tr("book"), WIDTH, HEIGHT, tabs, tab);
        this.parent = parent;
        this.request = request;
        this.target = target;
    }

    /** Opens a new law screen for the given request. */
    public static void open(Screen parent, LawPacket.Action request, String target) {
        Minecraft.m_91087_().m_91152_(new LawScreen(parent, request, target, null, 0));
    }

    /**
     * Routes a law snapshot from the server to the screen that is open,
     * or opens the land law book when the snapshot asks for it.
     */
    public static void receive(CompoundTag data) {
        // The order of checks matters: a cases snapshot goes to an open LawsScreen, and a plain
        // snapshot goes to an open DiplomacyScreen. Anything else goes to an open LawScreen, and
        // only with nothing of these open does openLand create a new land book. For example, an
        // openLand snapshot while a DiplomacyScreen is open skips the second branch and opens the
        // land book with the dialogue as its parent.
        if (data == null) return;
        var mc = Minecraft.m_91087_();
        if (data.m_128471_("cases") && mc.f_91080_ instanceof LawsScreen casesScreen) {
            casesScreen.receiveCases(data);
        } else if (
            !data.m_128471_("cases") && !data.m_128471_("openLand") &&
            mc.f_91080_ instanceof DiplomacyScreen dialogue
        ) {
            dialogue.receiveLaw(data);
        } else if (mc.f_91080_ instanceof LawScreen opened) {
            opened.updateSnapshot(data);
            opened.m_232761_();
        } else if (data.m_128471_("openLand")) {
            var land = new LawScreen(mc.f_91080_, LawPacket.Action.LAND, "", null, 0);
            land.updateSnapshot(data);
            mc.m_91152_(land);
        }
    }

    @Override protected void build() {
        // Labels are queued again by each build, so the previous set is dropped first.
        labels.clear();
        if (snapshot == null) {
            // While no snapshot exists, each build sends the initial request; the answer comes
            // back through receive().
            request(request, target, new CompoundTag());
            label(12, 25, Component.m_237115_("alvidor.ui.waiting"));
            return;
        }
        titleRight(Component.m_237113_(snapshot.m_128461_("name")));

        // The cases flag takes precedence over an open draft, and a draft takes precedence over
        // the rights page.
        if (snapshot.m_128471_("cases")) {
            cases();
        } else if (draft != null) {
            article();
        } else if (page == 3) {
            rights();
        } else {
            book();
        }
    }

    private List<CompoundTag> articles() {
        // Tag type 10 selects compound entries, so each element can be cast to CompoundTag.
        var raw = snapshot.m_128437_("entries", 10);
        var out = new ArrayList<CompoundTag>(raw.size());
        for (var tag : raw) out.add((CompoundTag) tag);
        return out;
    }

    /** A selected card that was deleted or moved falls back to the first visible article. */
    private CompoundTag selection(List<CompoundTag> entries) {
        for (var entry : entries) if (entry.m_128461_("id").equals(selectedId)) return entry;
        if (entries.isEmpty()) return null;
        // The fallback is the first card of the current index page, clamped to the last entry;
        // with listPage 1 and 10 entries it takes index min(7, 9) = 7. This also rewrites
        // selectedId, so later calls find it directly.
        var first = entries.get(Math.min(listPage * CARDS, entries.size() - 1));
        selectedId = first.m_128461_("id");
        return first;
    }

    private void book() {
        var entries = articles();
        // Pulls listPage back onto the last existing page after deletions; with 15 entries the
        // last page is 14 / 7 = 2, so a listPage of 5 becomes 2, and with no entries the bound is
        // 0.
        listPage = Math.min(listPage, Math.max(0, (entries.size() - 1) / CARDS));
        var selected = selection(entries);
        // A pager is shown only when the articles need more than one page of 7 cards.
        if (entries.size() > CARDS) {
            pager(18, 242, listPage, (entries.size() - 1) / CARDS, value -> {
                listPage = value;
                // Select the first article of the new page.
                selectedId = entries.get(value * CARDS).m_128461_("id");
                readingScroll = 0;
            });
        }
        // Only leaders get the button that opens the rights grid.
        if (snapshot.m_128471_("leader"))
            button(210, 284, 110, tr("rights"), () -> { page = 3; m_232761_(); });

        if (editable()) {
            button(324, 284, 118, tr("templates"), this::templates);
            // The primary button edits the selected article, or starts a blank one when nothing
            // exists to select.
            m_142416_(KButton.primary(left + 446, top + 282, 147,
                selected == null ? tr("new") : tr("read.edit"), currentButton ->
                edit(selected == null ? new Statute() : Statute.load(selected))));
            // A separate New button is needed only when the primary button is busy editing an
            // existing article.
            if (selected != null)
                button(88, 284, 118, tr("new"), () -> edit(new Statute()));
        } else if (snapshot.m_128471_("own")) {
            label(12, 288, tr("err.permission"));
        }
    }

    private void drawBook(GuiGraphics g, int mouseX, int mouseY) {
        // Runs on each frame from content(), so the selection and the click areas of the cards are
        // worked out again per frame.
        int binderLeft = left + 7, binderTop = top + BODY_TOP;
        int detailLeft = binderLeft + LIST + 6, detailWidth = w - LIST - 20;
        Ui.dark(g, binderLeft, binderTop, LIST, BODY_HEIGHT);
        Ui.dark(g, detailLeft, binderTop, detailWidth, BODY_HEIGHT);
        Ui.text(g, tr("read.index"), binderLeft + 6, binderTop + 6, 0xffe6dcc3);

        var entries = articles();
        var selected = selection(entries);
        if (selected == null) {
            Ui.para(g, tr("empty"), binderLeft + 6, binderTop + 25, LIST - 12, 0xffb0a088, false);
            if (editable()) Ui.para(g, tr("read.empty_help"), detailLeft + 8,
                binderTop + 8, detailWidth - 16, 0xffe6dcc3, false);
            return;
        }

        // One card per article on the current index page: name above, headline or status below.
        long clock = now();
        // Covers only the cards of the current page; with listPage 1 and 10 entries it draws
        // indexes 7 to 9 in card slots 0 to 2.
        for (int i = listPage * CARDS; i < Math.min(entries.size(), (listPage + 1) * CARDS); i++) {
            var entry = entries.get(i);
            var statute = Statute.load(entry);
            int y = binderTop + 19 + (i % CARDS) * CARD_H;
            boolean hover = Ui.in(mouseX, mouseY, binderLeft + 3, y, LIST - 6, CARD_H);
            Ui.row(g, binderLeft + 3, y, LIST - 6, CARD_H, hover, statute.id.equals(selectedId));
            Ui.text(g, Ui.fit(Component.m_237115_(statute.name), LIST - 18),
                binderLeft + 8, y + 3, 0xffe6dcc3);
            // Articles in force show their headline in muted text; others show their status in the
            // colour that LawRead gives for it.
            boolean enforced = statute.active(clock);
            Ui.text(g, Ui.fit(enforced ? LawRead.headline(statute)
                : LawRead.status(statute, clock), LIST - 18), binderLeft + 8, y + 15,
                enforced ? 0xffb0a088 : LawRead.statusColor(statute, clock));
            // rows is cleared at the start of content(), so only the cards drawn this frame can be
            // clicked.
            rows.add(binderLeft + 3, y, LIST - 6, CARD_H, () -> {
                selectedId = statute.id; readingScroll = 0; m_232761_();
            });
        }

        var raw = Statute.load(selected);
        // While a revision is still pending, the version currently in effect is shown.
        var shown = selected.m_128425_("effective", 10) && !raw.active(clock)
            ? Statute.load(selected.m_128469_("effective")) : raw;
        // For a pending revision, the state line gives the time left until the revision's
        // activeFrom instead of the raw status.
        var state = shown == raw ? LawRead.status(raw, clock)
            : tr("read.previous", Fmt.ticks(raw.activeFrom - clock));
        // LawRead.draw returns the scroll limit for this text, and the offset is clamped to it so
        // that a shorter article does not keep a stale offset.
        maxReadingScroll = LawRead.draw(g, shown, detailLeft + 8, binderTop + 8, detailWidth - 16,
            BODY_HEIGHT - 16, readingScroll, state, LawRead.statusColor(raw, clock),
            selected.m_128471_("matches"), snapshot.m_128471_("pvpBlocked"));
        readingScroll = Math.min(readingScroll, maxReadingScroll);
    }

    /** Server time of the snapshot plus the game time elapsed locally since it arrived. */
    private long now() {
        // Without a level, no local time is added; the max with zero keeps level time lower than
        // receivedAt from pulling the clock back. For example, now 1000, received at level time
        // 500 and current level time 560 give 1060.
        long local = f_96541_.f_91073_ == null ? 0L
            : Math.max(0L, f_96541_.f_91073_.m_46467_() - receivedAt);
        return snapshot.m_128454_("now") + local;
    }

    private void updateSnapshot(CompoundTag data) {
        snapshot = data;
        // Recording the arrival time lets now() move the server clock forward between snapshots.
        receivedAt = Minecraft.m_91087_().f_91073_ == null ? 0L
            : Minecraft.m_91087_().f_91073_.m_46467_();
    }

    private void edit(Statute statute) {
        // The draft holds the result of statute.copy(), and the editor opens on the details page
        // with the first group and step.
        draft = statute.copy();
        page = 0;
        readingScroll = 0;
        group = step = 0;
        m_232761_();
    }

    private void article() {
        // Back only leaves the editor; nothing unpublished is sent.
        button(12, 21, 86, tr("back"), () -> { draft = null; page = 0; readingScroll = 0; m_232761_(); });
        m_142416_(new KChoice(left + 108, top + 21, 479, List.of(tr("details"),
            tr("conditions"), tr("steps"), tr("read.preview")),
            () -> page, value -> { page = value; readingScroll = 0; m_232761_(); }));

        switch (page) {
            case 1 -> conditions();
            case 2 -> steps();
            case 3 -> { /* The preview is drawn during rendering. */ }
            default -> details();
        }
        if (editable()) {
            // saving is raised before the request so that an ok status reply closes the editor.
            m_142416_(KButton.primary(left + w - 125, top + 282, 113, tr("publish"),
                button -> { saving = true; send((KButton) button,
                    () -> request(LawPacket.Action.SAVE, "", draft.save())); }));
            // Delete is offered only for drafts that carry an id.
            if (!draft.id.isEmpty())
                m_142416_(KButton.danger(left + w - 238, top + 282, 100, tr("delete"), button -> confirmDelete()));
        }
    }

    private void details() {
        // Length caps of 40, 120 and 60 characters are passed to the boxes; warning seconds range
        // from 0 to 120.
        field(12, 54, 100, 418, "title", draft.name, 40, value -> draft.name = value);
        field(12, 78, 100, 418, "description", draft.desc, 120, value -> draft.desc = value);
        field(12, 102, 100, 418, "reason", draft.reason, 60, value -> draft.reason = value);
        numberField(12, 126, 178, 80, "warning_seconds", draft.warnSeconds, 0, 120, value -> draft.warnSeconds = value);
        choices(12, 153, tr("read.where"), draft.where, Statute.Where.values(), value -> draft.where = value);
        choices(12, 174, tr("read.whom"), draft.whom, Statute.Whom.values(), value -> draft.whom = value);
        choices(12, 195, tr("read.punish"), draft.punish, Statute.Punish.values(), value -> draft.punish = value);
        m_142416_(new KToggle(left + 12, top + 235, 260,
            tr("read.enabled"), true, () -> draft.enabled, value -> draft.enabled = value));

        label(12, 217, tr("publication_delay"));
    }

    /**
     * The UI allows at most 4 groups and 4 conditions per group, because the add buttons are
     * hidden at those sizes.
     */
    private void conditions() {
        label(12, 50, tr("condition_help"));
        if (draft.groups.isEmpty()) {
            editButton(12, 68, 170, tr("add_group"), this::addGroup);
            return;
        }
        // Removing groups can leave group past the end, so it is clamped before use.
        group = Math.min(group, draft.groups.size() - 1);
        var condition = draft.groups.get(group);
        pager(12, 68, group, draft.groups.size() - 1, value -> group = value);
        if (draft.groups.size() < 4)
            editButton(140, 68, 160, tr("add_group"), this::addGroup);
        editButton(305, 68, 145, tr("remove_group"), () -> draft.groups.remove(group));
        for (int i = 0; i < condition.size(); i++) {
            var current = condition.get(i);
            // Copies the loop index so that the remove lambda deletes the row it was built for.
            int removeIndex = i;
            int rowY = 96 + i * 27;
            var kind = button(12, rowY, 190, Component.m_237115_(current.kind.key()),
                () -> { if (editable()) pick(tr("pick.condition"), Cond.Kind.values(), current.kind, value -> {
                    // Choosing the same kind keeps its argument; a new kind clears the argument
                    // and resets the count, which is 1 for HAS_ITEM and 0 otherwise.
                    if (current.kind == value) return;
                    current.kind = value; current.arg = "";
                    current.num = value == Cond.Kind.HAS_ITEM ? 1 : 0;
                }); });
            kind.f_93623_ = editable();
            var negate = m_142416_(new KToggle(left + 207, top + rowY + 2, 54,
                tr("not"), true, () -> current.not, value -> current.not = value));
            negate.f_93623_ = editable();
            negate.m_257544_(Tooltip.m_257550_(tr("read.negation_hint")));
            // A number field appears for SKILL and NUM arguments and for HAS_ITEM counts.
            boolean counted = current.kind.arg == Cond.Arg.SKILL || current.kind.arg == Cond.Arg.NUM
                || current.kind == Cond.Kind.HAS_ITEM;
            // Kinds with a NUM argument use the number field alone; other arguments get a picker
            // button that is narrower when a count follows it.
            if (current.kind.arg != Cond.Arg.NONE && current.kind.arg != Cond.Arg.NUM) {
                var argument = button(271, rowY, counted ? 145 : 244, LawRead.argument(current),
                    () -> pickValue(current));
                argument.f_93623_ = editable();
            }
            if (counted) {
                // For NUM arguments the number field takes the argument button's place; otherwise
                // it sits after that button. HAS_ITEM counts start at 1, skill values stop at 100,
                // and other numbers stop at 1000000.
                int first = current.kind.arg == Cond.Arg.NUM ? 271 : 422;
                int minimum = current.kind == Cond.Kind.HAS_ITEM ? 1 : 0;
                int maximum = current.kind.arg == Cond.Arg.SKILL ? 100 : 1000000;
                var amount = numberField(first, rowY, 0, 93,
                    "", Math.max(minimum, current.num), minimum, maximum,
                    value -> current.num = value);
                amount.m_257544_(Tooltip.m_257550_(tr("pick.number." + current.kind.arg.name().toLowerCase(java.util.Locale.ROOT))));
            }
            editButton(522, rowY, 55, Component.m_237113_("\u00d7"), () -> {
                condition.remove(removeIndex);
                // Removing a group's last condition removes the whole group, so no empty group is
                // kept.
                if (condition.isEmpty()) draft.groups.remove(group);
            });
        }
        if (condition.size() < 4) editButton(12, 212, 146, tr("add_condition"),
            () -> pick(tr("pick.condition"), Cond.Kind.values(),
                value -> condition.add(newCondition(value))));
    }

    private static Cond newCondition(Cond.Kind kind) {
        // HAS_ITEM conditions start with a count of 1 so they meet the minimum of the count field.
        return new Cond(kind, false, "", kind == Cond.Kind.HAS_ITEM ? 1 : 0);
    }

    private void addGroup() { pick(tr("pick.condition"), Cond.Kind.values(), value -> {
        draft.groups.add(new ArrayList<>(List.of(newCondition(value))));
        // Moves the pager to the group that was just added.
        group = draft.groups.size() - 1;
    }); }

    private void addStep() { pick(tr("pick.step"), availableSteps(), value -> {
        // Adds the chosen kind with Step.Next.NONE and then shows the new step; at most 9 steps
        // are offered.
        draft.steps.add(new Step(value, 10, 24, Step.Next.NONE, 24));
        step = draft.steps.size() - 1;
    }); }

    private static Step.Kind[] availableSteps() {
        // Only kinds marked as available can be picked for a step.
        return java.util.Arrays.stream(Step.Kind.values())
            .filter(kind -> kind.available)
            .toArray(Step.Kind[]::new);
    }

    private void steps() {
        label(12, 50, tr("step_help"));
        if (draft.steps.isEmpty()) {
            editButton(12, 70, 160, tr("add_step"), this::addStep);
            return;
        }
        step = Math.min(step, draft.steps.size() - 1);
        var current = draft.steps.get(step);
        pager(12, 70, step, draft.steps.size() - 1, value -> step = value);
        if (draft.steps.size() < 9) editButton(141, 70, 160, tr("add_step"), this::addStep);
        editButton(306, 70, 170, tr("remove_step"), () -> draft.steps.remove(step));
        choice(12, 103, 250, current.kind, availableSteps(),
            value -> { current.kind = value; if (!current.canAdvanceOn(current.next)) current.next = Step.Next.NONE; });
        // A next choice makes sense only if a later step exists or one can still be added, and it
        // is offered only when more than one option remains.
        if (step + 1 < draft.steps.size() || draft.steps.size() < 9) {
            var choices = java.util.Arrays.stream(Step.Next.values())
                .filter(current::canAdvanceOn).toArray(Step.Next[]::new);
            if (choices.length > 1)
                choice(12, 128, 250, current.next, choices, value -> current.next = value);
        }
        // A limit of 0 hides the amount field; for CAGE steps the amount is labelled as the
        // ransom.
        int max = current.kind.amountLimit();
        if (max > 0) numberField(12, 155, 173, 80,
            current.kind == Step.Kind.CAGE ? "ransom" : "amount",
            current.amount, 0, max, value -> current.amount = value);
        if (current.kind == Step.Kind.CAGE) {
            // Cage time ranges from 0 to 168 hours.
            numberField(12, 179, 173, 80, "cage_hours", current.hours, 0, 168,
                value -> current.hours = value);
            label(12, 226, tr("indefinite_hint"));
        }
        // Only fines, taxes and expulsions have a due time.
        if (current.kind == Step.Kind.FINE || current.kind == Step.Kind.TAX
            || current.kind == Step.Kind.EXPEL) {
            // Due hours range from 0 to 72.
            numberField(12, 202, 173, 80, "due_hours", current.dueHours, 0, 72,
                value -> current.dueHours = value);
        }

        // A numbered summary of all steps appears on the right, whichever step is being edited.
        for (int i = 0; i < draft.steps.size(); i++) {
            label(285, 105 + i * 16,
                Component.m_237113_((i + 1) + ". ").m_7220_(LawRead.reaction(draft.steps.get(i), draft)));
        }
    }

    private void templates() {
        var templates = LawTemplates.values();
        var ready = java.util.Arrays.stream(templates)
            .map(value -> value.create(k -> tr(k).getString()))
            .toList();

        // Presets are listed first, with a hint showing how many articles they hold, followed by
        // single templates with their headlines.
        var options = new ArrayList<LawPicker.Option<Object>>();
        for (var preset : LawTemplates.Preset.values())
            options.add(new LawPicker.Option<>(preset, Component.m_237115_(preset.key()),
                Component.m_237110_(preset.key() + ".hint", preset.articles.size()), null));
        for (var template : ready)
            options.add(new LawPicker.Option<>(template, Component.m_237115_(template.name),
                LawRead.headline(template), null));
        f_96541_.m_91152_(new LawPicker<>(this, tr("templates"), options, null,
            value -> {
                if (value instanceof LawTemplates.Preset preset) confirmPreset(preset);
                else if (value instanceof Statute template) {
                    // A single template becomes the draft and opens on the preview page; nothing
                    // is sent until it is published.
                    draft = template; readingScroll = 0; step = 0; group = 0; page = 3;
                }
            }));
    }

    private void confirmPreset(LawTemplates.Preset preset) {
        var lines = new ArrayList<Confirm.Line>();
        var articles = new ArrayList<Statute>();
        // The statutes are built before confirming, so the listed names and the saved articles are
        // the same objects.
        for (var template : preset.articles) {
            var statute = template.create(k -> tr(k).getString());
            articles.add(statute);
            lines.add(Confirm.Line.gain(Component.m_237113_(statute.name)));
        }
        f_96541_.m_91152_(new Confirm(this, Component.m_237115_(preset.key()),
            Component.m_237115_("alvidor.law.preset.confirm"), lines,
            Component.m_237115_("alvidor.ui.no"),
            Component.m_237115_("alvidor.law.preset.take"), Ui.Kind.PRIMARY,
            () -> {
                saving = true;
                // Each article of the preset goes out as a separate SAVE request.
                for (var statute : articles) request(LawPacket.Action.SAVE, "", statute.save());
            }));
    }

    private void confirmDelete() {
        // The id is captured at this point, so the delete payload names the draft that was open
        // when Delete was pressed.
        var id = draft.id;
        f_96541_.m_91152_(new Confirm(this, tr("delete_question"), null,
            List.of(Confirm.Line.loss(Component.m_237113_(draft.name))),
            Component.m_237115_("alvidor.ui.no"), tr("delete"),
            Ui.Kind.DANGER, () -> {
                saving = true;
                var payload = new CompoundTag();
                payload.m_128359_("id", id);
                request(LawPacket.Action.DELETE, "", payload);
            }));
    }

    /** Toggles for which rights officers and members hold; each change is sent at once. */
    private void rights() {
        button(12, 21, 100, tr("back"), () -> { page = 0; m_232761_(); });
        label(12, 55, tr("rights"));
        label(268, 55, enumLabel(PlayerFactionData.Rank.OFFICER));
        label(425, 55, enumLabel(PlayerFactionData.Rank.MEMBER));
        for (var right : PlayerFactionData.Right.values()) {
            int rowY = 76 + right.ordinal() * 23;
            label(12, rowY + 2, enumLabel(right));
            for (var rank : List.of(PlayerFactionData.Rank.OFFICER, PlayerFactionData.Rank.MEMBER)) {
                int columnX = rank == PlayerFactionData.Rank.OFFICER ? 268 : 425;
                // Each rank's rights come as an int bit mask keyed by the lower-case rank name,
                // and the bit at a right's ordinal tells whether it is held. For example, 5
                // (binary 101) grants the rights with ordinals 0 and 2.
                int rankRights = snapshot.m_128451_(rank.name().toLowerCase(java.util.Locale.ROOT));
                boolean enabled = (rankRights & 1 << right.ordinal()) != 0;
                m_142416_(new KToggle(left + columnX, top + rowY, 115,
                    tr(enabled ? "active" : "disabled"), true, () -> enabled, value -> {
                    var payload = new CompoundTag();
                    payload.m_128405_("rank", rank.ordinal());
                    payload.m_128405_("right", right.ordinal());
                    payload.m_128379_("on", value);
                    note(Component.m_237115_("alvidor.ui.waiting"));
                    request(LawPacket.Action.RIGHTS, "", payload);
                }));
            }
        }
    }

    /** One row per case, with a pay button while debt remains. */
    private void cases() {
        // Shows 8 cases per page in rows 24 pixels high, giving each the name, title and due time.
        var entries = snapshot.m_128437_("entries", 10);
        label(12, 25, tr(entries.isEmpty() ? "no_cases" : "pay_hint"));
        listPage = Math.min(listPage, Math.max(0, (entries.size() - 1) / 8));
        for (int i = listPage * 8; i < Math.min(entries.size(), (listPage + 1) * 8); i++) {
            var entry = entries.m_128728_(i);
            int rowY = 50 + (i % 8) * 24;
            label(12, rowY + 4, Component.m_237113_(entry.m_128461_("name") + " \u00b7 ")
                .m_7220_(Component.m_237115_(entry.m_128461_("title"))).m_130946_(" \u00b7 ")
                .m_7220_(Fmt.ticks(entry.m_128454_("due"))));
            int debt = entry.m_128451_("debt");
            // The pay button sends RANSOM for ransom cases and PAY otherwise, addressed to the
            // case's authority.
            if (debt > 0) button(414, rowY, 120, tr("pay", debt), () -> request(
                entry.m_128471_("ransom") ? LawPacket.Action.RANSOM : LawPacket.Action.PAY,
                entry.m_128461_("authority"), new CompoundTag()));
        }
        if (entries.size() > 8) pager(12, 250, listPage, (entries.size() - 1) / 8,
            value -> listPage = value);
    }

    private <E extends Enum<E>> void choices(int x, int y, Component label, E value, E[] options, Consumer<E> change) {
        label(x, y + 3, label);
        // The choice index maps straight back into options, and the change is applied before the
        // screen rebuilds.
        m_142416_(new KChoice(left + 142, top + y, w - 154,
            java.util.Arrays.stream(options).map(option -> tr("pick.short." + enumKey(option))).toList(),
            value::ordinal, index -> { change.accept(options[index]); m_232761_(); }));
    }

    private <E extends Enum<E>> void choice(int x, int y, int w, E value, E[] options, Consumer<E> change) {
        // Step.Next values use the next-step picker title, and any other enum uses the step title.
        button(x, y, w, enumLabel(value),
            () -> pick(tr(value instanceof Step.Next ? "pick.next" : "pick.step"),
                options, value, change)).f_93623_ = editable();
    }

    private <E extends Enum<E>> void pick(Component title, E[] options, Consumer<E> change) {
        pick(title, options, null, change);
    }

    private <E extends Enum<E>> void pick(Component title, E[] options, E current, Consumer<E> change) {
        // Condition kinds also carry their category from LawOptions; other enums show only their
        // label.
        var choices = java.util.Arrays.stream(options)
            .<LawPicker.Option<E>>map(value -> value instanceof Cond.Kind kind
                ? new LawPicker.Option<>(value, enumLabel(value), LawOptions.category(kind), null)
                : new LawPicker.Option<>(value, enumLabel(value)))
            .toList();
        f_96541_.m_91152_(new LawPicker<>(this, title, choices, current, change));
    }

    private void pickValue(Cond condition) {
        f_96541_.m_91152_(new LawPicker<>(this,
            tr("pick.value." + condition.kind.arg.name().toLowerCase(java.util.Locale.ROOT)),
            LawOptions.values(condition), condition.arg, value -> condition.arg = value));
    }

    static Component enumLabel(Enum<?> value) {
        // Condition and step kinds carry their own translation keys.
        if (value instanceof Cond.Kind kind) return Component.m_237115_(kind.key());
        if (value instanceof Step.Kind kind) return Component.m_237115_(kind.key());
        // Other enums use a key built from the enum's class and constant names, such as
        // rank.officer for PlayerFactionData.Rank.OFFICER, under the alvidor.law prefix.
        return tr(enumKey(value));
    }

    private static String enumKey(Enum<?> value) {
        // getDeclaringClass gives the enum type even for constants with their own bodies, so the
        // key always uses the enum's name.
        return value.getDeclaringClass().getSimpleName().toLowerCase(java.util.Locale.ROOT)
            + "." + value.name().toLowerCase(java.util.Locale.ROOT);
    }

    private EditBox field(
        int x, int y, int labelWidth, int width, String key, String value, int max, Consumer<String> change
    ) {
        // An empty key leaves out the label, which the condition count fields use.
        if (!key.isEmpty()) label(x, y + 4, tr(key));
        var box = new EditBox(f_96547_, left + x + labelWidth, top + y + 2, width, 15, tr(key));
        box.m_94199_(max);
        box.m_94144_(value);
        // Boxes stay read-only unless the snapshot allows editing.
        box.m_94186_(editable());
        // Text changes only update the draft; the screen is not rebuilt here.
        box.m_94151_(change);
        return m_142416_(box);
    }

    private EditBox numberField(
        int x, int y, int labelWidth, int width, String key, int value,
        int min, int max, java.util.function.IntConsumer change
    ) {
        // The wider label offset and the narrower box leave 16-pixel slots for the minus and plus
        // buttons. The box's length cap is the digit count of max, and typed values are clamped
        // into range before they reach change.
        var box = field(x, y, labelWidth + 18, width - 36, key,
            Integer.toString(Math.min(max, value)), Integer.toString(max).length(),
            text -> change.accept(Math.max(min, Math.min(max, number(text)))));
        // The filter accepts empty text, or up to max's digit count of digits within min and max.
        // For max 72, "7" is accepted and "73" rejected; with min 1, "0" is refused, while empty
        // text maps to 0 and is clamped to 1.
        box.m_94153_(text -> text.isEmpty() || text.length() <= Integer.toString(max).length()
            && text.chars().allMatch(ch -> ch >= '0' && ch <= '9')
            && number(text) >= min && number(text) <= max);
        // The step buttons set the box text, which passes through the same filter and change path,
        // and clamp first; a plus on 72 with max 72 stays at 72.
        button(x + labelWidth, y + 2, 16, Component.m_237113_("\u2212"),
            () -> box.m_94144_(Integer.toString(Math.max(min, Math.min(max, number(box.m_94155_()) - 1))))
        ).f_93623_ = editable();
        button(
            x + labelWidth + width - 16, y + 2,
            16, Component.m_237113_("+"), () -> box.m_94144_(Integer.toString(Math.max(min, Math.min(max, number(box.m_94155_()) + 1))))
        ).f_93623_ = editable();
        return box;
    }

    private static int number(String text) {
        // Empty text counts as 0; other text is already limited by the filter to a few digits.
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    private void pager(int x, int y, int current, int last, IntConsumer change) {
        if (current > 0) button(x, y, 28, Component.m_237113_("\u2039"),
            () -> { change.accept(current - 1); m_232761_(); });
        // Page numbers are shown 1-based, and the arrows appear only where a move is possible.
        label(x + 36, y + 4, Component.m_237113_(current + 1 + " / " + (last + 1)));
        if (current < last) button(x + 95, y, 28, Component.m_237113_("\u203a"),
            () -> { change.accept(current + 1); m_232761_(); });
    }

    private KButton button(int x, int y, int width, Component label, Runnable action) {
        // x and y are relative to the window's left and top corner.
        var button = m_142416_(KButton.small(left + x, top + y, width, label, pressed -> action.run()));
        // Titles too wide for the button are shown in full as a tooltip.
        if (f_96547_.m_92852_(label) > width - 8) button.m_257544_(Tooltip.m_257550_(label));
        return button;
    }

    /** Button that rebuilds the screen after its action; active only while editable. */
    private void editButton(int x, int y, int width, Component label, Runnable action) {
        button(x, y, width, label, () -> { action.run(); m_232761_(); }).f_93623_ = editable();
    }

    /**
     * Every editing control reads the edit flag of the current snapshot.
     */
    private boolean editable() { return snapshot.m_128471_("edit"); }
    private void label(int x, int y, Component text) { labels.add(new Label(x, y, text)); }

    @Override protected Hits hits() { return rows; }

    @Override public boolean m_6050_(double mouseX, double mouseY, double wheel) {
        // The scroll area is the reader to the right of the index in book mode, or the whole body
        // for a draft preview. One wheel notch moves 16 pixels, and a positive value scrolls up.
        int readerLeft = draft == null ? left + LIST + 13 : left + 7;
        if (maxReadingScroll > 0 && Ui.in(mouseX, mouseY, readerLeft, top + BODY_TOP,
            w - (readerLeft - left) - 7, BODY_HEIGHT)) {
            readingScroll = Math.max(0, Math.min(maxReadingScroll,
                readingScroll - (int) Math.round(wheel * 16)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, wheel);
    }

    @Override protected void content(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Click areas and the scroll bound are reset each frame, so only what this frame draws can
        // react.
        rows.clear();
        maxReadingScroll = 0;
        // The book is drawn only when a snapshot exists, it is not a case list, no draft is open
        // and the rights page is not shown.
        if (snapshot != null && !snapshot.m_128471_("cases") && draft == null && page != 3)
            drawBook(g, mouseX, mouseY);
        if (draft != null) {
            Ui.dark(g, left + 7, top + 42, w - 14, HEIGHT - 42 - 38);
            if (page == 1 && !draft.groups.isEmpty())
                // Row backgrounds behind the widgets of each condition.
                for (int i = 0; i < draft.groups.get(group).size(); i++)
                    Ui.row(g, left + 10, top + 93 + i * 27, w - 20, 23,
                        Ui.in(mouseX, mouseY, left + 10, top + 93 + i * 27, w - 20, 23), false);
            // The preview draws the draft itself, with a draft state line and colour.
            if (page == 3) {
                maxReadingScroll = LawRead.draw(g, draft, left + 17, top + 51,
                    w - 34, HEIGHT - 51 - 48, readingScroll, tr("read.draft"),
                    0xffbeb840, false, snapshot.m_128471_("pvpBlocked"));
                readingScroll = Math.min(readingScroll, maxReadingScroll);
            }
        }
        // Case rows leave room on the right for the pay buttons.
        for (var drawn : labels) Ui.text(g, Ui.fit(drawn.text, w - drawn.x
            - (snapshot != null && snapshot.m_128471_("cases") ? 135 : 10)),
            left + drawn.x, top + drawn.y, 0xffe6dcc3);
    }

    @Override protected void onStatus(boolean ok) {
        // Only an ok status that follows publish, delete or a preset closes the editor; saving is
        // cleared either way.
        if (saving && ok) { draft = null; page = 0; readingScroll = 0; }
        saving = false;
    }

    /** Returns to the parent screen if there is one. */
    @Override public void m_7379_() {
        if (parent == null) super.m_7379_();
        else f_96541_.m_91152_(parent);
    }

    private static void request(LawPacket.Action action, String target, CompoundTag data) {
        KenshiPackets.CHANNEL.sendToServer(new LawPacket.Request(action, target, data));
    }

    static Component tr(String key, Object... args) {
        // Every key used through tr lives under the alvidor.law prefix.
        return Component.m_237110_("alvidor.law." + key, args);
    }
}
