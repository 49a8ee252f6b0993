/*
 * Registers the class core and the dice roll grenade items through a deferred register keyed by
 * the mod id. Each RegistryObject resolves only after ITEMS has been registered.
 */
package com.example.myspellsaddon.registry;

import com.example.myspellsaddon.MySpellsAddon;
import com.example.myspellsaddon.item.ClassCoreItem;
import com.example.myspellsaddon.item.DiceRollGrenadeItem;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's items.
 */
public final class ModItems {

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MySpellsAddon.MODID);

    /**
     * ClassCoreItem::new is the supplier, so ClassCoreItem needs a no-argument constructor.
     * CreateClassCoreItemPacket reads this object to build new cores.
     */
    public static final RegistryObject<Item> CLASS_CORE = ITEMS.register("class_core", ClassCoreItem::new);

    /**
     * Grenade stacks hold at most 16.
     */
    public static final RegistryObject<Item> DICE_ROLL_GRENADE = ITEMS.register("dice_roll_grenade",
            () -> new DiceRollGrenadeItem(new Item.Properties().m_41487_(16)));

    private ModItems() {}
}
