// Stand-in for Minecraft's Item (host stub).
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class Item {
    public static class Properties {
        int maxStackSize = 64;

        /** stacksTo */
        public Properties m_41487_(int max) {
            maxStackSize = max;
            return this;
        }
    }

    private final int maxStackSize;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    /** getMaxStackSize */
    public int m_41459_() { return maxStackSize; }

    /** use: items do nothing unless they say otherwise. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Edible items do not start being eaten here, whereas Minecraft's use begins eating for
        // them.
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    /** releaseUsing */
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {}

    /** getDescriptionId */
    public String m_5524_() {
        var id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_();
    }

    @Override
    public String toString() {
        var id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? super.toString() : id.toString();
    }
}
