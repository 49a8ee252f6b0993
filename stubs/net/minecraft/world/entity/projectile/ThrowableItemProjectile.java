// Stand-in for Minecraft's ThrowableItemProjectile (host stub): a thrown projectile shown as an item.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class ThrowableItemProjectile extends ThrowableProjectile implements ItemSupplier {
    private static final EntityDataAccessor<ItemStack> DATA_ITEM_STACK =
            SynchedEntityData.m_135353_(ThrowableItemProjectile.class, EntityDataSerializers.f_135033_);

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity shooter, Level level) {
        super(type, shooter, level);
    }

    /** getDefaultItem */
    protected abstract Item m_7881_();

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_ITEM_STACK, ItemStack.f_41583_);
    }

    /** setItem */
    public void m_37446_(ItemStack stack) {
        // The copy keeps its whole count here, whereas Minecraft's setItem stores a single item
        // and leaves a plain default item unset.
        f_19804_.m_135381_(DATA_ITEM_STACK, stack.m_41777_());
    }

    /** getItem: the set item, else the default one. */
    @Override
    public ItemStack m_7846_() {
        ItemStack s = f_19804_.m_135370_(DATA_ITEM_STACK);
        return s.m_41619_() ? new ItemStack(m_7881_()) : s;
    }
}
