package com.example.myspellsaddon.client;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Renders a {@link CraftedBlockBoltProjectile} as a tumbling copy of the
 * block it carries. The texture location points at the block atlas, but the
 * block itself is drawn by handing the entity's block visual to the block
 * renderer, since a single texture can't describe an arbitrary block's UV
 * layout.
 */
public class CraftedBlockBoltRenderer extends EntityRenderer<CraftedBlockBoltProjectile> {

	/**
	 * Cached from the renderer context so every frame reuses the same block renderer.
	 */
	private final BlockRenderDispatcher dispatcher;

	public CraftedBlockBoltRenderer(EntityRendererProvider.Context ctx) {
		super(ctx);
		this.dispatcher = ctx.m_234597_();
		// Shadow radius for the tumbling block.
		this.f_114477_ = 0.3F;
	}

	@Override
	public void m_7392_(CraftedBlockBoltProjectile entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
		BlockState state = entity.getBlockVisual();
		// Nothing is drawn for this state, but the base render below still runs either way.
		if (!state.m_60795_()) {
			// Pushed here so the translation, rotations and centering stay local to this block and
			// are popped before the base render.
			poseStack.m_85836_();
			// Lifts the rotation origin half a block above the entity position, so the block
			// tumbles around its own middle.
			poseStack.m_85837_(0.0D, 0.5D, 0.0D);

			// Spin 10 degrees per tick around Y, tumbling around X at 60%
			// of that rate.
			float spin = (entity.f_19797_ + partialTick) * 10.0F;
			// Order matters: Y is applied first, then X. At tick 10 (partialTick 0), spin is 100
			// degrees around Y and 60 degrees around X.
			poseStack.m_252781_(Axis.f_252436_.m_252977_(spin));
			poseStack.m_252781_(Axis.f_252529_.m_252977_(spin * 0.6F));

			// Block models are drawn from their (0,0,0)-(1,1,1) corner, so
			// shift to center the block on the rotation origin.
			poseStack.m_85837_(-0.5D, -0.5D, -0.5D);

			// Uses the same full-bright light value as the picked-model renderer and ignores
			// packedLight, so the block does not darken in shade.
			dispatcher.m_110912_(state, poseStack, buffer, 15728880, OverlayTexture.f_118083_);
			poseStack.m_85849_();
		}
		// Called after the pop so the base renderer sees the untransformed pose.
		super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
	}

	@Override
	public ResourceLocation m_5478_(CraftedBlockBoltProjectile entity) {
		// The block atlas, matching where block model sprites live.
		return TextureAtlas.f_118259_;
	}

}
