// Stand-in for Minecraft's ItemRenderer (host stub): resolves the model a stack renders with.
package net.minecraft.client.renderer.entity;

import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class ItemRenderer {
    private final Map<ResourceLocation, BakedModel> models;

    public ItemRenderer(Map<ResourceLocation, BakedModel> models) {
        this.models = models;
    }

    /** getModel: the item's inventory model after its overrides. */
    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        BakedModel model = id == null ? null : models.get(new ModelResourceLocation(id, "inventory"));
        // An item without a model, or whose resolve gives null, gets null here; Minecraft falls
        // back to its missing model.
        if (model == null) return null;
        return model.m_7343_().m_173464_(model, stack, level instanceof ClientLevel cl ? cl : null, entity, seed);
    }
}
