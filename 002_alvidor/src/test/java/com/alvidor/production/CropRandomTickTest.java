package com.alvidor.production;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Production: crops in the loaded chunks get the level's random ticks and grow under the open sky. */
class CropRandomTickTest {

    @Test
    void cropsGrowByRandomTicks() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        h.join("Alice");
        KenshiCropBlock hemp = (KenshiCropBlock) ForgeRegistries.BLOCKS.getValue(new ResourceLocation("alvidor", KCrop.HEMP.blockId()));
        for (int x = 0; x < 64; x++) for (int z = 0; z < 64; z++) level.m_46597_(new BlockPos(x, -60, z), hemp.m_49966_());
        for (int i = 0; i < 600; i++) h.tick(); // three random positions per section each tick; about one in a hundred grows a crop
        int grown = 0;
        for (int x = 0; x < 64; x++) for (int z = 0; z < 64; z++) if (hemp.m_52305_(level.m_8055_(new BlockPos(x, -60, z))) > 0) grown++;
        assertTrue(grown > 0, "no crop of 4096 grew");
    }
}
