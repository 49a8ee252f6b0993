// Stand-in for Iron's Spells' CastSource (host stub).
package io.redspace.ironsspellbooks.api.spells;

public enum CastSource { SPELLBOOK, SCROLL, SWORD, MOB, COMMAND, NONE }
