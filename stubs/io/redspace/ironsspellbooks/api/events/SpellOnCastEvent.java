// Stand-in for Iron's Spells' SpellOnCastEvent (host stub): fired as a cast happens; the mana cost may change.
package io.redspace.ironsspellbooks.api.events;

import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class SpellOnCastEvent extends PlayerEvent {
    private final String spellId;
    private final int spellLevel;
    private final SchoolType schoolType;
    private final CastSource castSource;
    private int manaCost;

    public SpellOnCastEvent(Player player, String spellId, int spellLevel, int manaCost, SchoolType schoolType, CastSource castSource) {
        super(player);
        this.spellId = spellId;
        this.spellLevel = spellLevel;
        this.manaCost = manaCost;
        this.schoolType = schoolType;
        this.castSource = castSource;
    }

    public String getSpellId() { return spellId; }
    public int getSpellLevel() { return spellLevel; }
    public SchoolType getSchoolType() { return schoolType; }
    public CastSource getCastSource() { return castSource; }
    public int getManaCost() { return manaCost; }
    public void setManaCost(int manaCost) { this.manaCost = manaCost; }
}
