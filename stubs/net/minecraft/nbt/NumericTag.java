// Stand-in for Minecraft's NumericTag (host stub).
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();
}
