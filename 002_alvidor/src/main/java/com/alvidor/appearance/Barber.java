package com.alvidor.appearance;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.Mark;
import com.alvidor.item.EconomyHelper;
import com.alvidor.limbo.PlayerRaceState;
import com.alvidor.network.BarberOpenPacket;
import com.alvidor.network.DialogLinePacket;
import com.alvidor.network.FeedbackPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.race.KenshiRace;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.PacketDistributor;

/**
 * The barber: sells a new hairstyle, beard or hair colour for KAT. Only human players are
 * served. Barbers flagged with {@link #TAG_FREE} charge nothing.
 *
 * <p>Costs: a fee per hair <i>category</i> you change (style / beard / colour) — a full
 * remodel is 130 KAT, a single colour change is 60.
 */
public final class Barber {

    /** Per-category prices (KAT) — style; {@link #BEARD_PRICE beard}; {@link #COLOR_PRICE colour}. */
    public static final int STYLE_PRICE = 40;
    public static final int BEARD_PRICE = 30;
    public static final int COLOR_PRICE = 60;

    /** Persistent-data flag: this barber cuts for free. */
    public static final String TAG_FREE = "alvidor_barber_free";

    /** Squared reach within which the player can use the barber. */
    private static final double REACH_SQ = 36.0;

    /**
     * Static helpers only; never instantiated.
     */
    private Barber() {}

    public static boolean isBarber(KenshiMobBase mob) {
        return mob.mark() == Mark.BARBER;
    }

    /**
     * A player with no race state counts as human and is served.
     */
    private static boolean human(ServerPlayer sp) {
        KenshiRace race = PlayerRaceState.current(sp);
        return race == null || race == KenshiRace.HUMAN;
    }

    /** The player's current hair — the assigned style, or their race variant's plain default. */
    static Hair current(ServerPlayer sp) {
        Hair hair = PlayerHair.get(sp);
        // Players without an assigned hair are priced against their variant's default, so the
        // first visit charges only for categories that differ from it.
        return hair != null ? hair : Hair.defaultFor(PlayerRaceState.currentVariant(sp));
    }

    /**
     * The KAT cost to go {@code from} a hair {@code to} another — one fee per category that
     * actually changes (style / beard / colour). A full remodel is
     * {@code STYLE + BEARD + COLOR} = 130; a single colour change is 60. A free barber
     * ({@code free}) charges nothing.
     */
    public static int cost(Hair from, Hair to, boolean free) {
        // A free barber charges nothing however many categories change.
        if (free) return 0;
        int total = 0;
        // Each category is charged at most once. Changing style and colour but keeping the beard
        // costs 40 + 60 = 100.
        if (to.style() != from.style())   total += STYLE_PRICE;
        if (to.beard() != from.beard())   total += BEARD_PRICE;
        if (to.color() != from.color())   total += COLOR_PRICE;
        return total;
    }

    // ---------------------------------------------------------------- server side

    @Nullable
    private static KenshiMobBase barber(ServerPlayer sp, int id) {
        Entity e = sp.m_9236_().m_6815_(id);
        // Dead entities, other mob types and a missing id all count as gone.
        if (!(e instanceof KenshiMobBase mob) || !mob.m_6084_() || !isBarber(mob)) return null;
        // Compared squared so no square root is needed; 36 is a reach of 6 blocks.
        if (mob.m_20280_(sp) > REACH_SQ) return null;
        return mob;
    }

    private static Component bad(String key) {
        return Component.m_237115_(key).m_130940_(ChatFormatting.RED);
    }

    /** Opens the barber screen — or sends the barber's refusal to a non-human player. */
    public static void open(ServerPlayer sp, int id) {
        KenshiMobBase barber = barber(sp, id);
        if (barber == null) {
            FeedbackPacket.reply(sp, bad("alvidor.barber.gone"), true);
            return;
        }
        if (!human(sp)) {
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                    new DialogLinePacket(id, Component.m_237115_("alvidor.dialog.barber.refuse")));
            return;
        }
        // Only barbers carrying the flag are free; others are charged.
        boolean free = barber.getPersistentData().m_128471_(TAG_FREE);
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new BarberOpenPacket(id, current(sp).pack(), free,
                        EconomyHelper.katBalance(sp)));
    }

    /** A purchase arrives: charge the KAT and apply the look ({@link #cost}: a fee per changed category). */
    public static void buy(ServerPlayer sp, int id, Hair want) {
        KenshiMobBase barber = barber(sp, id);
        if (barber == null) {
            FeedbackPacket.reply(sp, bad("alvidor.barber.gone"));
            return;
        }
        if (!human(sp)) {
            FeedbackPacket.reply(sp, bad("alvidor.dialog.barber.refuse"));
            return;
        }
        Hair cur = current(sp);
        // An unchanged look is refused outright rather than cut for nothing.
        if (want.equals(cur)) {
            FeedbackPacket.reply(sp, bad("alvidor.barber.same"));
            return;
        }
        // The price is worked out here from the server's view of the current hair, not taken from
        // the request.
        int cost = cost(cur, want, barber.getPersistentData().m_128471_(TAG_FREE));
        // Read before charging so a refusal can say how much is missing. With a cost of 130 and
        // 100 KAT held, it reports 30.
        long have = EconomyHelper.katBalance(sp);
        if (!EconomyHelper.tryRemoveKats(sp, cost)) {
            FeedbackPacket.reply(sp,
                    Component.m_237110_("alvidor.barber.no_kats", (long) cost - have)
                            .m_130940_(ChatFormatting.RED));
            return;
        }
        // The look changes only after the charge succeeds, so a failed payment leaves the hair as
        // it was.
        PlayerHair.set(sp, want);
        sp.m_9236_().m_6263_(null, barber.m_20185_(), barber.m_20186_(), barber.m_20189_(),
                SoundEvents.f_12344_, SoundSource.NEUTRAL, 1.0f, 1.1f);
        Component what = Component.m_237115_(want.style().langKey());
        // The beard is left out of the summary when there is none; style and colour are always
        // named, e.g. "Mohawk, Red".
        if (want.beard() != Beard.NONE) {
            what = what.m_6881_().m_130946_(", ").m_7220_(Component.m_237115_(want.beard().langKey()));
        }
        what = what.m_6881_().m_130946_(", ").m_7220_(Component.m_237115_(want.color().langKey()));
        FeedbackPacket.reply(sp, cost > 0
                ? Component.m_237110_("alvidor.barber.done_paid", what, cost)
                : Component.m_237110_("alvidor.barber.done", what));
    }
}
