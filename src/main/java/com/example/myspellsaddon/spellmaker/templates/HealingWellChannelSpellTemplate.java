/*
 * Runs a channel by rescheduling wellTick one tick later, from age 0 until age reaches
 * channelTicks or the caster fails m_6084_. Every fifth tick it emits particles at the caster's
 * current position. Every tickInterval ticks it heals each Player that passes m_6084_ inside a
 * cube of half-width radius centred on the caster, which includes the caster when it is a player.
 * All params are read again on each tick.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/** Channeling helper: a healing zone around the caster that pulses heals over time to every living
 *  player within {@code radius}. */
public class HealingWellChannelSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper clamp on channelTicks, so one cast makes at most 200 active wellTick calls.
     */
    private static final int MAX_CHANNEL_TICKS = 200;

    @Override public String id() { return "healing_well_channel"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANNELING; }
    @Override public String displayName() { return "Healing Well Channel"; }

    @Override
    public List<ParamDef> params() {
        return new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:heart", "Well Particle"),
                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at 200)"),
                ParamDef.intParam("tickInterval", 20, "Ticks Between Each Heal Pulse"),
                ParamDef.floatParam("radius", 5.0f, "Heal Radius Around the Caster"),
                ParamDef.floatParam("healPerPulse", 1.0f, "Healing Per Pulse")
        ));
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // A channelTicks of 0 or less becomes 1, giving a single pulse at age 0.
        int channelTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, values.getInt("channelTicks", 100)));
        wellTick(level, caster, values, 0, channelTicks);
    }

    private void wellTick(ServerLevel level, LivingEntity caster, ParamValues values, int age, int channelTicks) {
        // Checked before any work, so the call where age equals channelTicks does nothing and the
        // chain stops.
        if (!caster.m_6084_() || age >= channelTicks) return;
        float radius = values.getFloat("radius", 5.0f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:heart"));
        // With the default 100 ticks this gives 20 particle bursts.
        if (particle != null && age % 5 == 0) {
            level.m_8767_(particle, caster.m_20185_(), caster.m_20186_() + 0.5, caster.m_20189_(),
                    3, radius * 0.3, 0.3, radius * 0.3, 0.01);
        }
        int tickInterval = Math.max(1, values.getInt("tickInterval", 20));
        // Age 0 always pulses, so the first heal is immediate; with defaults 100 and 20, pulses
        // land at ages 0, 20, 40, 60 and 80.
        if (age % tickInterval == 0) {
            float healPerPulse = values.getFloat("healPerPulse", 1.0f);
            // A cube rather than a sphere: a player near a corner can be up to radius times √3
            // away and still be healed.
            AABB area = new AABB(caster.m_20185_() - radius, caster.m_20186_() - radius, caster.m_20189_() - radius,
                    caster.m_20185_() + radius, caster.m_20186_() + radius, caster.m_20189_() + radius);
            for (Player player : level.m_6443_(Player.class, area, LivingEntity::m_6084_)) {
                player.m_5634_(healPerPulse);
            }
        }
        DelayedTaskScheduler.schedule(() -> wellTick(level, caster, values, age + 1, channelTicks), 1);
    }
}
