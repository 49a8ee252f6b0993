/*
 * Sets the mod up when Forge loads it: gets the mod event bus, ties the item, entity, spell and
 * mob effect registers to it, and then registers networking.
 */
package com.example.myspellsaddon;

import com.example.myspellsaddon.network.ModNetwork;
import com.example.myspellsaddon.registry.ModEffects;
import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;
import com.example.myspellsaddon.registry.ModSpells;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The mod's start: Forge constructs this class when it loads the mod.
 */
@Mod(MySpellsAddon.MODID)
public class MySpellsAddon {
    public static final String MODID = "myspellsaddon";

    public MySpellsAddon() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModItems.ITEMS.register(modBus);
        ModEntities.ENTITIES.register(modBus);
        ModSpells.SPELLS.register(modBus);
        ModEffects.MOB_EFFECTS.register(modBus);
        ModNetwork.register();
    }
}
