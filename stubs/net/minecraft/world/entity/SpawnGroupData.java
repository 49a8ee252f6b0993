// Stand-in for Minecraft's SpawnGroupData (host stub).
package net.minecraft.world.entity;

public interface SpawnGroupData {}
