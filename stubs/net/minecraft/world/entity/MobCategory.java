// Stand-in for Minecraft's MobCategory (host stub).
package net.minecraft.world.entity;

/**
 * Fewer categories than the game's enum, which also has water ones.
 */
public enum MobCategory { MONSTER, CREATURE, AMBIENT, MISC }
