/*
 * Draws a two-pane guide window: a search-filtered, chapter-grouped list of pages on the left, and
 * on the right the selected page with a large heading, body text, bound keys, live boxes that read
 * the player's state, a try-it box and navigation buttons. Each frame, content() clears the hits
 * list, then list() and page() repaint and register each clickable rectangle as a Hit; a left
 * click later runs the first Hit under the cursor. Opening a page, from the constructor or from
 * open(), marks it read in GuideProgress. page() stores the body clip bounds in
 * bodyTop/bodyBottom, and the about and what's-new rows drawn after it use them to trim their hit
 * areas.
 */
package com.alvidor.client.ui.guide;

import com.alvidor.character.PlayerHunger;
import com.alvidor.client.gui.PlayerLimbHud;
import com.alvidor.client.gui.SkillXpHud;
import com.alvidor.client.gui.SquadState;
import com.alvidor.client.input.KenshiKeyBindings;
import com.alvidor.client.ui.ClientBurden;
import com.alvidor.client.ui.Fmt;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.KeyHint;
import com.alvidor.client.ui.Sounds;
import com.alvidor.client.ui.Tok;
import com.alvidor.client.ui.Ui;
import com.alvidor.client.ui.body.BodyPanel;
import com.alvidor.client.ui.body.BodyView;
import com.alvidor.client.ui.body.Debuffs;
import com.alvidor.client.ui.screens.BehaviorScreen;
import com.alvidor.client.ui.screens.CharacterScreens;
import com.alvidor.client.ui.screens.DiplomacyScreen;
import com.alvidor.client.ui.screens.LawsScreen;
import com.alvidor.client.ui.screens.MapScreen;
import com.alvidor.client.ui.screens.SettingsScreen;
import com.alvidor.client.ui.screens.SkillsScreen;
import com.alvidor.client.ui.screens.SquadsScreen;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillFacts;
import com.alvidor.support.SupportInfo;
import com.alvidor.weight.Burden;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.ModList;

/**
 * The guide. Left: a searchable table of contents. Right: one page with a large
 * heading, its text, and live boxes that read the player's current state.
 */
public class GuideScreen extends KWindow {

	/**
	 * Window size passed to KWindow. LIST is the left pane's width, which also sizes the search
	 * box and sets the x split used for wheel scrolling.
	 */
	private static final int W = 600, H = 300;
	private static final int LIST = 150;

	@Nullable
	private final Screen parent;
	/**
	 * Null only when GuideData has no pages; the right pane is then not drawn.
	 */
	private GuideData.Page page;
	private EditBox search;
	/**
	 * Kept across build() calls, because build() copies it back into the new search box, so the
	 * filter survives a rebuild.
	 */
	private String query = "";
	/**
	 * Pixel offsets subtracted from each pane's starting y. The wheel handler keeps them at zero
	 * or above.
	 */
	private int listScroll, bodyScroll;
	/**
	 * Visible body band, written by page() before about() or whatsNew() draw, so their row hits
	 * can be trimmed to it.
	 */
	private int bodyTop, bodyBottom;

	/**
	 * One clickable rectangle in screen coordinates with its action. The list is rebuilt every
	 * frame, so it only ever holds what was last drawn.
	 */
	private record Hit(int x, int y, int w, int h, Runnable act) {}
	private final List<Hit> hits = new ArrayList<>();

	/**
	 * A null or unknown pageId falls back to the first page in GuideData.pages().
	 */
	public GuideScreen(@Nullable Screen parent, @Nullable String pageId) {
		super(Component.m_237115_("alvidor.group.guide"), W, H);
		this.parent = parent;
		titleRight(KeyHint.of(KenshiKeyBindings.OPEN_GUIDE));

		var all = GuideData.pages();
		page = pageId != null ? GuideData.page(pageId) : null;
		if (page == null && !all.isEmpty()) page = all.get(0);
		if (page != null) GuideProgress.markRead(page.id()); // opening IS reading it
	}

	/** Opens the guide at its first page, with no screen to return to. */
	public static void openFromServer() {
		Minecraft.m_91087_().m_91152_(new GuideScreen(null, null));
	}

	@Override
	protected void build() {
		search = new EditBox(f_96547_, left + 10, top + 20, LIST - 6, 12,
				Component.m_237115_("alvidor.guide.search"));
		search.m_257771_(Component.m_237115_("alvidor.guide.search"));
		search.m_94144_(query);
		// Each edit resets listScroll so the filtered list is shown from its top rather than at an
		// old offset past its end.
		search.m_94151_(v -> { query = v; listScroll = 0; });
		m_142416_(search);
	}

	/**
	 * Resets bodyScroll so the new page starts at its heading, and marks the page read the same
	 * way the constructor does.
	 */
	private void open(GuideData.Page p) { page = p; bodyScroll = 0; GuideProgress.markRead(p.id()); Sounds.click(); }

	/** Page title from its translation key. */
	private static Component title(GuideData.Page p) {
		return Component.m_237115_("alvidor.guide." + p.id() + ".title");
	}

	/**
	 * Fetches the page body from the current language under the key alvidor.guide.<id>.body, then
	 * lets GuideNumbers.fill put in the numbers.
	 */
	private static String body(GuideData.Page p) {
		String raw = Language.m_128107_()
				.m_6834_("alvidor.guide." + p.id() + ".body");
		// Percent signs are written as %% in the translations; turn them back into
		// a single % before the numbers are filled in.
		return GuideNumbers.fill(raw.replace("%%", "%"));
	}

	/**
	 * Case-insensitive substring match on the title or the filled body, so the search also finds
	 * numbers that GuideNumbers inserts. A blank query matches every page.
	 */
	private boolean matches(GuideData.Page p) {
		if (query.isBlank()) return true;
		String q = query.toLowerCase(Locale.ROOT);
		return title(p).getString().toLowerCase(Locale.ROOT).contains(q)
				|| body(p).toLowerCase(Locale.ROOT).contains(q);
	}

	// ---- Painting -------------------------------------------------------
	@Override
	protected void content(GuiGraphics g, int mx, int my, float pt) {
		// Clearing first stops rectangles from the previous frame, for rows that have since
		// scrolled or been filtered out, from catching clicks.
		hits.clear();
		// x and y0 are the inner top-left of both panes; ih is their shared height.
		int x = left + 7, y0 = top + 17, ih = h - 24;
		Ui.dark(g, x, y0, LIST, ih);
		Ui.dark(g, x + LIST + 6, y0, w - 14 - LIST - 6, ih);

		list(g, x, y0, ih, mx, my);
		if (page != null) page(g, x + LIST + 6, y0, w - 14 - LIST - 6, ih, mx, my);
	}

	private void list(GuiGraphics g, int x, int y0, int ih, int mx, int my) {
		// The first chapter heading sits 18 px below the pane top, shifted up by the scroll
		// offset.
		int y = y0 + 18 - listScroll;
		int bottom = y0 + ih - 14;
		// Clips drawing to the band between the search box and the read counter; it is paired with
		// the call after the loop.
		g.m_280588_(x + 1, y0 + 17, x + LIST - 1, bottom);
		for (GuideData.Chapter c : GuideData.chapters()) {
			var ps = c.pages().stream().filter(this::matches).toList();
			// A chapter with no matching pages is skipped, heading included, so the search never
			// leaves empty headings.
			if (ps.isEmpty()) continue;
			// Chapter heading.
			Ui.textLit(g, Component.m_237115_("alvidor.guide.ch." + c.id())
							.getString().toUpperCase(Locale.ROOT),
					x + 5, y + 3, Tok.TEXT_LIGHT_MUTED);
			y += 13;
			for (GuideData.Page p : ps) {
				boolean sel = p == page;
				// The my < bottom check keeps rows that are clipped away below the band from
				// showing a hover.
				boolean hov = Ui.in(mx, my, x + 2, y, LIST - 4, 12) && my < bottom;
				Ui.row(g, x + 2, y, LIST - 4, 12, hov, sel);
				// Dot for new or changed pages.
				if (GuideData.isNew(p))          Ui.dot(g, x + 6, y + 4, Tok.NEW);
				else if (GuideData.isChanged(p)) Ui.dot(g, x + 6, y + 4, Tok.WARN);
				// Titles of read pages are drawn in the lighter colour.
				Ui.textLit(g, Ui.fit(title(p), LIST - 30), x + 12, y + 2,
						GuideProgress.read(p.id()) ? Tok.TEXT_LIGHT : Tok.TEXT);
				// A tick once the page's try event has happened.
				if (!p.tryEvent().isEmpty() && GuideProgress.done(p.tryEvent())) {
					Ui.textRight(g, Component.m_237113_("✓"), x + LIST - 5, y + 2,
							Tok.GOOD, true);
				}
				// Trims the hit area to the visible band. For example, a row at y = y0+10 gets ht
				// = y0+17 and hb = y0+22, a 5 px hit. A row wholly outside the band gets no hit.
				int ht = Math.max(y, y0 + 17), hb = Math.min(y + 12, bottom);
				if (hb > ht) hits.add(new Hit(x + 2, ht, LIST - 4, hb - ht, () -> open(p)));
				y += 12;
			}
		}
		// Ends the clip before the counter, which is drawn below the clipped band.
		g.m_280618_();
		// Pages read out of all pages.
		Ui.textLit(g, Component.m_237110_("alvidor.guide.read",
						GuideProgress.readCount(), GuideData.pages().size()),
				x + 5, y0 + ih - 12, Tok.TEXT_LIGHT_MUTED);
	}

	private void page(GuiGraphics g, int x, int y0, int pw, int ph, int mx, int my) {
		int cx = x + 6, cw = pw - 12;
		// Leaves 4 + 14 + 4 px at the bottom for the 14 px button row and its margins, which are
		// drawn after the clip ends.
		int bottom = y0 + ph - 4 - 14 - 4; // buttons reserved below
		g.m_280588_(x + 1, y0 + 1, x + pw - 1, bottom);
		// Stored for about() and whatsNew(), which only receive the current y.
		bodyTop = y0 + 1; bodyBottom = bottom;

		int y = y0 + 5 - bodyScroll;
		var pose = g.m_280168_();
		// Heading, large.
		pose.m_85836_();
		pose.m_252880_(cx, y, 0.0F);
		pose.m_85841_(2f, 2f, 1f);
		g.m_280614_(f_96547_, title(page), 0, 0, Tok.TEXT, true);
		pose.m_85849_();
		y += 22;

		// New or changed, with the version it happened in.
		if (GuideData.isNew(page)) {
			Ui.textLit(g, Component.m_237110_("alvidor.guide.new_in", page.since()),
					cx, y, Tok.NEW);
			y += 12;
		} else if (GuideData.isChanged(page)) {
			Ui.textLit(g, Component.m_237110_("alvidor.guide.changed_in", page.changed()),
					cx, y, Tok.WARN);
			y += 12;
		}

		// Body: special pages, otherwise plain paragraphs.
		if (page.id().equals("about")) {
			// The about and what's-new pages and every page in the path chapter draw their own
			// bodies. Each of these returns the next free y, just as the paragraph loop
			// accumulates it.
			y = about(g, cx, y, cw, mx, my);
		} else if (page.id().equals("whatsnew")) {
			y = whatsNew(g, cx, y, cw, mx, my);
		} else if (page.chapter().equals("path")) {
			y = path(g, cx, y, cw);
		} else {
			// One wrapped paragraph per newline, each followed by a 4 px gap.
			for (String para : body(page).split("\n")) {
				y += Ui.para(g, Component.m_237113_(para), cx, y, cw, Tok.TEXT_LIGHT, true) + 4;
			}
		}

		// Keys, as they are bound here.
		if (!page.keys().isEmpty()) {
			// Keys whose mapping name matches no registered key are left out, so the hint row can
			// be shorter than page.keys() or even empty.
			List<KeyHint.Pair> ps = new ArrayList<>();
			for (String k : page.keys()) {
				KeyMapping km = mapping(k);
				if (km != null) ps.add(KeyHint.p(KeyHint.of(km), Component.m_237115_(k)));
			}
			KeyHint.draw(g, cx, y, ps, Tok.TEXT_LIGHT, true);
			y += 16;
		}

		// Live boxes, side by side. They read the world each frame.
		int boxW = (cw - 6) / 2, bx = cx, boxY = y;
		boolean any = false;
		for (String live : page.live()) {
			int bh = live(g, live, bx, boxY, boxW);
			// Only boxes that drew something advance bx. After the second column bx passes
			// cx+boxW+6 and wraps to a new row, which starts bh+6 below. bh is the height of that
			// second box, so a taller first box in the row can overlap the next row.
			if (bh > 0) { any = true; bx += boxW + 6; if (bx > cx + boxW + 6) { bx = cx; boxY += bh + 6; } }
		}

		// The try-it box goes after the live boxes.
		if (!page.tryEvent().isEmpty()) {
			// If the last row holds a single box, the try box takes its empty second column.
			// Otherwise it starts at boxY, below the box rows, or at y when no live box was drawn.
			int tx = any && bx != cx ? bx : cx;
			int ty = any && bx != cx ? boxY : (any ? boxY : y);
			tryBox(g, tx, ty, boxW);
		}

		// The buttons are drawn after the clip ends, so they stay fixed at the bottom while the
		// body scrolls.
		g.m_280618_();

		// Prev / next, at the bottom.
		int by = y0 + ph - 4 - 14;
		var all = GuideData.pages();
		// indexOf returns -1 for a page that is not in the list, and then neither the previous nor
		// the next button is drawn.
		int i = all.indexOf(page);
		if (i > 0)             button(g, cx, by, 120, Ui.Kind.NORMAL,
				Component.m_237113_("← ").m_7220_(Ui.fit(title(all.get(i - 1)), 100)), mx, my, () -> open(all.get(i - 1)));
		if (i >= 0 && i < all.size() - 1)
			button(g, x + pw - 6 - 120, by, 120, Ui.Kind.PRIMARY,
					Ui.fit(title(all.get(i + 1)), 100).m_6881_().m_130946_(" →"), mx, my, () -> open(all.get(i + 1)));
		// Jump to the screen this page is about, if it has one.
		if (!page.link().isEmpty()) {
			// Fills the gap between the two 120 px buttons: it starts at cx+126 and is cw-252
			// wide. button() skips it when that width is under 30.
			button(g, cx + 126, by, pw - 12 - 252, Ui.Kind.NORMAL,
					Component.m_237115_("alvidor.guide.link." + page.link()),
					mx, my, () -> link(page.link()));
		}
	}

	/** Links shown on the about page, in this order. */
	private static final String[] ABOUT_LINKS = {"boosty", "donate", "discord", "site", "youtube"};

	private int about(GuiGraphics g, int x, int y, int cw, int mx, int my) {
		y += Ui.para(g, Component.m_237113_(body(page)), x, y, cw, Tok.TEXT_LIGHT, true) + 6;

		// The mod's version.
		String version = ModList.get()
				.getModContainerById("alvidor")
				.map(c -> c.getModInfo().getVersion().toString()).orElse("?");
		Ui.kv(g, x, y, cw, Component.m_237115_("alvidor.about.version"),
				Component.m_237113_(version), Tok.TEXT_LIGHT_MUTED, Tok.TEXT_LIGHT, true);
		y += 16;

		// The support totals are shown only when the support data checks out;
		// otherwise a warning takes their place.
		if (!SupportInfo.verified()) {
			// When SupportInfo.verified() is false, this paragraph replaces the totals and the
			// links, and the method returns before drawing them.
			y += Ui.para(g, Component.m_237115_("alvidor.about.tampered"),
					x, y, cw, Tok.BAD, true) + 4;
			return y;
		}

		Ui.textLit(g, Component.m_237115_("alvidor.about.support"), x, y, Tok.TEXT);
		y += 13;
		Ui.kv(g, x, y, cw, Component.m_237115_("alvidor.about.subs"),
				Component.m_237113_(String.valueOf(SupportInfo.getInt("subs"))), Tok.TEXT_LIGHT_MUTED, Tok.TEXT_LIGHT, true);
		y += 11;
		Ui.kv(g, x, y, cw, Component.m_237115_("alvidor.about.gross"),
				Component.m_237113_(rub(SupportInfo.getInt("gross"))), Tok.TEXT_LIGHT_MUTED, Tok.TEXT_LIGHT, true);
		y += 11;
		Ui.kv(g, x, y, cw, Component.m_237115_("alvidor.about.net"),
				Component.m_237113_(rub(SupportInfo.getInt("net"))), Tok.TEXT_LIGHT_MUTED, Tok.TEXT_LIGHT, true);
		y += 13;
		String asof = SupportInfo.get("asof");
		// A value of the form "a-b-c" is shown as "c.b.a". Any other number of parts is shown
		// unchanged.
		String[] d = asof.split("-");
		y += Ui.para(g, Component.m_237110_("alvidor.about.asof",
						d.length == 3 ? (d[2] + "." + d[1] + "." + d[0]) : asof),
				x, y, cw, Tok.TEXT_LIGHT_MUTED, true) + 6;

		// Support links; empty ones are skipped.
		for (String key : ABOUT_LINKS) {
			String url = SupportInfo.get(key);
			// Keys whose value is empty get no row, so the rows close up without gaps.
			if (url.isEmpty()) continue;
			boolean hov = Ui.in(mx, my, x, y, cw, 14);
			Ui.row(g, x, y, cw, 14, hov, false);
			Ui.textLit(g, Component.m_237115_("alvidor.about.link." + key), x + 6, y + 3, Tok.TEXT_LIGHT);
			Ui.textRight(g, Ui.fit(Component.m_237113_(url.replaceFirst("^https?://(www\\.)?", "")), cw - 150),
					x + cw - 4, y + 3, Tok.NEW, true);
			// Trimmed to the body band stored by page(), because these rows scroll with the body.
			int ht = Math.max(y, bodyTop), hb = Math.min(y + 14, bodyBottom);
			if (hb > ht) hits.add(new Hit(x, ht, cw, hb - ht, () -> openLink(url)));
			y += 15;
		}
		return y + 4;
	}

	private void openLink(String url) {
		// Goes through a confirmation screen. Whatever the answer, the callback reinstates this
		// guide, so its page and scroll are kept.
		f_96541_.m_91152_(new ConfirmLinkScreen(yes -> {
			if (yes) Util.m_137581_().m_137646_(url);
			f_96541_.m_91152_(this);
		}, url, true));
	}

	/** Whole rubles, thousands grouped with spaces whatever the locale. */
	private static String rub(int n) {
		// "%," under Locale.ROOT groups with commas, which then become spaces: 1234567 becomes "1
		// 234 567 ₽".
		return String.format(Locale.ROOT, "%,d", n).replace(',', ' ') + " ₽";
	}

	/** Lists the new and changed pages, each row opening its page. */
	private int whatsNew(GuiGraphics g, int x, int y, int cw, int mx, int my) {
		y += Ui.para(g, Component.m_237113_(body(page)), x, y, cw, Tok.TEXT_LIGHT, true) + 6;
		for (GuideData.Page p : GuideData.pages()) {
			// The what's-new page never lists itself, even when it is new or changed.
			if (p == page) continue;
			if (!GuideData.isNew(p) && !GuideData.isChanged(p)) continue;
			boolean hov = Ui.in(mx, my, x, y, cw, 14);
			Ui.row(g, x, y, cw, 14, hov, false);
			Ui.dot(g, x + 4, y + 5, GuideData.isNew(p) ? Tok.NEW : Tok.WARN);
			Ui.textLit(g, Ui.fit(Component.m_237115_("alvidor.guide." + p.id() + ".news"), cw - 100),
					x + 10, y + 3, Tok.TEXT_LIGHT);
			Ui.textRight(g, title(p).m_6881_().m_130946_(" →"), x + cw - 4, y + 3, Tok.NEW, true);
			int ht = Math.max(y, bodyTop), hb = Math.min(y + 14, bodyBottom);
			if (hb > ht) hits.add(new Hit(x, ht, cw, hb - ht, () -> open(p)));
			y += 15;
		}
		return y + 4;
	}

	/** The steps of the path chapter, in order. */
	public static final String[] PATH = {"eat", "weapon", "bandage", "ko", "kats", "recruit", "beacon", "city"};

	/** The path as a ladder: a tick for every step already done. */
	private int path(GuiGraphics g, int x, int y, int cw) {
		y += Ui.para(g, Component.m_237113_(body(page)), x, y, cw, Tok.TEXT_LIGHT, true) + 6;
		for (String step : PATH) {
			boolean ok = GuideProgress.done(step);
			// Finished steps get a tick and dimmed text, so the unfinished steps stand out.
			Ui.textLit(g, ok ? "✓" : "·", x, y, ok ? Tok.GOOD : Tok.TEXT_LIGHT_MUTED);
			Ui.textLit(g, Component.m_237115_("alvidor.guide.path." + step), x + 10, y,
					ok ? Tok.TEXT_LIGHT_MUTED : Tok.TEXT_LIGHT);
			y += 12;
		}
		return y + 4;
	}

	// ---- Live boxes -----------------------------------------------------
	/** Returns the box height, or 0 when there is nothing to show. */
	private int live(GuiGraphics g, String name, int x, int y, int bw) {
		Minecraft mc = this.f_96541_;
		// With no local player, no box of any kind is drawn.
		if (mc.f_91074_ == null) return 0;

		if (name.equals("body")) {
			// Shows nothing until PlayerLimbHud has limb data to build the view from.
			LimbHealthData limbs = PlayerLimbHud.getLastLimbs();
			if (limbs == null) return 0;
			BodyView v = PlayerLimbHud.buildView(mc, limbs, System.currentTimeMillis());
			plate(g, x, y, bw, 100);
			BodyPanel.render(g, x + 2, y + 2, v, BodyPanel.Mode.SOTY, true, System.currentTimeMillis());
			Ui.textLit(g, Component.m_237115_("alvidor.guide.live.now"), x + 102, y + 4, Tok.TEXT);
			int ry = y + 16;
			// At most the first six debuffs, at 10 px each, so the list fits inside the 100 px
			// box.
			for (Debuffs.Debuff d : v.debuffs.subList(0, Math.min(6, v.debuffs.size()))) {
				Ui.textLit(g, Ui.fit(d.line(), bw - 106), x + 102, ry, d.color());
				ry += 10;
			}
			if (v.debuffs.isEmpty())
				Ui.textLit(g, Component.m_237115_("alvidor.body.no_debuffs"), x + 102, ry, Tok.GOOD);
			return 100;
		}

		if (name.startsWith("skill:")) {
			KenshiSkill s;
			// An unknown skill name after "skill:" draws no box; it does not throw.
			try { s = KenshiSkill.valueOf(name.substring(6).toUpperCase(Locale.ROOT)); }
			catch (Exception e) { return 0; }
			int lvl = SkillXpHud.getLevel(s);
			int eff = BodyRules.skill(mc.f_91074_, s);
			nowPlate(g, x, y, bw, 38);
			// A lowered effective skill is shown as, for example, "20 → 14" in the bad colour.
			// Otherwise only the level is shown.
			row(g, x, y + 15, bw, Component.m_237115_(s.nameKey()),
					Component.m_237113_(eff < lvl ? lvl + " → " + eff : String.valueOf(lvl)),
					eff < lvl ? Tok.BAD : Tok.TEXT_LIGHT);
			// The "gives" row uses the effective skill, not the base level, and appears only for
			// skills that SkillFacts marks as implemented and that have a unit.
			if (SkillFacts.implemented(s) && SkillFacts.unit(s) != SkillFacts.Unit.NONE) {
				row(g, x, y + 25, bw, Component.m_237115_("alvidor.guide.live.gives"),
						Component.m_237113_(GuideNumbers.fmt(s, SkillFacts.value(s, eff))), Tok.GOOD);
			}
			return 38;
		}

		if (name.equals("squads")) {
			nowPlate(g, x, y, bw, 38);
			// The fighter count is the sum of the member lists of all squads.
			int fighters = 0; for (SquadState.SquadEntry e : SquadState.squads) fighters += e.members.size();
			row(g, x, y + 15, bw, Component.m_237115_("alvidor.guide.live.squads"),
					Component.m_237113_(String.valueOf(SquadState.squads.size())), Tok.TEXT_LIGHT);
			row(g, x, y + 25, bw, Component.m_237115_("alvidor.guide.live.fighters"),
					Component.m_237113_(String.valueOf(fighters)), Tok.TEXT_LIGHT);
			return 38;
		}

		if (name.equals("load")) {
			// What you are carrying against what you can carry, and the slowdown it gives.
			float load = ClientBurden.load();
			float cap = ClientBurden.capacity();
			// Dividing by at least 1 avoids division by zero when capacity is 0. For example, 30
			// kg against a capacity of 20 gives r = 1.5, shown as overloaded at 150%.
			float r = load / Math.max(1f, cap);
			int slow = Math.round((1f - Burden.speedMult(r)) * 100f);
			// Over capacity is bad, and a slowdown of 3% or more is a warning. The same tests
			// choose the status text below, so its colour and its wording always agree.
			int c = r > 1f ? Tok.BAD : slow >= 3 ? Tok.WARN : Tok.GOOD;
			nowPlate(g, x, y, bw, 38);
			row(g, x, y + 15, bw, Component.m_237115_("alvidor.guide.live.load"),
					Component.m_237110_("alvidor.body.load_value", Fmt.kg(load), Fmt.kg(cap)), c);
			Component st = r > 1f ? Component.m_237110_("alvidor.body.debuff.overload",
					Math.round(r * 100f), slow)
					: slow >= 3
					? Component.m_237110_("alvidor.body.debuff.heavy", slow)
					: Component.m_237115_("alvidor.body.no_debuffs");
			Ui.textLit(g, Ui.fit(st, bw - 10), x + 5, y + 25, c);
			return 38;
		}

		if (name.equals("hunger")) {
			nowPlate(g, x, y, bw, 28);
			// Rounded to whole percent: 55 and above is good, 15 to 54 is a warning, and below 15
			// is bad.
			int fed = Math.round(PlayerHunger.clientValue());
			row(g, x, y + 15, bw, Component.m_237115_("alvidor.body.fed"),
					Component.m_237113_(fed + " %"),
					fed >= 55 ? Tok.GOOD : (fed >= 15 ? Tok.WARN : Tok.BAD));
			return 28;
		}

		return 0;
	}

	/** A live box with its one NOW label. */
	private void nowPlate(GuiGraphics g, int x, int y, int bw, int h) {
		plate(g, x, y, bw, h);
		Ui.textLit(g, Component.m_237115_("alvidor.guide.live.now"), x + 5, y + 4, Tok.TEXT);
	}

	/** One live number: dim name on the left, its value coloured on the right. */
	private static void row(GuiGraphics g, int x, int y, int bw, Component label, Component value, int color) {
		Ui.kv(g, x + 5, y, bw - 10, label, value, Tok.TEXT_LIGHT_MUTED, color, true);
	}

	/** The try-it box: the page's task, with a tick once its event has happened. */
	private void tryBox(GuiGraphics g, int x, int y, int bw) {
		// Any positive count counts as done, so the box only shows a tick or "0 / 1" and a full or
		// empty bar.
		int n = GuideProgress.count(page.tryEvent());
		plate(g, x, y, bw, 38);
		Ui.textLit(g, Component.m_237115_("alvidor.guide.try"), x + 5, y + 4, Tok.TEXT);
		Ui.textLit(g, Ui.fit(Component.m_237115_("alvidor.guide." + page.id() + ".try"), bw - 50),
				x + 5, y + 15, Tok.TEXT_LIGHT);
		// A tick once done, otherwise 0 / 1.
		Ui.textRight(g, Component.m_237113_(n > 0 ? "✓" : "0 / 1"),
				x + bw - 5, y + 15, n > 0 ? Tok.GOOD : Tok.TEXT_LIGHT_MUTED, true);
		// Progress bar, full once done.
		Ui.bar(g, x + 5, y + 28, bw - 10, 4, n > 0 ? 1f : 0f, Tok.GOOD);
	}

	private static final int PLATE = 0xFF3E2A1D;
	/**
	 * Fills the rectangle, then draws a 1 px border along each of its four edges.
	 */
	private static void plate(GuiGraphics g, int x, int y, int w, int h) {
		g.m_280509_(x, y, x + w, y + h, PLATE);
		g.m_280509_(x, y, x + w, y + 1, 0xFF0B0704);
		g.m_280509_(x, y + h - 1, x + w, y + h, 0xFF0B0704);
		g.m_280509_(x, y, x + 1, y + h, 0xFF0B0704);
		g.m_280509_(x + w - 1, y, x + w, y + h, 0xFF0B0704);
	}

	private void button(GuiGraphics g, int x, int y, int bw, Ui.Kind k, Component label,
						int mx, int my, Runnable act) {
		// Buttons narrower than 30 px are neither drawn nor clickable.
		if (bw < 30) return;
		boolean hov = Ui.in(mx, my, x, y, bw, 14);
		Ui.button(g, x, y, bw, 14, k, hov, false, false);
		Ui.buttonLabel(g, x, y, bw, 14, label, false, false);
		hits.add(new Hit(x, y, bw, 14, act));
	}

	/** Jump to the screen this page is about. */
	private void link(String id) {
		Minecraft mc = this.f_96541_;
		// Ids with no case keep this guide open.
		mc.m_91152_(switch (id) {
			case "skills" -> new SkillsScreen();
			case "map" -> new MapScreen();
			case "squads" -> new SquadsScreen();
			case "behavior" -> new BehaviorScreen();
			case "laws" -> new LawsScreen();
			case "diplomacy" -> new DiplomacyScreen();
			case "settings" -> new SettingsScreen(this);
			case "inventory" -> CharacterScreens.openInventory();
			default -> this;
		});
	}

	/**
	 * Matches the mapping's name against the page's key string. Returns null when no registered
	 * mapping has that name.
	 */
	private static KeyMapping mapping(String name) {
		for (var k : Minecraft.m_91087_().f_91066_.f_92059_)
			if (k.m_90860_().equals(name)) return k;
		return null;
	}

	// ---- Input ----------------------------------------------------------
	@Override
	public boolean m_6375_(double mx, double my, int b) {
		// The parent handles its widgets, such as the search box, before any page hit.
		if (super.m_6375_(mx, my, b)) return true;
		// Only the left button triggers a hit, and the first rectangle in drawing order wins. The
		// loop runs over a copy, so an action that changes hits cannot disturb it.
		if (b == 0) for (var hit : List.copyOf(hits))
			if (Ui.in(mx, my, hit.x(), hit.y(), hit.w(), hit.h())) { hit.act().run(); return true; }
		return false;
	}

	@Override
	public boolean m_6050_(double mx, double my, double d) {
		// The split is the left pane's right edge. Each wheel step moves 14 px, and a positive
		// delta scrolls toward the top.
		if (mx < left + 7 + LIST) listScroll = (int) Math.max(0, listScroll - d * 14);
		else bodyScroll = (int) Math.max(0, bodyScroll - d * 14);
		return true;
	}

	@Override
	public boolean m_7933_(int key, int sc, int mods) {
		// The guide key closes the window only while the search box is unfocused, so that key can
		// still be typed as a search letter.
		if (!search.m_93696_() && KenshiKeyBindings.OPEN_GUIDE.m_90832_(key, sc)) { m_7379_(); return true; }
		return super.m_7933_(key, sc, mods);
	}

	/**
	 * Returns to the screen the guide was opened from; when opened by openFromServer the parent is
	 * null.
	 */
	@Override
	public void m_7379_() { f_96541_.m_91152_(parent); }
}
