package com.alvidor.talk;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.city.CitySites;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Speaking and localization: builds the per-sentence gender/plurality arg codes,
 * resolves template arguments, picks the freshest unsaid variant, and hands the
 * line to the speech bubble.
 */
final class TalkLine {

    private TalkLine() {}

    /** Says one resolved node; returns the delay in ticks before the next line. */
    static int say(TalkDirector d, TalkContext ctx, TalkLibrary.Rule rule, TalkLibrary.Node n, KenshiMobBase who) {
        // The addressee is whichever side isn't speaking. It is null when the speaker talks and
        // there is no target.
        LivingEntity to = who == ctx.target ? ctx.speaker : ctx.target;
        TalkMemory mem = who.talk();
        int v = pickVariant(d, n, who, mem);
        int key = TalkMemory.key(n.id(), v);
        // Slot 0 always holds the six-letter code string, so template args start at index 1.
        Object[] args = new Object[1 + n.args().length];
        args[0] = codes(ctx, who, to);
        for (int i = 0; i < n.args().length; i++) args[i + 1] = arg(n.args()[i], ctx, who, to, 0);
        Component text = Component.m_237110_("kenshitalk." + n.id() + "." + v, args);

        // Dwell scales with line length, clamped to 50..220 ticks.
        int ticks = Math.max(50, Math.min(220, 30 + Math.round(n.length() * 2.4f)));
        // At the default length 30 the dwell is 30 + 72 = 102 ticks. Lengths of 8 or less hit the
        // 50 floor, and 79 or more hit the 220 cap.
        who.sayFor(text, TalkDirector.moodOf(rule, n, ctx.event), ticks);
        // Recorded after speaking so the next pickVariant avoids this variant, both for this mob
        // and for its witnesses.
        mem.noteSaid(key, ctx.now);
        d.noteHeard(who, key);
        // Stay quiet until the bubble is read, with a longer gap after ambient lines.
        mem.quietUntil = Math.max(mem.quietUntil, ctx.now + ticks + (ctx.event.ambient() ? 200 : 40));
        // Six ticks past the dwell so the next line starts after this bubble is gone.
        return ticks + 6;
    }

    /** Freshest not-recently-said variant, preferring ones this witness didn't hear. */
    private static int pickVariant(TalkDirector d, TalkLibrary.Node n, KenshiMobBase who, TalkMemory mem) {
        int total = n.variants();
        // A node with 0 variants also lands here and uses variant 0.
        if (total <= 1) return 0; // single variants never consult (or grow) the memory
        int[] fresh = new int[total], unsaid = new int[total];
        int nf = 0, nu = 0;
        for (int v = 0; v < total; v++) {
            int k = TalkMemory.key(n.id(), v);
            if (mem.saidRecently(k)) continue;
            unsaid[nu++] = v;
            if (!d.heard(who, k)) fresh[nf++] = v;
        }
        RandomSource r = who.m_217043_();
        // Preference order: variants not said recently and unheard by this witness, then ones not
        // said recently, then any variant uniformly.
        if (nf > 0) return fresh[r.m_188503_(nf)];
        if (nu > 0) return unsaid[r.m_188503_(nu)];
        return r.m_188503_(total);
    }

    /**
     * The six arg codes for one sentence: speaker gender, target gender,
     * target-plural, me-plural, victim gender, watcher gender.
     */
    private static String codes(TalkContext ctx, LivingEntity who, @Nullable LivingEntity to) {
        // A missing addressee or watcher reads as 'M' and 'S'. For example, a lone female speaker
        // facing a male in a squad of 3, with no female victim or watcher, gives "FMPSMM".
        char g1 = TalkFacts.female(who) ? 'F' : 'M';
        char g2 = to != null && TalkFacts.female(to) ? 'F' : 'M';
        char p2 = to != null && ctx.squadSize(to) > 1 ? 'P' : 'S';
        char p1 = ctx.squadSize(who) > 1 ? 'P' : 'S';
        char vg = ctx.victimFemale ? 'F' : 'M';
        char wg = ctx.watcher != null && TalkFacts.female(ctx.watcher) ? 'F' : 'M';
        return "" + g1 + g2 + p2 + p1 + vg + wg;
    }

    /** One template argument: names, items, places, factions, or a word swap. */
    private static Object arg(String name, TalkContext ctx, KenshiMobBase who,
                              @Nullable LivingEntity to, int depth) {
        return switch (name) {
            // A missing referent renders as an empty string, so templates still format.
            case "YOURNAME", "TARGET" -> to == null ? "" : nameArg(to);
            case "SELF" -> nameArg(who);
            case "WATCHER" -> ctx.watcher == null ? "" : nameArg(ctx.watcher);
            case "WATCHER_WEAPON" -> ctx.watcher == null ? "" : itemName(ctx.watcher.m_21205_());
            case "WATCHER_ARMOR" -> ctx.watcher == null ? "" : itemName(ctx.watcher.m_6844_(EquipmentSlot.CHEST));
            case "VICTIM" -> ctx.victimName;
            case "WEAPON" -> to == null ? "" : itemName(to.m_21205_());
            case "ARMOR" -> to == null ? "" : itemName(to.m_6844_(EquipmentSlot.CHEST));
            case "BIOME" -> Component.m_237115_("biome.alvidor." + ctx.biome());
            case "TOWN" -> {
                CitySites.City city = Territories.cityAt(ctx.level, who.m_146903_(), who.m_146907_());
                yield city == null ? "" : town(city.name());
            }
            case "MYFACTION_NAME" -> faction(who.getFactionId());
            case "TARGET_FACTION" -> to == null ? "" : faction(TalkFacts.faction(to));
            case "NEWS_PLACE" -> ctx.rumor == null ? "" : town(ctx.rumor.place());
            case "NEWS_ACTOR" -> ctx.rumor == null ? "" : faction(ctx.rumor.actor());
            case "NEWS_VICTIM" -> ctx.rumor == null ? "" : faction(ctx.rumor.victim());
            case "NEWS_WHO" -> ctx.rumor == null ? "" : ctx.rumor.who();
            case "ANIMAL" -> to == null ? "" : to.m_6095_().m_20676_();
            default -> {
                // Any other name is a word swap: pick one of its nodes, then resolve
                // that node's own args, nesting at most a few levels deep.
                TalkLibrary.Node[] alts = TalkLibrary.get().swaps().get(name);
                // Top-level args run at depth 0, so swaps resolve through at most three nested
                // levels, and deeper ones render empty.
                if (alts == null || depth > 2) yield "";
                // Without a level no director exists, so swaps render empty.
                TalkLibrary.Node pick = ctx.level == null ? null
                        : TalkDirector.of(ctx.level).pickNode(alts, ctx);
                // A swap node with no variants renders empty rather than building a key from no
                // variant.
                if (pick == null || pick.variants() == 0) yield "";
                Object[] sub = new Object[1 + pick.args().length];
                // Swaps reuse the sentence's codes so their gendered wording agrees with the outer
                // line. Their variant is random and bypasses the said-memory.
                sub[0] = codes(ctx, who, to);
                for (int i = 0; i < pick.args().length; i++) {
                    sub[i + 1] = arg(pick.args()[i], ctx, who, to, depth + 1);
                }
                yield Component.m_237110_("kenshitalk." + pick.id() + "."
                        + who.m_217043_().m_188503_(pick.variants()), sub);
            }
        };
    }

    /** Player names get the {@code "@@"} prefix; mobs pass their name through. */
    private static String nameArg(LivingEntity e) {
        // The "@@" prefix is the only marker that separates player names from mob names in the
        // args.
        return e instanceof Player
                ? "@@" + TalkFacts.name(e) : TalkFacts.name(e);
    }

    private static Object itemName(ItemStack stack) {
        return stack.m_41619_() ? "" : stack.m_41786_();
    }

    static Component faction(FactionId id) {
        return Component.m_264568_("kenshitalk.faction." + id.name(), id.displayName());
    }

    /** Settlement names render from the mod's own table; unknowns pass through. */
    static Component town(String name) {
        // Runs of anything but a-z and 0-9 become one underscore. For example, "Red Sands 2" gives
        // "red_sands_2", and "The Hub!" gives "the_hub_".
        String slug = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
        return Component.m_264568_("kenshitalk.town." + slug, name);
    }
}
