// Stand-in for Forge's NetworkDirection (host stub).
package net.minecraftforge.network;

public enum NetworkDirection { PLAY_TO_SERVER, PLAY_TO_CLIENT }
