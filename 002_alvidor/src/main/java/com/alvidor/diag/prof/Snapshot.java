/*
 * Builds one snapshot event on the calling thread. It records sequence, busy time, player count
 * and recent NPC deaths, then walks each level's entities and adds per-level counts under keys
 * prefixed with a name derived from the level. The event is emitted once, after all levels are
 * done.
 */
package com.alvidor.diag.prof;

import com.alvidor.diag.prof.kcp.Ev;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.war.Campaigns;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * World snapshot taken on very slow passes: per-level entity counts, Kenshi mobs that are alive,
 * fighting or down, and for the overworld the war campaign status.
 */
final class Snapshot {
    private Snapshot() {}

    static void take(Session s, long seq, long busyNs) {
        Ev e = s.ev("snapshot").i(s.key("seq"), seq).i(s.key("busy_ms"), busyNs / 1_000_000L)
            .i(s.key("players"), s.server.m_7416_())
            .i(s.key("npc_deaths_30s"), s.visor.deathsWithin(30L * 1_000_000_000L));
        for (ServerLevel level : s.server.m_129785_()) {
            int total = 0, mobs = 0, alive = 0, fighting = 0, down = 0;
            for (Entity en : level.m_8583_()) {
                total++;
                if (en instanceof KenshiMobBase m) {
                    mobs++;
                    // Dead mobs still count in mobs but are skipped for alive, down and fighting.
                    if (!m.m_6084_()) continue;
                    alive++;
                    // Down takes precedence over fighting, so each alive mob is counted in at most
                    // one of the two.
                    if (m.isDown()) down++;
                    else if (m.m_5448_() != null) fighting++;
                }
            }
            // Levels with no entities add no fields.
            if (total == 0) continue;
            String d = level.m_46472_().m_135782_().m_135815_();
            e.i(s.key(d + ":entities"), total).i(s.key(d + ":kenshi_mobs"), mobs)
                .i(s.key(d + ":alive"), alive).i(s.key(d + ":fighting"), fighting)
                .i(s.key(d + ":down"), down);
            // Campaign status is read only for the level identical to server.m_129783_(). Its
            // exceptions are swallowed so the snapshot is still emitted.
            if (level == s.server.m_129783_()) {
                try {
                    List<String> war = Campaigns.status(level);
                    if (!war.isEmpty()) e.text(s.key("war"), String.join(" | ", war));
                } catch (Throwable ignored) {}
            }
        }
        s.rec.emit(e);
    }
}
