/*
 * Gates and charges spell casts that come from class-core items, using per-slot resources in place
 * of the normal mana flow. Both event handlers start with findSlot. It searches both hands, then
 * the equipped Curios slots, for a ClassCoreItem spell container that holds the cast spell's id.
 * It returns that stack, the spell's position in the container, and the resource configured for
 * that position. onPreCast only checks the cooldown and then affordability, and cancels the event
 * when a check fails. onCast zeroes the event's mana cost, starts the slot cooldown and deducts
 * the slot's cost. Both handlers read the same per-slot settings from the stack, so a check and
 * its charge agree while the stack is unchanged between the two events.
 */
package com.example.myspellsaddon.events;

import com.example.myspellsaddon.item.ClassCoreItem;
import com.example.myspellsaddon.item.ClassCoreResource;
import com.example.myspellsaddon.spells.ICustomResourceSpell;
import com.example.myspellsaddon.util.SpellContainerReflection;

import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ClassCoreCastHandler {

    private ClassCoreCastHandler() {
    }

    /**
     * Runs before a cast. A spell that no class core holds is left untouched and keeps its normal
     * handling. Otherwise the cooldown is checked first for every resource, then exactly one
     * resource-specific branch runs and returns.
     */
    @SubscribeEvent
    public static void onPreCast(SpellPreCastEvent event) {
        Player player = event.getEntity();
        SlotLookup lookup = findSlot(player, event.getSpellId());
        if (lookup == null) {
            return;
        }

        ItemStack stack = lookup.stack;
        int index = lookup.slotIndex;
        ClassCoreResource resource = lookup.resource;

        // Cooldown gate (all resources)
        int cooldownTicks = ClassCoreItem.getCooldownTicksForSlot(stack, index);
        // A cooldown of 0 or less turns the gate off, and any stored until-value is ignored.
        // Example: cooldownTicks 40 and a cast at now 1000 store until 1040. A pre-cast at 1039 is
        // cancelled, and one at 1040 passes.
        if (cooldownTicks > 0) {
            long now = player.m_9236_().m_46467_();
            long until = ClassCoreItem.getCooldownUntilForSlot(stack, index);
            if (now < until) {
                event.setCanceled(true);
                return;
            }
        }

        // These two resources have nothing more to check here; MANA is deducted in onCast.
        if (resource == ClassCoreResource.MANA || resource == ClassCoreResource.COOLDOWN_ONLY) {
            return;
        }

        // Affordability is left to the spell itself. If the registered spell is not an
        // ICustomResourceSpell, the cast is allowed with no cost check.
        if (resource == ClassCoreResource.CUSTOM) {
            AbstractSpell spell = SpellRegistry.getSpell(event.getSpellId());
            if (spell instanceof ICustomResourceSpell customSpell) {
                if (!customSpell.canAffordCustomCost(player, event.getSpellLevel())) {
                    event.setCanceled(true);
                }
            }
            return;
        }

        if (resource == ClassCoreResource.CUSTOM_POOL) {
            float current = ClassCoreItem.getPoolCurrentForSlot(stack, index);
            float cost = ClassCoreItem.getOwnPoolCostPerCast(stack, index);
            // Equality passes: with current 5.0 and cost 5.0 the cast goes ahead, and onCast
            // leaves the pool at 0.
            if (current < cost) {
                event.setCanceled(true);
            }
            return;
        }

        if (resource == ClassCoreResource.ITEM) {
            ClassCoreItem.ItemCostConfig itemCost = ClassCoreItem.getItemCostForSlot(stack, index);
            if (!hasEnoughItem(player, itemCost)) {
                event.setCanceled(true);
            }
            return;
        }

        // HEALTH, HUNGER and any other resource value reach this point with an integer cost.
        // Values other than HEALTH and HUNGER fall through without a check.
        AbstractSpell spell = SpellRegistry.getSpell(event.getSpellId());
        int cost = resolveCost(stack, index, spell, event.getSpellLevel());

        if (resource == ClassCoreResource.HEALTH) {
            // Cancels when the result would be zero or below. With a value of 6 and a cost of 6
            // the cast is cancelled; with 7 and a cost of 6 it passes.
            if (player.m_21223_() - cost <= 0) {
                event.setCanceled(true);
            }
        } else if (resource == ClassCoreResource.HUNGER) {
            FoodData foodData = player.m_36324_();
            // The value only has to reach the cost, so equality passes.
            if (foodData.m_38702_() < cost) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Runs when the cast goes ahead. The slot is looked up again rather than carried over from
     * onPreCast. Affordability is not re-checked here; the deductions below clamp or skip instead.
     */
    @SubscribeEvent
    public static void onCast(SpellOnCastEvent event) {
        Player player = event.getEntity();
        SlotLookup lookup = findSlot(player, event.getSpellId());
        if (lookup == null) {
            return;
        }

        ItemStack stack = lookup.stack;
        int index = lookup.slotIndex;
        ClassCoreResource resource = lookup.resource;

        // Prevent mana drain. The system uses our item's resource logic instead.
        event.setManaCost(0);

        // Apply item cooldown (all resources)
        int cooldownTicks = ClassCoreItem.getCooldownTicksForSlot(stack, index);
        // The cooldown is stored as an absolute tick (now + cooldownTicks), which onPreCast
        // compares against on the next attempt.
        if (cooldownTicks > 0) {
            long now = player.m_9236_().m_46467_();
            ClassCoreItem.setCooldownUntilForSlot(stack, index, now + cooldownTicks);
        }

        if (resource == ClassCoreResource.COOLDOWN_ONLY) {
            return;
        }

        if (resource == ClassCoreResource.CUSTOM) {
            AbstractSpell spell = SpellRegistry.getSpell(event.getSpellId());
            if (spell instanceof ICustomResourceSpell customSpell) {
                customSpell.payCustomCost(player, event.getSpellLevel());
            }
            return;
        }

        if (resource == ClassCoreResource.CUSTOM_POOL) {
            float current = ClassCoreItem.getPoolCurrentForSlot(stack, index);
            float cost = ClassCoreItem.getOwnPoolCostPerCast(stack, index);
            // The result is clamped at zero, e.g. current 3 and cost 5 store 0. The tick of this
            // spend is recorded alongside the new value.
            float next = Math.max(0, current - cost);
            ClassCoreItem.setPoolCurrentForSlot(stack, index, next);
            ClassCoreItem.setPoolLastSpentTickForSlot(stack, index, player.m_9236_().m_46467_());
            return;
        }

        if (resource == ClassCoreResource.ITEM) {
            ClassCoreItem.ItemCostConfig itemCost = ClassCoreItem.getItemCostForSlot(stack, index);
            consumeItem(player, itemCost);
            return;
        }

        // MANA reaches this switch. Because the event's mana cost was set to 0 above, the slot's
        // cost is subtracted from MagicData directly and clamped at 0.
        AbstractSpell spell = SpellRegistry.getSpell(event.getSpellId());
        int cost = resolveCost(stack, index, spell, event.getSpellLevel());

        switch (resource) {
            case MANA -> {
                MagicData magicData = MagicData.getPlayerMagicData(player);
                magicData.setMana(Math.max(0, magicData.getMana() - cost));
            }
            case HEALTH -> {
                float newHealth = player.m_21223_() - cost;
                // When the result would not be positive, the value is left unchanged and nothing
                // is deducted.
                if (newHealth > 0) {
                    player.m_21153_(newHealth);
                }
            }
            case HUNGER -> {
                FoodData foodData = player.m_36324_();
                foodData.m_38705_(Math.max(0, foodData.m_38702_() - cost));
            }
            default -> {
            }
        }
    }

    /**
     * Fails when the item id does not resolve. An amount below 1 is treated as 1. The inventory's
     * m_18947_ count for the item must be at least that amount.
     */
    private static boolean hasEnoughItem(Player player, ClassCoreItem.ItemCostConfig itemCost) {
        Item item = resolveItem(itemCost.itemId());
        if (item == null) {
            return false;
        }
        return player.m_150109_().m_18947_(item) >= Math.max(1, itemCost.amount());
    }

    /**
     * Walks the inventory slots in order, taking from each matching non-empty stack until the
     * amount is met. Example: an amount of 5 with stacks of 3 and 4 takes 3 from the first and 2
     * from the second. If too few items exist, it takes what it finds and stops.
     */
    private static void consumeItem(Player player, ClassCoreItem.ItemCostConfig itemCost) {
        Item item = resolveItem(itemCost.itemId());
        if (item == null) {
            return;
        }

        int remaining = Math.max(1, itemCost.amount());
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_() && remaining > 0; i++) {
            ItemStack slotStack = inventory.m_8020_(i);
            if (slotStack.m_41619_() || slotStack.m_41720_() != item) {
                continue;
            }

            int take = Math.min(remaining, slotStack.m_41613_());
            slotStack.m_41774_(take);
            remaining -= take;
        }
    }

    /**
     * Returns null for a null or blank id, for an id that m_135820_ cannot parse, and for a lookup
     * that yields Items.f_41852_. Callers treat all of these as no item.
     */
    private static Item resolveItem(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return null;
        }

        ResourceLocation id = ResourceLocation.m_135820_(itemId);
        if (id == null) {
            return null;
        }

        Item item = ForgeRegistries.ITEMS.getValue(id);
        return item == Items.f_41852_ ? null : item;
    }

    /**
     * An amount of exactly -1.0f means the spell's own mana cost at the given level. Any other
     * amount is rounded to the nearest int, e.g. 2.5 gives 3 and 2.4 gives 2.
     */
    private static int resolveCost(ItemStack stack, int index, AbstractSpell spell, int spellLevel) {
        float amount = ClassCoreItem.getAmountForSlot(stack, index);
        if (amount == -1.0f) {
            return spell.getManaCost(spellLevel);
        }
        return Math.round(amount);
    }

    /**
     * The first match wins. Hands are checked in InteractionHand.values() order, main hand before
     * off hand, and then Curios slots in index order. Any Curios failure ends the search with
     * null.
     */
    private static SlotLookup findSlot(Player player, String spellId) {
        for (InteractionHand hand : InteractionHand.values()) {
            SlotLookup found = trySlotLookup(player.m_21120_(hand), spellId);
            if (found != null) {
                return found;
            }
        }

        try {
            Optional<ICuriosItemHandler> curiosHandler = CuriosApi.getCuriosInventory(player).resolve();
            if (curiosHandler.isPresent()) {
                IItemHandlerModifiable handler = curiosHandler.get().getEquippedCurios();
                for (int i = 0; i < handler.getSlots(); i++) {
                    SlotLookup found = trySlotLookup(handler.getStackInSlot(i), spellId);
                    if (found != null) {
                        return found;
                    }
                }
            }
        } catch (Throwable ignored) {
            // Curios may be missing or fail at runtime; treat as no slot found.
        }

        return null;
    }

    /**
     * Only ClassCoreItem stacks that are spell containers qualify. The index i is the position in
     * allSpellsInOrder and selects every per-slot setting; null entries are skipped but still take
     * up an index. If an id appears twice, the first occurrence is used.
     */
    private static SlotLookup trySlotLookup(ItemStack stack, String spellId) {
        if (!(stack.m_41720_() instanceof ClassCoreItem) || !ISpellContainer.isSpellContainer(stack)) {
            return null;
        }

        List<AbstractSpell> spells = SpellContainerReflection.allSpellsInOrder(stack);
        for (int i = 0; i < spells.size(); i++) {
            AbstractSpell spell = spells.get(i);
            if (spell != null && spell.getSpellId().equals(spellId)) {
                return new SlotLookup(stack, i, ClassCoreItem.getResourceForSlot(stack, i));
            }
        }

        return null;
    }

    /**
     * slotIndex is the spell's position in the container, and it keys every per-slot getter and
     * setter on stack.
     */
    private record SlotLookup(ItemStack stack, int slotIndex, ClassCoreResource resource) {
    }
}
