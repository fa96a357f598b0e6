/*
 * Runs an ore survey on the server when the item is used. It starts a cooldown, scans the MineSite
 * deposit at the player's block, and sends chat lines in order: the region and its scan count,
 * then the richness band and share, the per-ore percentages, and whether the ground is rock. It
 * ends with a sound. On the client, use returns without effect, and the tooltip adds one fixed
 * line.
 */
package com.alvidor.production;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Terrain scanner: reports the {@link MineSite} deposit around the player — the scanned region,
 *  its richness, the share of each ore, and whether the ground underfoot is rock. */
public class TerrainScannerItem extends Item {
    /**
     * Measured in ticks: 3 seconds at the normal 20 ticks per second.
     */
    private static final int COOLDOWN = 60;

    public TerrainScannerItem(Item.Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!(level instanceof ServerLevel sl)) {
            // The scan itself only runs on the server.
            return InteractionResultHolder.m_19090_(stack);
        }

        // Set before the scan, so the cooldown applies even when the deposit is empty.
        player.m_36335_().m_41524_(this, COOLDOWN);
        BlockPos at = player.m_20183_();
        MineSite.Deposit deposit = MineSite.scan(sl, at);

        // Corners of the 3x3-chunk region the scan covers.
        int rx = Math.floorDiv(SectionPos.m_123171_(at.m_123341_()), 3) * 3 * 16;
        // Converts the block to its chunk, floors that to a multiple of 3 chunks, then converts
        // back to blocks. For x = -20: chunk -2, floorDiv(-2, 3) = -1, so rx = -48 and the region
        // spans -48 to -1.
        int rz = Math.floorDiv(SectionPos.m_123171_(at.m_123343_()), 3) * 3 * 16;
        int size = 3 * 16;
        // The last two arguments show deposit.scanned() against the 3*3 = 9 chunks of the region.
        player.m_213846_(Component.m_237110_("alvidor.scanner.head",
            rx, rz, rx + size - 1, rz + size - 1, deposit.scanned(), 3 * 3).m_130940_(ChatFormatting.GOLD));

        if (deposit.empty()) {
            player.m_213846_(Component.m_237115_("alvidor.scanner.empty")
                .m_130940_(ChatFormatting.RED));
        } else {
            String rich = String.format(Locale.ROOT, "%.1f", deposit.richness());
            // Bands: 1.3 or more is rich, 0.7 or less is poor, anything between is normal. The
            // band uses the unrounded value, so 1.25 prints as "1.3" yet counts as normal.
            String word = deposit.richness() >= 1.3f ? "rich" : deposit.richness() <= 0.7f ? "poor" : "normal";
            player.m_213846_(Component.m_237110_("alvidor.scanner.richness",
                rich, Component.m_237115_("alvidor.scanner." + word),
                MineSite.share(sl, at) - 1));

            MutableComponent ores = Component.m_237115_("alvidor.scanner.ores");
            boolean first = true;
            for (int i = 0; i < MineSite.ORES.length; i++) {
                float share = deposit.share()[i];
                // Skips ores with no share. The first listed ore is preceded by a space, each
                // later one by a comma.
                if (share <= 0f) continue;
                ores.m_130946_(first ? " " : ", ").m_7220_(MineSite.ORES[i].item().m_41466_())
                    .m_130946_(" " + (share < 0.01f ? "<1" : String.valueOf(Math.round(share * 100))) + "%");
                first = false;
            }
            player.m_213846_(ores.m_130940_(ChatFormatting.GRAY));
        }

        // Whether the ground at the player's position is rock.
        boolean rock = MineSite.onRock(sl, at);
        player.m_213846_(Component.m_237115_(rock
                ? "alvidor.scanner.rock_ok" : "alvidor.scanner.rock_no")
            .m_130940_(rock ? ChatFormatting.GREEN : ChatFormatting.YELLOW));

        // With a null player, the sound goes to everyone nearby, including the user.
        sl.m_5594_(null, at, SoundEvents.f_12170_.m_203334_(), SoundSource.PLAYERS, 0.6f, 1.6f);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.m_237115_("alvidor.scanner.tip").m_130940_(ChatFormatting.GRAY));
    }
}
