// Stand-in for Iron's Spells' SpellRarity (host stub).
package io.redspace.ironsspellbooks.api.spells;

public enum SpellRarity { COMMON, UNCOMMON, RARE, EPIC, LEGENDARY }
