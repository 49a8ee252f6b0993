// Stand-in for Minecraft's MobSpawnType (host stub).
package net.minecraft.world.entity;

/**
 * Only some of the game's spawn reasons, which also include BREEDING.
 */
public enum MobSpawnType { NATURAL, SPAWNER, COMMAND, MOB_SUMMONED, SPAWN_EGG, EVENT }
