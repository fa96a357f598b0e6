package com.alvidor.client.captivity;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Client-side copy of the captivity state sent by the server. */
public final class CaptiveClient {

    private CaptiveClient() {}

    private static ListTag held = new ListTag();
    private static ListTag own = new ListTag();
    @Nullable
    private static CompoundTag open;
    @Nullable
    private static CompoundTag status;
    /**
     * The server sends a relative term; receive() turns it into an absolute deadline.
     */
    private static long termDeadline; // world gametime stamp; 0 = no active term

    public static ListTag held() {
        return held;
    }

    public static ListTag own() {
        return own;
    }

    @Nullable
    public static CompoundTag open() {
        return open;
    }

    @Nullable
    public static CompoundTag status() {
        return status;
    }

    /** Applies either a status update or a held/own snapshot, opening, refreshing or closing
     *  the captive screen as the snapshot asks. */
    public static void receive(CompoundTag tag) {
        // Status updates leave held, own and open untouched.
        if ("status".equals(tag.m_128461_("kind"))) {
            // A status tag without "state" clears the status and the term.
            status = tag.m_128441_("state") ? tag : null;
            long term = status == null ? 0 : status.m_128454_("term");
            // Example: term 1200 received at world time 5000 gives deadline 6200, and termLeft()
            // at 5600 returns 600.
            termDeadline = term > 0 ? worldTime() + term : 0;
            return;
        }
        // Only compound entries (NBT type 10) are read.
        held = tag.m_128437_("held", 10);
        own = tag.m_128437_("own", 10);
        Minecraft mc = Minecraft.m_91087_();
        if (tag.m_128441_("open")) {
            open = tag.m_128469_("open");
            // An open screen is refreshed. A new one opens only when "show" is set, so background
            // updates do not pop it up.
            if (mc.f_91080_ instanceof CaptiveScreen s) s.refresh();
            else if (tag.m_128471_("show")) mc.m_91152_(new CaptiveScreen(mc.f_91080_));
        } else if (tag.m_128471_("gone")) {
            // Drops open, and closes the screen while a captive screen is up.
            open = null;
            if (mc.f_91080_ instanceof CaptiveScreen s) s.m_7379_();
        }
    }

    /** Game ticks left on the current term, or 0 when there is none or it has run out. */
    public static long termLeft() {
        return termDeadline == 0 ? 0 : Math.max(0, termDeadline - worldTime());
    }

    private static long worldTime() {
        ClientLevel lvl = Minecraft.m_91087_().f_91073_;
        // Returns 0 when no level is loaded.
        return lvl == null ? 0 : lvl.m_46467_();
    }

    /** Clears all captivity state. */
    public static void reset() {
        termDeadline = 0;
        // Uses fresh lists, so lists handed out earlier by held() and own() are not changed.
        held = new ListTag();
        own = new ListTag();
        open = null;
        status = null;
    }
}
