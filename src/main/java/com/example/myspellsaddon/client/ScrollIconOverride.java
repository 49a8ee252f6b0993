package com.example.myspellsaddon.client;

import com.example.myspellsaddon.spellmaker.SpellIconUtil;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Replaces the baked inventory model of {@code irons_spellbooks:scroll}
 * at bake time with a wrapper whose item overrides render a scroll that
 * carries an icon item (see {@link SpellIconUtil}) as that item's model.
 * Scrolls without a usable icon item keep the original scroll model.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ScrollIconOverride {

	/**
	 * Must match the registry id of the scroll item; it is also used to stop an icon from pointing
	 * back at the scroll.
	 */
	private static final ResourceLocation SCROLL_ID = new ResourceLocation("irons_spellbooks", "scroll");
	private ScrollIconOverride() {}

	@SubscribeEvent
	public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
		// Only the inventory variant is wrapped; other variants of the scroll keep their baked
		// model.
		ModelResourceLocation key = new ModelResourceLocation(SCROLL_ID, "inventory");
		BakedModel original = event.getModels().get(key);
		// If the scroll's mod is absent or its model was not baked, nothing is replaced.
		if (original == null) return;
		// Replacing the entry in place means every lookup after baking gets the wrapper.
		event.getModels().put(key, new IconAwareModel(original));
	}

	/**
	 * Wraps the original baked model, delegating everything except
	 * the item overrides ({@code m_7343_}) — so the quads/particle/etc.
	 * stay the exact same scroll model; only the icon lookup changes.
	 */
	private static final class IconAwareModel implements BakedModel {
		private final BakedModel original;
		private final ItemOverrides overrides;

		IconAwareModel(BakedModel original) {
			this.original = original;
			// Built once at bake time around the original overrides, which remain the fallback for
			// scrolls without an icon.
			this.overrides = new IconOverrides(original.m_7343_());
		}

		@Override
		public List<BakedQuad> m_213637_(BlockState state, Direction direction, RandomSource random) {
			return original.m_213637_(state, direction, random);
		}

		@Override
		public boolean m_7541_() {
			return original.m_7541_();
		}

		@Override
		public boolean m_7539_() {
			return original.m_7539_();
		}

		@Override
		public boolean m_7547_() {
			return original.m_7547_();
		}

		@Override
		public boolean m_7521_() {
			return original.m_7521_();
		}

		@Override
		public TextureAtlasSprite m_6160_() {
			return original.m_6160_();
		}

		@Override
		public ItemTransforms m_7442_() {
			return original.m_7442_();
		}

		@Override
		public ItemOverrides m_7343_() {
			// The only method that does not delegate to the original model.
			return overrides;
		}
	}

	/**
	 * Resolves the scroll's icon item (via {@link SpellIconUtil}),
	 * looks up <em>that item's own</em> model and returns it, so an
	 * icon-item scroll renders as that item would. Any scroll without
	 * an icon (blank id, unparsable or unregistered id, or no resolved
	 * model) falls back to the original scroll overrides.
	 */
	private static final class IconOverrides extends ItemOverrides {
		private final ItemOverrides fallback;

		IconOverrides(ItemOverrides fallback) {
			this.fallback = fallback;
		}

		@Override
		public BakedModel m_173464_(BakedModel model, ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
			// Runs on every render of every scroll stack, so any failure falls through to the
			// plain scroll instead of breaking item rendering.
			try {
				String iconId = SpellIconUtil.getIconItem(stack);
				// A blank id means the scroll has no icon.
				if (!iconId.isBlank()) {
					// An id that cannot be parsed gives null and is rejected below.
					ResourceLocation iconLoc = ResourceLocation.m_135820_(iconId);
					// Without this guard, an icon pointing at the scroll item
					// itself would resolve to this very override again,
					// re-entering this method forever.
					if (iconLoc != null && !iconLoc.equals(SCROLL_ID)) {
						Item iconItem = ForgeRegistries.ITEMS.getValue(iconLoc);
						// An unknown id can resolve to the default air item, which has no usable
						// model, so both cases fall back.
						if (iconItem != null && iconItem != Items.f_41852_) {
							ItemStack iconStack = new ItemStack(iconItem);
							// Resolves through the item renderer, so the icon item's own overrides
							// also apply with the same level, entity and seed.
							BakedModel resolved = Minecraft.m_91087_().m_91291_()
									.m_174264_(iconStack, level, entity, seed);
							if (resolved != null) return resolved;
						}
					}
				}
			} catch (Exception ignored) {
			}
			// Reached for every scroll without an icon and after any exception.
			return fallback.m_173464_(model, stack, level, entity, seed);
		}
	}
}
