// Stand-in for Iron's Spells' MagicData (host stub): a player's mana and the spell being held.
package io.redspace.ironsspellbooks.api.magic;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class MagicData {
    /**
     * This stub keeps data per entity object in a weak map, so any entity gets one lasting
     * instance, and a rejoining player's new entity starts fresh. Iron's Spells instead keeps a
     * player's data in a capability on the player.
     */
    private static final Map<LivingEntity, MagicData> DATA = new WeakHashMap<>();

    private float mana = 100;
    private AbstractSpell castingSpell;
    private int castingLevel;
    private int castDurationRemaining;
    private int castTicks;
    private CastSource castSource;

    public static synchronized MagicData getPlayerMagicData(LivingEntity entity) {
        return DATA.computeIfAbsent(entity, e -> new MagicData());
    }

    public float getMana() {
        return mana;
    }

    public void setMana(float mana) {
        this.mana = mana;
    }

    public boolean isCasting() {
        return castingSpell != null;
    }

    /** Host: a continuous cast begins. */
    public void startCasting(AbstractSpell spell, int level, int duration, CastSource source) {
        castingSpell = spell;
        castingLevel = level;
        castDurationRemaining = duration;
        castTicks = 0;
        castSource = source;
    }

    public void resetCastingState() {
        castingSpell = null;
        castDurationRemaining = 0;
    }

    /** Host: one server tick of a held continuous cast; it casts again every 10 ticks. */
    public void tickCasting(Player player) {
        if (castingSpell == null) return;
        castTicks++;
        castDurationRemaining--;
        if (castTicks % AbstractSpell.CONTINUOUS_CAST_INTERVAL == 0) {
            castingSpell.castSpell(player.m_9236_(), player, castingLevel, castSource, this);
        }
        if (castDurationRemaining <= 0) resetCastingState();
    }
}
