package com.alvidor.horizon;

import com.alvidor.network.KenshiPackets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Серверный поток дальних чанков. Раз в 2 тика: берёт ближайшие НЕотправленные
 * чанки из кольца {@link #RING} вокруг игрока, ГЕЙТИТ их (см. {@link FarColumns}),
 * и шлёт клиенту.
 *
 * Два принципа:
 * <ul>
 *   <li><b>Дёшево.</b> Чанки читаем ТОЛЬКО если уже в памяти
 *       ({@link ServerChunkCache#m_7131_}, не грузим диск и не генерим). Не загружено -
 *       держим тикет {@link #FAR}: мир сам подгрузит/сгенерит его, не наш поток.</li>
 *   <li><b>Тихо.</b> Клиент никогда ничего не просит.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FarChunkService {
    /** Ширина кольца (в чанках) за дальностью прорисовки. */
    public static final int RING = 16;
    /** Верхний лимит активных тикетов сразу на всех игроков. */
    private static final int MAX_TICKETS = 48;
    /** Сколько времени тика можно тратить на всех игроков вместе. */
    private static final long BUDGET_NS = 2_500_000; // ~2.5мс из 50

    private FarChunkService() {
    }

    private static final TicketType<ChunkPos> FAR =
            TicketType.m_9465_("alvidor_far", Comparator.comparingLong(ChunkPos::m_45588_), 20 * 60);

    /** Что каждый игрок уже получил: чтоб не слать одно и то же каждые 2 тика. */
    private static final Map<UUID, Set<Long>> SENT = new HashMap<>();
    /** Тикеты, которые мы сейчас держим. */
    private static final Set<Long> TICKETS = new HashSet<>();

    /**
     * Смещения чанков кольца вокруг игрока: {dx, dz, distSq} с vd < dist <= vd + RING,
     * отсортированные ближние первыми.
     */
    private static int[][] offsets;
    private static int offsetsFor = -1;

    private static int tick;

    public static void tick(MinecraftServer server) {
        // Called every 2 ticks, so the counter steps by 2. Every 20*60 ticks, the same lifetime
        // given to FAR, the tracking set is dropped; the tickets themselves time out on their own.
        if ((tick += 2) % (20 * 60) == 0) {
            TICKETS.clear(); // забываем свои, тикеты и так истекают
        }
        ServerLevel level = server.m_129783_();
        // With no players in this level nothing is read or ticketed.
        if (level.m_6907_().isEmpty()) {
            return; // пустой сервер не тикает и не греет
        }
        int vd = server.m_6846_().m_11312_();
        // Offsets are rebuilt only when the view distance changes.
        if (offsetsFor != vd) {
            build(vd);
        }
        long t0 = System.nanoTime();
        ServerChunkCache src = level.m_7726_();

        for (ServerPlayer p : level.m_6907_()) {
            Set<Long> sent = SENT.computeIfAbsent(p.m_20148_(), k -> new HashSet<>());
            // After clearing, this player's chunks are sent again from the nearest ring outward.
            if (sent.size() > 30_000) {
                sent.clear(); // не дать множеству жрать память
            }
            ChunkPos c = p.m_146902_();
            for (int[] o : offsets) {
                // The budget is shared: once spent, the remaining offsets and players wait for the
                // next call.
                if (System.nanoTime() - t0 > BUDGET_NS) return; // остаток - в следующий тик
                long key = ChunkPos.m_45589_(c.f_45578_ + o[0], c.f_45579_ + o[1]);
                if (sent.contains(key)) continue;
                int cx = c.f_45578_ + o[0];
                int cz = c.f_45579_ + o[1];
                LevelChunk ch = src.m_7131_(cx, cz);
                if (ch != null) {
                    FarColumns.Chunk d = FarColumns.extract(ch);
                    KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                            new FarChunkPacket(cx, cz, d));
                    sent.add(key);
                    // The chunk has arrived, so our ticket for it is released and the slot freed
                    // for another.
                    if (TICKETS.remove(key)) {
                        src.m_8438_(FAR, new ChunkPos(cx, cz), 0, new ChunkPos(cx, cz));
                    }
                } else if (!TICKETS.contains(key) && TICKETS.size() < MAX_TICKETS) {
                    ChunkPos cp = new ChunkPos(cx, cz);
                    src.m_8387_(FAR, cp, 0, cp);
                    TICKETS.add(key);
                }
            }
        }
    }

    /**
     * Ring outside the view distance: vd 10 gives r 26, a 53x53 scan, kept where 100 < dist² <=
     * 676. Sorting by dist² sends near chunks first.
     */
    private static void build(int vd) {
        List<int[]> l = new ArrayList<>();
        int r = vd + RING;
        int side = 2 * r + 1;
        int inner = vd * vd;
        int outer = r * r;
        for (int i = 0; i < side * side; i++) {
            int ox = i % side - r;
            int oz = i / side - r;
            int dist2 = ox * ox + oz * oz;
            if (dist2 > inner && dist2 <= outer) {
                l.add(new int[]{ox, oz, dist2});
            }
        }
        l.sort(Comparator.comparingInt(a -> a[2]));
        offsets = l.toArray(new int[0][]);
        offsetsFor = vd;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        SENT.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getTo() == Level.f_46428_) {
            // Only the overworld is served, so the sent set restarts when the player comes back.
            SENT.remove(e.getEntity().m_20148_()); // вернулся в overworld: шлём заново
        }
    }

    public static void stop() {
        SENT.clear();
        TICKETS.clear();
        // -1 never matches a view distance, so the next tick rebuilds offsets.
        offsetsFor = -1;
    }
}
