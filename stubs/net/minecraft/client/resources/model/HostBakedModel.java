// Host stub: the plain baked model the host gives every item, standing in for the models the game
// would load. It renders nothing and has no overrides.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public record HostBakedModel(ResourceLocation id) implements BakedModel {
    @Override public List<BakedQuad> m_213637_(BlockState state, Direction direction, RandomSource random) { return List.of(); }
    @Override public boolean m_7541_() { return true; }
    @Override public boolean m_7539_() { return false; }
    @Override public boolean m_7547_() { return false; }
    @Override public boolean m_7521_() { return false; }
    @Override public TextureAtlasSprite m_6160_() { return new TextureAtlasSprite(); }
    @Override public ItemTransforms m_7442_() { return ItemTransforms.f_111786_; }
    @Override public ItemOverrides m_7343_() { return ItemOverrides.f_111734_; }
}
