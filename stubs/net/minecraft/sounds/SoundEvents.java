// Stand-in for Minecraft's SoundEvents (host stub): the vanilla sounds the mod names.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class SoundEvents {
    public static final SoundEvent f_144243_ = register("block.amethyst_block.chime");

    static {
        // Registered without fields, unlike the game's SoundEvents, where each is a constant.
        for (String id : new String[]{"entity.generic.explode", "entity.player.levelup", "block.note_block.bell"}) {
            register(id);
        }
    }

    private SoundEvents() {}

    private static SoundEvent register(String id) {
        ResourceLocation rl = new ResourceLocation("minecraft", id);
        SoundEvent sound = SoundEvent.m_262824_(rl);
        ForgeRegistries.SOUND_EVENTS.register(rl, sound);
        return sound;
    }
}
