/*
 * Builds the mod's custom render types: armor types made on demand and cached per texture, two
 * bleed overlays sharing one texture, and a blood pool type. The class extends RenderStateShard
 * only to reach its protected shard constants, and its constructor passes no-op actions, so all
 * use goes through static members.
 */
package com.alvidor.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Собственные рендертайпы: броня cutout с отсечением граней (кэш по текстуре)
 * и слои крови.
 */
public final class KenshiRenderTypes extends RenderStateShard {

	private KenshiRenderTypes() { super("alvidor", () -> {}, () -> {}); }

	/**
	 * Memoized on the texture location, so repeated calls with an equal ResourceLocation reuse one
	 * RenderType rather than building a new one per call.
	 */
	private static final Function<ResourceLocation, RenderType> ARMOR_CUTOUT_CULL_CACHE = Util.m_143827_(
			(Function<ResourceLocation, RenderType>) texture -> RenderType.m_173215_(
					"alvidor:armor_cutout_cull",
					DefaultVertexFormat.f_85812_,
					VertexFormat.Mode.QUADS,
					256,
					true,
					false,
					RenderType.CompositeState.m_110628_()
							.m_173292_(KenshiRenderTypes.f_173114_)
							.m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
							.m_110685_(f_110134_)
							.m_110661_(f_110110_)
							.m_110671_(f_110152_)
							.m_110677_(f_110154_)
							.m_110669_(f_110119_)
							.m_110691_(true)));

	public static RenderType armorCutoutCull(ResourceLocation texture) {
		return ARMOR_CUTOUT_CULL_CACHE.apply(texture);
	}

	/** Кровотечение поверх модели с текстурой bleed_pixel; слой задаёт вызывающий. */
	private static RenderType bleed(String name, RenderStateShard.LayeringStateShard layering) {
		// Only the layering shard differs between callers.
		return RenderType.m_173215_(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 4096, true, false,
				RenderType.CompositeState.m_110628_()
						.m_173292_(f_173114_)
						.m_173290_(new RenderStateShard.TextureStateShard(BLEED_PIXEL, false, false))
						.m_110685_(f_110134_)
						.m_110661_(f_110110_)
						.m_110671_(f_110152_)
						.m_110677_(f_110154_)
						.m_110669_(layering)
						.m_110691_(false));
	}

	/**
	 * bleed() and BLEED_PAINT read this field during static initialization, so it must stay
	 * declared above them or they would see null.
	 */
	private static final ResourceLocation BLEED_PIXEL =
			new ResourceLocation("alvidor", "textures/effect/bleed_pixel.png");

	/**
	 * Built directly rather than through bleed(), with its own vertex format and shader shard and
	 * the fifth argument false.
	 */
	public static final RenderType BLEED_PAINT = RenderType.m_173215_("alvidor:bleed_paint",
			DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS, 4096, false, false,
			RenderType.CompositeState.m_110628_()
					.m_173292_(f_173107_)
					.m_173290_(new TextureStateShard(BLEED_PIXEL, false, false))
					.m_110685_(f_110134_)
					.m_110661_(f_110110_)
					.m_110671_(f_110152_)
					.m_110669_(f_110118_)
					.m_110691_(false));
	public static final RenderType BLEED_STREAM = bleed("alvidor:bleed_stream", f_110117_);

	/** Лужа крови на полу. */
	public static final RenderType BLOOD_POOL = RenderType.m_173215_("alvidor:blood_pool",
			DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256, false, true,
			RenderType.CompositeState.m_110628_()
					.m_173292_(f_173104_)
					.m_110685_(f_110139_)
					.m_110663_(f_110113_)
					.m_110669_(f_110118_)
					.m_110687_(f_110115_)
					.m_110691_(false));
}
