package com.example.myspellsaddon.item;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The class core: a spell container whose slots each charge their own resource and cooldown,
 * kept per slot in the stack's NBT under {@code MSA_ClassCore.slot<i>}.
 */
public class ClassCoreItem extends Item {

    private static final String KEY = "MSA_ClassCore";
    private static final float DEFAULT_POOL_MAX = 100f;
    private static final float DEFAULT_POOL_COST = 10f;

    /** The item and how many of it one cast takes. */
    public record ItemCostConfig(String itemId, int amount) {}

    public ClassCoreItem() {
        super(new Item.Properties().m_41487_(1));
    }

    /** A class core with {@code slots} empty spell slots. */
    public static ItemStack create(Item item, int slots) {
        ItemStack stack = new ItemStack(item);
        ISpellContainer.create(slots, true, false).save(stack);
        return stack;
    }

    /**
     * Each sub-tag is put back after it is fetched, so a newly made one is attached and writes to
     * the returned slot tag reach the stack.
     */
    private static CompoundTag slot(ItemStack stack, int index) {
        CompoundTag all = stack.m_41784_().m_128469_(KEY);
        stack.m_41784_().m_128365_(KEY, all);
        CompoundTag slot = all.m_128469_("slot" + index);
        all.m_128365_("slot" + index, slot);
        return slot;
    }

    /**
     * Unlike slot, this never adds tags, so reading a stack without settings leaves it unchanged
     * and yields the defaults below.
     */
    private static CompoundTag readSlot(ItemStack stack, int index) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? new CompoundTag() : tag.m_128469_(KEY).m_128469_("slot" + index);
    }

    /** Sets every setting of one slot. */
    public static void configureSlot(ItemStack stack, int index, ClassCoreResource resource, float amount, int cooldownTicks,
                                     ItemCostConfig itemCost, float poolCostPerCast, float poolMax) {
        CompoundTag slot = slot(stack, index);
        slot.m_128359_("resource", resource.name());
        slot.m_128350_("amount", amount);
        // A negative cooldown is stored as 0.
        slot.m_128405_("cooldownTicks", Math.max(0, cooldownTicks));
        slot.m_128359_("itemId", itemCost.itemId());
        slot.m_128405_("itemAmount", itemCost.amount());
        slot.m_128350_("poolCost", poolCostPerCast);
        slot.m_128350_("poolMax", poolMax);
        // Configuring a slot also refills its pool to poolMax.
        slot.m_128350_("poolCurrent", poolMax);
    }

    public static ClassCoreResource getResourceForSlot(ItemStack stack, int index) {
        // A stored name that is not a ClassCoreResource constant falls back to MANA.
        try {
            return ClassCoreResource.valueOf(readSlot(stack, index).m_128461_("resource"));
        } catch (IllegalArgumentException e) {
            return ClassCoreResource.MANA;
        }
    }

    /** The slot's cost per cast; -1 (the default) means the spell's own mana cost. */
    public static float getAmountForSlot(ItemStack stack, int index) {
        CompoundTag slot = readSlot(stack, index);
        return slot.m_128441_("amount") ? slot.m_128457_("amount") : -1f;
    }

    public static int getCooldownTicksForSlot(ItemStack stack, int index) {
        return readSlot(stack, index).m_128451_("cooldownTicks");
    }

    /** The game tick the slot's cooldown runs until. */
    public static long getCooldownUntilForSlot(ItemStack stack, int index) {
        return readSlot(stack, index).m_128454_("cooldownUntil");
    }

    public static void setCooldownUntilForSlot(ItemStack stack, int index, long gameTick) {
        slot(stack, index).m_128356_("cooldownUntil", gameTick);
    }

    public static ItemCostConfig getItemCostForSlot(ItemStack stack, int index) {
        CompoundTag slot = readSlot(stack, index);
        // A slot without itemAmount costs 1 of the item.
        return new ItemCostConfig(slot.m_128461_("itemId"), slot.m_128441_("itemAmount") ? slot.m_128451_("itemAmount") : 1);
    }

    public static float getOwnPoolCostPerCast(ItemStack stack, int index) {
        CompoundTag slot = readSlot(stack, index);
        // An unset slot costs DEFAULT_POOL_COST, 10 points, per cast.
        return slot.m_128441_("poolCost") ? slot.m_128457_("poolCost") : DEFAULT_POOL_COST;
    }

    /** The points left in the slot's own pool; a pool never spent is full. */
    public static float getPoolCurrentForSlot(ItemStack stack, int index) {
        CompoundTag slot = readSlot(stack, index);
        if (slot.m_128441_("poolCurrent")) return slot.m_128457_("poolCurrent");
        // Without poolCurrent the pool counts as full: poolMax if set, else 100.
        return slot.m_128441_("poolMax") ? slot.m_128457_("poolMax") : DEFAULT_POOL_MAX;
    }

    public static void setPoolCurrentForSlot(ItemStack stack, int index, float value) {
        slot(stack, index).m_128350_("poolCurrent", value);
    }

    public static void setPoolLastSpentTickForSlot(ItemStack stack, int index, long gameTick) {
        slot(stack, index).m_128356_("poolLastSpent", gameTick);
    }
}
