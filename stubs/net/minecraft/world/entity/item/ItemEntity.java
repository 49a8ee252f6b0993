// Stand-in for Minecraft's ItemEntity (host stub): a dropped stack that falls to the ground.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraft.resources.ResourceLocation;

public class ItemEntity extends Entity {
    private ItemStack stack = ItemStack.f_41583_;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    @SuppressWarnings("unchecked")
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this((EntityType<? extends ItemEntity>) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("minecraft", "item")), level);
        m_6034_(x, y, z);
        this.stack = stack;
    }

    /**
     * Never despawns or merges here; vanilla removes items after five minutes and merges nearby
     * stacks.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0, -0.04, 0));
        moveWithCollision(m_20184_());
    }
}
