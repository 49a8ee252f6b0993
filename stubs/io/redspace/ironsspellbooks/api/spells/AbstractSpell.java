// Stand-in for Iron's Spells' AbstractSpell (host stub): a spell's identity, costs and cast flow.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import io.redspace.ironsspellbooks.player.ClientSpellCastHelper;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;

public abstract class AbstractSpell {
    /** Ticks between the casts of a CONTINUOUS spell. */
    public static final int CONTINUOUS_CAST_INTERVAL = 10;

    protected int baseSpellPower;
    protected int spellPowerPerLevel;
    protected int castTime;
    protected int baseManaCost;
    protected int manaCostPerLevel;

    public abstract ResourceLocation getSpellResource();

    public abstract DefaultConfig getDefaultConfig();

    public abstract CastType getCastType();

    public String getSpellId() {
        return getSpellResource().toString();
    }

    public SchoolType getSchoolType() {
        return SchoolRegistry.getSchool(getDefaultConfig().schoolResource);
    }

    public MutableComponent getDisplayName(Player player) {
        return Component.m_237115_("spell." + getSpellResource().m_135827_() + "." + getSpellResource().m_135815_());
    }

    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        return List.of();
    }

    public int getManaCost(int level) {
        return baseManaCost + manaCostPerLevel * (level - 1);
    }

    public int getCastTime(int level) {
        return castTime;
    }

    public AnimationHolder getCastStartAnimation() {
        return AnimationHolder.none();
    }

    /** The spell's effect; the base plays nothing. */
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
    }

    /**
     * Host: a player starts casting. A source that uses mana (not a scroll) needs the spell's mana
     * cost. Then it fires the pre-cast event (which may cancel), plays the start animation on the
     * client, and casts: once for an instant spell, or now and every 10 ticks while held, up to the
     * cast time, for a continuous one.
     */
    public boolean attemptInitiateCast(Level level, Player player, int spellLevel, CastSource source) {
        MagicData magic = MagicData.getPlayerMagicData(player);
        if (magic.isCasting()) return false;
        // Nothing here checks or starts a cooldown. Iron's Spells refuses a spell that is still on
        // cooldown and starts its cooldown when it is cast.
        if (source != CastSource.SCROLL && magic.getMana() < getManaCost(spellLevel)) return false;
        if (MinecraftForge.EVENT_BUS.post(new SpellPreCastEvent(player, getSpellId(), spellLevel, getSchoolType(), source))) {
            return false;
        }
        ClientSpellCastHelper.onCastStarted(this, player);
        if (getCastType() == CastType.CONTINUOUS) {
            magic.startCasting(this, spellLevel, getCastTime(spellLevel), source);
        }
        castSpell(level, player, spellLevel, source, magic);
        return true;
    }

    /** Host: one cast, with the cast event around it and its mana cost paid after. */
    public void castSpell(Level level, Player player, int spellLevel, CastSource source, MagicData magic) {
        onCast(level, spellLevel, player, source, magic);
        SpellOnCastEvent event = new SpellOnCastEvent(player, getSpellId(), spellLevel, getManaCost(spellLevel), getSchoolType(), source);
        MinecraftForge.EVENT_BUS.post(event);
        if (source != CastSource.SCROLL) magic.setMana(Math.max(0, magic.getMana() - event.getManaCost()));
    }
}
