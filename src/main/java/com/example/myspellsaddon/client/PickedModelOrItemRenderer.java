package com.example.myspellsaddon.client;

import com.example.myspellsaddon.spellmaker.HasPickedModel;
import com.example.myspellsaddon.spellmaker.ModelCatalog;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renders a {@link ThrowableItemProjectile} (+ {@link HasPickedModel}) as
 * either its picked GeckoLib model, or — if the picked model id is not in
 * the {@link ModelCatalog} — by delegating to a
 * {@link ScaledThrownItemRenderer} that draws its item.
 */
public class PickedModelOrItemRenderer<T extends ThrowableItemProjectile & GeoEntity & HasPickedModel> extends GeoEntityRenderer<T> {

	/**
	 * One fallback instance built from the same context and reused for every entity without a
	 * catalogued model.
	 */
	private final ScaledThrownItemRenderer<T> itemFallback;

	public PickedModelOrItemRenderer(EntityRendererProvider.Context ctx) {
		// The GeckoLib model is resolved per entity through PickedModelGeoModel.
		super(ctx, new PickedModelGeoModel<>());
		this.itemFallback = new ScaledThrownItemRenderer<>(ctx);
		// Shadow radius, half that of the block bolt.
		this.f_114477_ = 0.15F;
	}

	@Override
	public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		// Both paths render at full brightness, ignoring the world light.
		int brightFull = 15728880;
		// An id that is not in the catalog would leave the GeckoLib renderer without a model, so
		// the item path takes over and the GeckoLib render is skipped entirely.
		if (ModelCatalog.get(entity.getModelId()).isEmpty()) {
			// The incoming packedLight is dropped and full brightness is passed instead.
			itemFallback.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, brightFull);
			return;
		}
		super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, brightFull);
	}
}
