package com.example.myspellsaddon.client;

import com.example.myspellsaddon.entity.CraftedVisualProjectile;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;

/**
 * Draws a thrown projectile's item as the vanilla thrown-item renderer does, scaled by the
 * projectile's visual scale when it has one ({@link CraftedVisualProjectile}), else at 1.
 */
public class ScaledThrownItemRenderer<T extends ThrowableItemProjectile> extends ThrownItemRenderer<T> {

    public ScaledThrownItemRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /** The scale the entity's item is drawn at. */
    static float scaleOf(ThrowableItemProjectile entity) {
        // Projectiles that are not crafted visuals draw at 1, the vanilla size.
        return entity instanceof CraftedVisualProjectile visual ? visual.getVisualScale() : 1.0F;
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        float scale = scaleOf(entity);
        poseStack.m_85836_();
        // The same factor on all three axes keeps the item's proportions: a scale of 2 draws it
        // twice as large.
        poseStack.m_85841_(scale, scale, scale);
        // The vanilla draw runs under the scaled pose, and the pose is restored after it.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        poseStack.m_85849_();
    }
}
