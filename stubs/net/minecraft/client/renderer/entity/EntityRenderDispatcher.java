// Stand-in for Minecraft's EntityRenderDispatcher (host stub): the client's renderer for each
// entity type, made anew when resources load.
package net.minecraft.client.renderer.entity;

import java.util.Map;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private final BlockRenderDispatcher blockRenderDispatcher;
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();

    public EntityRenderDispatcher(BlockRenderDispatcher blockRenderDispatcher) {
        this.blockRenderDispatcher = blockRenderDispatcher;
    }

    /** getRenderer: the entity's type's renderer, or null when none is registered. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }

    /** onResourceManagerReload */
    public void m_6213_(ResourceManager resourceManager) {
        renderers = EntityRenderers.m_174049_(new EntityRendererProvider.Context(blockRenderDispatcher));
    }
}
