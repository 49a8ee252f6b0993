// Stand-in for Minecraft's Player (host stub): inventory-backed hands, food and a profile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory;
    private final FoodData foodData = new FoodData();

    protected Player(Level level, GameProfile profile, Inventory inventory) {
        super(EntityType.f_20532_, level);
        this.profile = profile;
        this.inventory = inventory;
        m_20084_(profile.getId());
    }

    /** getGameProfile */
    public GameProfile m_36316_() { return profile; }
    /** getInventory */
    public Inventory m_150109_() { return inventory; }
    /** getFoodData */
    public FoodData m_36324_() { return foodData; }
    /** isCreative */
    public abstract boolean m_7500_();

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.ordinal() - 2);
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.ordinal() - 2, stack);
        }
    }

    /** drop: throws the stack into the world as an item entity. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) {
        // Here the client gets null, includeThrower is ignored and the item gets no throw motion
        // or pickup delay; Minecraft's drop still builds the item on the client, sets a pickup
        // delay and throw, and records the thrower when asked.
        if (stack.m_41619_() || m_9236_().f_46443_) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_146892_().f_82480_ - 0.3, m_20189_(), stack);
        m_9236_().m_7967_(item);
        return item;
    }

    /** displayClientMessage */
    public void m_5661_(net.minecraft.network.chat.Component message, boolean actionBar) {}
}
