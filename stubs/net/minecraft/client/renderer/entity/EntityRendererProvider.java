// Stand-in for Minecraft's EntityRendererProvider (host stub): makes an entity type's renderer
// from the client's renderer context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    /** create */
    EntityRenderer<T> m_174009_(Context context);

    class Context {
        private final BlockRenderDispatcher blockRenderDispatcher;

        public Context(BlockRenderDispatcher blockRenderDispatcher) {
            this.blockRenderDispatcher = blockRenderDispatcher;
        }

        /** getBlockRenderDispatcher */
        public BlockRenderDispatcher m_234597_() {
            return blockRenderDispatcher;
        }
    }
}
