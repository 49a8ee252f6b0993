package com.example.myspellsaddon;

import net.minecraftforge.fml.common.Mod;

/**
 * The mod's start: Forge constructs this class when it loads the mod.
 */
@Mod(MySpellsAddon.MODID)
public class MySpellsAddon {
    public static final String MODID = "myspellsaddon";

    public MySpellsAddon() {
    }
}
