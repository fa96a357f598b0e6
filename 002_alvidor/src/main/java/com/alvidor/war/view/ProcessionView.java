/*
 * Each tick builds, for every player in the level, a list of on-road groups within range and sends
 * them as one ProcessionPacket. For each group, version computes a roster fingerprint. Only when
 * that differs from what SENT holds for the player is the look built or taken from LOOKS;
 * otherwise the entry carries a null look. The route slice, speeds and labels are rebuilt on every
 * call, from the campaign's march or from a straight line. forget drops a player's SENT record.
 */
package com.alvidor.war.view;

import com.alvidor.alife.agent.March;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.network.KenshiPackets;
import com.alvidor.war.Campaign;
import com.alvidor.war.CampaignData;
import com.alvidor.war.Fighter;
import com.alvidor.war.Fold;
import com.alvidor.war.Stage;
import com.alvidor.war.Stages;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.network.PacketDistributor;

/** Рассылает игрокам отряды, идущие по дороге в пределах {@link #RANGE}: отрезок
 * маршрута вокруг текущего места, подписи и, при смене состава, облик бойцов.
 */
public final class ProcessionView {

    /** Дальность, дальше которой отряды игроку не шлются. */
    static final double RANGE = 192.0;

    /** Сколько бойцов отряда идёт в облик и в отпечаток состава. */
    public static final int MAX_BODIES = 36;

    /** Сколько блоков маршрута слать вперёд и назад от текущего места. */
    static final double AHEAD = 96, BEHIND = 72;

    /** Предел точек в отрезке маршрута. */
    static final int MAX_POINTS = 200;

    private ProcessionView() {}

    /** Кэш облика по отряду: версия состава и собранные байты. */
    private static final Map<UUID, Map.Entry<Integer, byte[]>> LOOKS = new HashMap<>();

    /** Какая версия состава каждого отряда уже послана каждому игроку. */
    private static final Map<UUID, Map<UUID, Integer>> SENT = new HashMap<>();

    public static void tick(ServerLevel level) {
        CampaignData data = CampaignData.get(level);
        // Cached looks of campaigns no longer in the data are dropped before the pass.
        LOOKS.keySet().removeIf(id -> data.byId(id) == null);
        for (ServerPlayer sp : level.m_6907_()) {
            List<ProcessionPacket.Entry> out = new ArrayList<>();
            // Per-player map from campaign id to the last version sent, created the first time the
            // player is seen.
            var sent = SENT.computeIfAbsent(sp.m_20148_(), k -> new HashMap<>());
            for (Campaign c : data.all()) {
                // Only groups whose stage is on the road and that have at least one living fighter
                // are shown.
                if (!c.stage().onRoad() || c.alive() == 0) continue;
                // Range is measured in the horizontal plane only; a group 150 blocks east and 130
                // north is about 198.5 away and is skipped.
                if (Math.hypot(c.x - sp.m_20185_(), c.z - sp.m_20189_()) > RANGE) continue;
                int v = version(c);
                byte[] look = null;
                // Boxing v lets a missing record (null) compare as unequal, so a group seen for
                // the first time gets its look.
                if (!Integer.valueOf(v).equals(sent.get(c.id))) {
                    look = look(level, c, v);
                    sent.put(c.id, v);
                }
                out.add(entry(level, c, v, look, sp));
            }
            // Only ids gone from the data are removed; a group that just left range stays
            // recorded, so its look is not resent on return unless its version changed.
            sent.keySet().removeIf(id -> data.byId(id) == null);
            /** Нечего слать и раньше ничего не слали — пропускаем. */
            if (out.isEmpty() && sent.isEmpty()) continue;
            // An empty list is still sent while sent is non-empty.
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new ProcessionPacket(out));
        }
    }

    /** Игрок вышел — забываем, что ему слали. */
    public static void forget(UUID player) {
        SENT.remove(player);
    }

    /** Отпечаток состава: число живых и id первых {@link #MAX_BODIES} бойцов. */
    static int version(Campaign c) {
        // The living count seeds the hash, so a death shifts the version even when the first ids
        // stay the same.
        int h = c.alive();
        int n = 0;
        for (Fighter f : c.roster()) {
            // Stops after MAX_BODIES fighters in roster order, the same fighters that look packs.
            if (n++ >= MAX_BODIES) break;
            h = 31 * h + f.id.hashCode();
        }
        // Clearing the sign bit keeps the version non-negative.
        return h & 0x7fffffff;
    }

    private static ProcessionPacket.Entry entry(ServerLevel level, Campaign c, int v,
                                                byte[] look, ServerPlayer viewer) {
        // A campaign with no computed march gets a two-point straight line.
        March m = c.march != null ? c.march : straight(level, c);
        double[] xs = m.xs(), zs = m.zs(), mult = m.mult();
        // Clamps the current segment to the last point index.
        int seg = Math.min(m.seg(), xs.length - 1);

        // Walks backward from the current segment, adding segment lengths to the distance already
        // covered on it. It stops once BEHIND blocks lie behind or the route start is reached, so
        // back ends as the group's offset from point from.
        int from = seg;
        double back = m.along();
        while (from > 0 && back < BEHIND) {
            from--;
            back += Math.hypot(xs[from + 1] - xs[from], zs[from + 1] - zs[from]);
        }
        // Walks forward until AHEAD blocks are covered, the route ends, or the slice would exceed
        // MAX_POINTS points.
        int to = Math.min(xs.length - 1, seg + 1);
        double ahead = 0;
        while (to < xs.length - 1 && ahead < AHEAD && to - from < MAX_POINTS - 1) {
            ahead += Math.hypot(xs[to + 1] - xs[to], zs[to + 1] - zs[to]);
            to++;
        }

        // For example, from 3 and to 10 give 8 points and 7 speeds.
        int n = to - from + 1;
        double[] px = new double[n], pz = new double[n];
        float[] sp = new float[Math.max(0, n - 1)];
        double pace = Stages.pace(c);
        for (int i = 0; i < n; i++) {
            px[i] = xs[from + i];
            pz[i] = zs[from + i];
            // Segment speed is 0.12 × pace × the march multiplier, or 1 past the end of mult; pace
            // 1.5 with multiplier 0.5 gives 0.09.
            if (i < n - 1)
                sp[i] = (float) (0.12 * pace * (from + i < mult.length ? mult[from + i] : 1));
        }

        /** Отрезок из одной точки: отряд стоит на месте. */
        if (n == 1) { px = new double[] {c.x, c.x}; pz = new double[] {c.z, c.z};
            // The group's position is doubled into a zero-length segment with speed 0 and offset
            // 0, keeping two points and one speed.
            sp = new float[] {0}; back = 0; }

        byte stance = stance(level, c, viewer);

        MutableComponent title = Component.m_237110_("alvidor.group.title",
            Component.m_237115_(c.kind == Campaign.Kind.CARAVAN ? "alvidor.group.kind.caravan"
                : "alvidor.group.kind.army"),
            WarTab.who(level, c), c.alive());
        String s = switch (stance) {
            case 1 -> "hostile";
            case 2 -> "own";
            default -> "neutral";
        };
        MutableComponent st = Component.m_237115_("alvidor.group.stance." + s);
        // Homeward groups say they are going home; the rest name their target.
        MutableComponent what = c.stage() == Stage.HOMEWARD
            ? Component.m_237115_("alvidor.group.home")
            : Component.m_237110_("alvidor.group.to", c.target.name());
        MutableComponent line = Component.m_237110_("alvidor.group.line", st, what);

        return new ProcessionPacket.Entry(c.id, v, stance, title, line, px, pz, sp, back, look);
    }

    /** 2 — свой отряд, 1 — враждебный игроку, 0 — нейтральный. */
    static byte stance(ServerLevel level, Campaign c, ServerPlayer viewer) {
        PlayerFactionData pf = PlayerFactionData.get(level);
        // The viewer and the owner are both reduced to their faction leader, so every member of
        // one player faction sees the same stance.
        UUID me = pf.leaderOf(viewer.m_20148_());
        // An owned group is own or neutral, never hostile, whatever its target.
        if (c.owner != null) return pf.leaderOf(c.owner).equals(me) ? (byte) 2 : 0;
        // An unowned group aimed at the viewer's faction is hostile; otherwise its faction's
        // hostility to the viewer decides.
        if (c.target.player() != null && pf.leaderOf(c.target.player()).equals(me)) return 1;
        FactionId fid = FactionId.fromString(c.faction);
        if (fid != FactionId.NONE && FactionManager.get(level).hostileToPlayer(viewer.m_20148_(), fid)) return 1;
        return 0;
    }

    /** Отряду без просчитанного маршрута — прямая к цели, домой или к другому отряду. */
    private static March straight(ServerLevel level, Campaign c) {
        // Aim defaults to the target point; homeward groups aim at their origin, and an existing
        // target campaign overrides with its current position.
        double tx = c.target.x(), tz = c.target.z();
        if (c.stage() == Stage.HOMEWARD) {
            tx = c.origin.x();
            tz = c.origin.z();
        } else if (c.target.campaign() != null) {
            Campaign t = CampaignData.get(level).byId(c.target.campaign());
            if (t != null) { tx = t.x; tz = t.z; }
        }
        // A target under one block away is moved one block along x so the line has nonzero length.
        if (Math.hypot(tx - c.x, tz - c.z) < 1) tx = c.x + 1;
        return March.straight(c.x, c.z, tx, tz);
    }

    /** Облик первых бойцов: тип, синхронизируемые данные с байтом 0xff в конце и
     * снаряжение; фантомы после записи удаляются. */
    private static byte[] look(ServerLevel level, Campaign c, int v) {
        Map.Entry<Integer, byte[]> cached = LOOKS.get(c.id);
        // Matching cached bytes are reused, so players who see the same roster share one build.
        if (cached != null && cached.getKey() == v) return cached.getValue();

        // Layout: count, then per body its type id text, its synced data values closed by 0xff,
        // and one item per equipment slot in enum order.
        FriendlyByteBuf b = new FriendlyByteBuf(Unpooled.buffer());
        List<Fighter> roster = c.roster();
        int n = Math.min(MAX_BODIES, roster.size());
        b.m_130130_(n);
        for (int i = 0; i < n; i++) {
            KenshiMobBase m = Fold.phantom(level, roster.get(i).body());
            // With no phantom only an empty type string is written, with no data or equipment
            // after it.
            if (m == null) { b.m_130070_(""); continue; }
            b.m_130070_(EntityType.m_20613_(m.m_6095_()).toString());

            List<SynchedEntityData.DataValue<?>> vals = m.m_20088_().m_252804_();
            if (vals != null) for (SynchedEntityData.DataValue<?> dv : vals) dv.m_252897_(b);
            b.writeByte(0xff);

            for (EquipmentSlot s : EquipmentSlot.values())
                b.m_130055_(m.m_6844_(s));

            m.m_146870_();
        }
        // Readable bytes are copied out and the buffer is released before caching under version v.
        byte[] out = new byte[b.readableBytes()];
        b.readBytes(out);
        b.release();
        LOOKS.put(c.id, Map.entry(v, out));
        return out;
    }
}
