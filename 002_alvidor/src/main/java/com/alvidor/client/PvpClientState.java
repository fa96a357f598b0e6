/*
 * Keeps the client's copy of the PvP status the server sends, as static fields that set replaces
 * all at once and reset clears. Remaining times arrive as durations and are stored as absolute
 * wall-clock deadlines, so minLeftMs and fightLeftMs keep counting down between packets without
 * new data. hudLabel turns the flags and those countdowns into a short HUD tag. The name-tag
 * handler marks players whose UUID is in the set given to setRoster.
 */
package com.alvidor.client;

import com.alvidor.client.ui.Notify;
import com.alvidor.network.PvpStatusPacket;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alvidor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PvpClientState {

    private PvpClientState() {}

    private static int mode;
    /**
     * known stays false until the first packet arrives, and choice() depends on it; introduced
     * limits the intro notice to once until reset.
     */
    private static boolean pvp, factionPvp, canCommand, known, introduced;

    /**
     * Absolute System.currentTimeMillis deadlines, where 0 means no timer is running.
     */
    private static long minAt;
    private static long fightAt;

    private static long minPvpMs;

    private static long cooldownMs;

    private static @Nullable Component campaign;
    private static List<String> cities = List.of();

    private static Set<UUID> roster = Set.of();

    public static void set(PvpStatusPacket p) {
        // Read before pvp is overwritten so that a notice is posted as THREAT only on a change
        // from peace to PvP, and as WARN otherwise.
        boolean wasPvp = pvp;
        long now = System.currentTimeMillis();
        mode = p.mode();
        pvp = p.pvp();
        factionPvp = p.factionPvp();
        canCommand = p.canCommand();
        // For example, minLeftMs 5000 received at now = 1,000,000 gives minAt = 1,005,000; zero or
        // a negative duration stores the 0 sentinel.
        minAt = p.minLeftMs() > 0 ? now + p.minLeftMs() : 0;
        fightAt = p.fightLeftMs() > 0 ? now + p.fightLeftMs() : 0;
        campaign = p.campaign();
        cities = List.copyOf(p.cities());
        minPvpMs = p.minPvpMs();
        cooldownMs = p.cooldownMs();
        known = true;

        // The state is always stored, but notices need a client level; introduced stays false
        // here, so the intro can still appear with a later packet.
        if (Minecraft.m_91087_().f_91073_ == null) return;
        if (p.notice() != null)
            Notify.post(pvp && !wasPvp ? Notify.Level.THREAT : Notify.Level.WARN,
                    Notify.Tag.SYSTEM, p.notice(), "pvp");
        // One-time explanation once the player can choose their own mode
        if (!introduced && choice()) {
            introduced = true;
            Notify.post(Notify.Level.INFO, Notify.Tag.SYSTEM,
                    Component.m_237115_(pvp
                            ? "alvidor.pvp.intro.pvp"
                            : "alvidor.pvp.intro.peace"),
                    "pvp");
        }
    }

    public static void setRoster(Set<UUID> s) { roster = Set.copyOf(s); }

    /**
     * Clears introduced as well, so the intro is shown again after the next packet that allows a
     * choice.
     */
    public static void reset() {
        mode = 0;
        introduced = known = canCommand = factionPvp = pvp = false;
        cooldownMs = minPvpMs = fightAt = minAt = 0;
        campaign = null;
        cities = List.of();
        roster = Set.of();
    }

    public static boolean choice() { return known && mode == 1; }

    public static boolean pvp()       { return pvp; }
    public static boolean factionPvp(){ return factionPvp; }

    /**
     * True only for PvP that is on but not coming from the faction.
     */
    public static boolean personal() { return pvp && !factionPvp; }
    public static boolean canCommand()         { return canCommand; }
    public static @Nullable Component campaign(){ return campaign; }
    public static List<String> cities(){ return cities; }

    public static long minPvpMs()  { return minPvpMs; }
    public static long cooldownMs(){ return cooldownMs; }

    /**
     * Clamped at 0 once the deadline passes, and the 0 sentinel reads as 0 rather than as a large
     * negative gap.
     */
    public static long minLeftMs()   { return minAt   == 0 ? 0 : Math.max(0, minAt   - System.currentTimeMillis()); }
    public static long fightLeftMs() { return fightAt == 0 ? 0 : Math.max(0, fightAt - System.currentTimeMillis()); }

    public static String hudLabel() {
        if (!pvp) return I18n.m_118938_("alvidor.pvp.tag_peace");
        // Faction PvP shows no countdown; otherwise the longer of the two timers decides how long
        // the tag lasts.
        long w = factionPvp ? 0 : Math.max(minLeftMs(), fightLeftMs());
        if (w <= 0) return I18n.m_118938_("alvidor.pvp.tag_pvp");
        // Round up to whole seconds, shown as m:ss
        long s = (w + 999) / 1000;
        // For example, w = 61,001 ms gives s = 62, passed as minutes 1 and zero-padded seconds
        // "02".
        return I18n.m_118938_("alvidor.pvp.tag_pvp_until", s / 60, String.format(Locale.ROOT, "%02d", s % 60));
    }

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        // Only players in the roster get the red prefix; the existing name content is appended
        // after it.
        if (event.getEntity() instanceof Player p && roster.contains(p.m_20148_()))
            event.setContent(Component.m_237113_("⚔ ")
                    .m_130940_(ChatFormatting.RED)
                    .m_7220_(event.getContent()));
    }
}
