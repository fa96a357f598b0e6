package com.alvidor.event;

import com.alvidor.limbo.PlayerRaceState;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.OreSensePacket;
import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-side handling of player-race passive abilities.
 *
 * Currently dispatches:
 *   • HIVE — harmful effects carried by eaten food are removed, and a vision
 *            effect is refreshed every {@value #VISION_REFRESH_TICKS} ticks.
 *   • ROBOT — fire is put out, the air supply is kept full, and every
 *             {@value #ORE_SCAN_INTERVAL_TICKS} ticks a small neighborhood around
 *             the robot is scanned for ore blocks (via the common-ore block-tags)
 *             and up to {@value #ORE_MAX_POINTS} colour-tinted points are pushed
 *             to the client.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerRaceAbilityEvents {

    /**
     * The duration (300) is longer than the refresh interval (40), so the vision effect never runs
     * out between refreshes.
     */
    private static final int VISION_REFRESH_TICKS = 40;
    private static final int VISION_DURATION_TICKS = 300;

    private PlayerRaceAbilityEvents() {}

    // ════════════════════════════════════════════════════════════════
    //  HIVE — when a Hive player finishes using a food item, strip the
    //  harmful effects that the food's properties carry.
    // ════════════════════════════════════════════════════════════════
    @SubscribeEvent
    public static void onFinishEating(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        KenshiRace race = PlayerRaceState.current(sp);
        if (race == null || !race.profile().isHive()) return;
        ItemStack food = event.getItem();
        FoodProperties fp = food.m_41720_().m_41473_();
        if (fp == null) return;
        // The chance in each pair's second value is ignored. Every harmful effect the food lists
        // is removed, whether or not it was applied.
        for (Pair<MobEffectInstance, Float> pair : fp.m_38749_()) {
            MobEffectInstance eff = pair.getFirst();
            if (eff.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
                sp.m_21195_(eff.m_19544_());
            }
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  ROBOT — nearby-ore detection.
    //
    //  Once every {@link #ORE_SCAN_INTERVAL_TICKS} we scan a ±{@link #ORE_SCAN_XZ}
    //  × ±{@link #ORE_SCAN_Y} box around the player, group ore blocks into
    //  {@link #KINDS} (diamond / iron / …) plus a catch-all "other ore",
    //  and send the client the closest block of the nearest kinds found
    //  (up to {@value #ORE_MAX_POINTS} points), each with its kind's colour.
    //  Kinds absent within range send no point.
    // ════════════════════════════════════════════════════════════════

    private static final int ORE_SCAN_INTERVAL_TICKS = 60; // 3 s

    // Minecraft ore-tag → point colour (0xAARRGGBB, full alpha).
    private record OreKind(TagKey<Block> tag, int color) {}
    /**
     * Order matters. classifyOre returns the first tag that matches, so a block in two tags gets
     * the earlier kind's index and colour. Indices 0..9 are array slots in sendOreSense, and slot
     * 10 is the catch-all.
     */
    private static final List<OreKind> KINDS = List.of(
        new OreKind(Tags.Blocks.ORES_DIAMOND,          0xFF7FC9C9), // diamond
        new OreKind(Tags.Blocks.ORES_EMERALD,          0xFF74B98A), // emerald
        new OreKind(Tags.Blocks.ORES_GOLD,             0xFFC9B36E), // gold
        new OreKind(Tags.Blocks.ORES_IRON,             0xFFC4AFA3), // iron
        new OreKind(Tags.Blocks.ORES_COPPER,           0xFFBD8A66), // copper
        new OreKind(Tags.Blocks.ORES_LAPIS,            0xFF7C93C4), // lapis
        new OreKind(Tags.Blocks.ORES_REDSTONE,         0xFFC17A7A), // redstone
        new OreKind(Tags.Blocks.ORES_QUARTZ,           0xFFCFC7B8), // quartz
        new OreKind(Tags.Blocks.ORES_NETHERITE_SCRAP,  0xFF8C7264), // netherite scrap
        new OreKind(Tags.Blocks.ORES_COAL,             0xFF8C8C8C)  // coal
    );
    /** Kind index for any ore that is in {@code forge:ores} but NOT in one of the
     *  named tags above — shown as a generic "other ore". */
    private static final int OTHER_ORE_KIND = KINDS.size();
    /** Total slot count: the named kinds + one catch-all "other". */
    private static final int TOTAL_ORE_KINDS = KINDS.size() + 1; // 11

    /**
     * Classify a block state as an ore. Returns the index of the first named
     * {@code ORES_*} tag the block is in; otherwise {@link #OTHER_ORE_KIND} for a
     * block in the {@code forge:ores} umbrella tag; otherwise {@code -1}.
     */
    private static int classifyOre(BlockState st) {
        for (int i = 0; i < KINDS.size(); i++) {
            if (st.m_204336_(KINDS.get(i).tag())) return i;
        }
        if (st.m_204336_(Tags.Blocks.ORES)) return OTHER_ORE_KIND;
        return -1;
    }
    /** Colour for the kind index returned by {@link #classifyOre}. */
    private static int kindColor(int kind) {
        // kind must be 0..OTHER_ORE_KIND. Passing -1 (not ore) would make List.get throw.
        return kind == OTHER_ORE_KIND ? 0xFFB0B0B0 : KINDS.get(kind).color(); // light grey "other"
    }

    /** Horizontal scan radius (blocks, each side). */
    private static final int ORE_SCAN_XZ = 16;
    /** Vertical scan span (blocks, each side). */
    private static final int ORE_SCAN_Y = 10;
    /** Maximum number of points sent per scan. */
    private static final int ORE_MAX_POINTS = 2;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Player ticks fire in both START and END phases. Filtering to END makes each ability run
        // once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        if (sp.m_5833_()) return;

        KenshiRace race = PlayerRaceState.current(sp);
        if (race == null) return;
        RaceProfile profile = race.profile();

        // HIVE — keep the vision effect refreshed.
        if (profile.isHive() && sp.f_19797_ % VISION_REFRESH_TICKS == 0) {
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19611_, VISION_DURATION_TICKS, 0, true, false, false));
        }

        // ROBOT — put out fire.
        if (profile.isRobot() && sp.m_20094_() > 0) {
            sp.m_20095_();
        }

        // ROBOT — ore scan and a permanently full air supply.
        if (profile.isRobot()) {
            // Each scan reads 33 × 33 × 21 = 22,869 block states. That cost is why it runs only
            // when the counter is a multiple of 60.
            if (sp.f_19797_ % ORE_SCAN_INTERVAL_TICKS == 0) sendOreSense(sp);

            if (sp.m_20146_() < sp.m_6062_()) sp.m_20301_(sp.m_6062_());
        }
    }

    /** Scan a ±{@link #ORE_SCAN_XZ} × ±{@link #ORE_SCAN_Y} box around the player. Track the
     *  closest block (squared 3D distance) for every ore kind that's actually found, then send
     *  the nearest kinds (capped at {@value #ORE_MAX_POINTS}) as separate points in the packet,
     *  each with its kind's colour. Kinds absent within range send no point. */
    private static void sendOreSense(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        BlockPos c = sp.m_20183_();
        int cx = c.m_123341_(), cy = c.m_123342_(), cz = c.m_123343_();
        // These arrays are indexed by kind and sized TOTAL_ORE_KINDS (11), so the catch-all slot
        // fits.
        long[]     bestDist  = new long[TOTAL_ORE_KINDS];
        BlockPos[] bestPos   = new BlockPos[TOTAL_ORE_KINDS];
        BlockState[] bestSt  = new BlockState[TOTAL_ORE_KINDS];
        // MAX_VALUE makes the first block found of a kind always win. A null bestSt slot marks a
        // kind as not found.
        Arrays.fill(bestDist, Long.MAX_VALUE);
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();

        for (int dx = -ORE_SCAN_XZ; dx <= ORE_SCAN_XZ; dx++) {
            for (int dz = -ORE_SCAN_XZ; dz <= ORE_SCAN_XZ; dz++) {
                for (int dy = -ORE_SCAN_Y; dy <= ORE_SCAN_Y; dy++) {
                    mp.m_122178_(cx + dx, cy + dy, cz + dz);
                    BlockState st = level.m_8055_(mp);
                    int kind = classifyOre(st);
                    if (kind < 0) continue;                  // not ore
                    // The largest value is 16² + 10² + 16² = 612. Strict < keeps the first block
                    // met in loop order (dx, then dz, then dy) when distances tie.
                    long d2 = (long) dx * dx + (long) dy * dy + (long) dz * dz; // squared 3D distance
                    if (d2 < bestDist[kind]) {
                        bestDist[kind] = d2;
                        bestPos[kind]  = mp.m_7949_();
                        bestSt[kind]   = st;
                    }
                }
            }
        }

        // found kinds, sorted by distance (the nearest first)
        List<Integer> present = new ArrayList<>();
        // If nothing is found, present is empty and the packet is still sent, with an empty point
        // list.
        for (int i = 0; i < TOTAL_ORE_KINDS; i++) if (bestSt[i] != null) present.add(i);
        // List.sort is stable, so kinds at equal distance keep index order: earlier KINDS entries
        // come first and the catch-all comes last.
        present.sort((a, b) -> Long.compare(bestDist[a], bestDist[b]));
        List<OreSensePacket.P> pts = new ArrayList<>(Math.min(ORE_MAX_POINTS, present.size()));
        for (int i = 0; i < present.size() && i < ORE_MAX_POINTS; i++) {
            int k = present.get(i);
            pts.add(new OreSensePacket.P(bestPos[k], bestSt[k].m_60734_().m_7705_(), kindColor(k)));
        }
        // The packet goes only to the scanning player.
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new OreSensePacket(pts));
    }
}
