/*
 * Test helper that starts a GameHost in a given directory and places vanilla mobs, looked up by
 * bare id, into its overworld.
 */
package com.example.myspellsaddon;

import host.GameHost;
import java.io.File;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;

/** Starts the host for a test and puts mobs in its world. */
public final class HostSupport {
    private HostSupport() {}

    public static GameHost start(File dir) {
        return GameHost.start(dir);
    }

    public static Mob spawn(GameHost host, String id, double x, double z) {
        // The id is put in the minecraft namespace, so callers pass paths such as "zombie"; the
        // cast requires a Mob.
        Mob mob = (Mob) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("minecraft", id)).m_20615_(host.overworld);
        mob.m_6034_(x, 0, z);
        host.overworld.m_7967_(mob);
        return mob;
    }
}
