package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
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
import net.minecraft.world.phys.Vec3;

/**
 * Kaoson Burst — an ALTERNATING flight pattern: pulses of a long <b>instant
 * beam</b> interleaved with <b>crafted-block bolts</b> that travel and can be
 * strafed out of. It fires exactly {@code pulseCount} pulses total,
 * alternating beam, bolt, beam, bolt… and stops on its own after the last one
 * — not infinitely. {@code pulseIntervalTicks} controls the gap between
 * pulses.
 *
 * <p>When a bound spell is set, the cast hands off to it instead
 * (routed by {@link SpellMakerUtil#tryBoundSpellOverride}), leaving the
 * alternation above as the fallback.</p>
 */
public class KaosonBurstSpellTemplate implements SpellMakerTemplate {
    /** Hard cap so a saved {@code pulseCount} can't pull an enormous volley. */
    private static final int MAX_PULSES = 10;

    @Override public String id() { return "kaoson_burst"; }
    @Override public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }
    @Override public String displayName() { return "Kaoson Burst"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("boltBlockVisual", "minecraft:amethyst_block", "Bolt Pulse Block Visual"),
                ParamDef.particleParam("beamParticle", "minecraft:electric_spark", "Beam Pulse Particle"),
                ParamDef.particleParam("boltParticle", "minecraft:crit", "Bolt Pulse Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("pulseCount", 4, "Total Pulses, Alternating Beam/Bolt (capped at 10)"),
                ParamDef.intParam("pulseIntervalTicks", 6, "Ticks Between Pulses"),
                ParamDef.floatParam("range", 20f, "Range (both pulse types)"),
                ParamDef.floatParam("collisionThickness", 0.5f, "Collision Thickness (both pulse types)"),
                ParamDef.floatParam("beamDamage", 4f, "Beam Pulse Damage (instant)"),
                ParamDef.floatParam("boltDamage", 6f, "Bolt Pulse Damage (travels, dodgeable)"),
                ParamDef.floatParam("boltSpeed", 1.1f, "Bolt Pulse Speed (blocks/tick)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // Clamped to 1..10, so a saved 0 or negative still fires one beam and a saved 50 fires 10
        // (five beams, five bolts).
        int pulseCount = Math.min(MAX_PULSES, Math.max(1, values.getInt("pulseCount", 4)));
        firePulse(level, caster, values, 0, pulseCount);
    }

    /**
     * Fires one pulse per call (beam on even indices, bolt on odd), then
     * schedules the next pulse after {@code pulseIntervalTicks} and stops
     * once {@code pulseCount} pulses have fired or the caster is dead.
     */
    private void firePulse(ServerLevel level, LivingEntity caster, ParamValues values, int index, int pulseCount) {
        // Re-checked on every scheduled call, so a caster who dies mid-volley stops the remaining
        // pulses; index equal to pulseCount ends the chain after the last pulse.
        if (!caster.m_6084_() || index >= pulseCount) return;
        // Index 0 is always a beam, so an odd pulseCount ends on a beam and a count of 1 fires
        // only the beam.
        if (index % 2 == 0) {
            fireBeamPulse(level, caster, values);
        } else {
            fireBoltPulse(level, caster, values);
        }
        // Floored at 1 so a saved 0 or negative interval cannot schedule the next pulse with no
        // delay.
        int interval = Math.max(1, values.getInt("pulseIntervalTicks", 6));
        // Each pulse schedules its successor rather than looping, so pulses are spread over ticks;
        // with 4 pulses and interval 6 the last fires 18 ticks after the first.
        DelayedTaskScheduler.schedule(() -> firePulse(level, caster, values, index + 1, pulseCount), interval);
    }

    /** An instant line damage sweep — a beam, snapshotted at the instant it fires. */
    private void fireBeamPulse(ServerLevel level, LivingEntity caster, ParamValues values) {
        float range = values.getFloat("range", 20f);
        // Thickness is floored at 0.05 so a zero or negative saved value still gives a nonzero
        // sweep width.
        float thickness = Math.max(0.05f, values.getFloat("collisionThickness", 0.5f));
        float damage = values.getFloat("beamDamage", 4f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("beamParticle", "minecraft:electric_spark"));

        Vec3 from = caster.m_146892_();
        // End point is eye position plus the look vector scaled by range; with range 20 the beam
        // reaches 20 blocks along the look direction.
        Vec3 to = from.m_82549_(caster.m_20154_().m_82490_(range));

        if (particle != null) {
            SpellMakerUtil.spawnParticleLine(level, particle, from, to, 10);
        }
        // Targets are gathered once at fire time, so anything entering the line afterwards is not
        // hit by this pulse.
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }

    /** One travelling crafted-block bolt that damages on direct hit and is removed past the range. */
    private void fireBoltPulse(ServerLevel level, LivingEntity caster, ParamValues values) {
        Vec3 origin = caster.m_146892_();
        Vec3 dir = caster.m_20154_();
        // Speed floored at 0.05 blocks/tick so a zero value cannot leave the bolt stationary.
        float speed = Math.max(0.05f, values.getFloat("boltSpeed", 1.1f));
        float range = values.getFloat("range", 20f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        float damage = values.getFloat("boltDamage", 6f);

        CraftedBlockBoltProjectile bolt = new CraftedBlockBoltProjectile(level, caster);
        bolt.configure(values, "boltBlockVisual", "minecraft:amethyst_block");
        // Impact stats are zeroed so the bolt's only damage comes from the direct-hit callback
        // below.
        bolt.setImpactStats(0f, 0f, null);
        bolt.m_20242_(true);
        bolt.setTrailParticle(SpellMakerUtil.resolveParticle(
                values.getResourceLocation("boltParticle", "minecraft:crit")));

        bolt.setOnDirectHit((lvl, target) ->
                SpellMakerUtil.applyDamage(lvl, caster, caster, target, damage, school, values));

        bolt.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        bolt.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0.0f);
        level.m_7967_(bolt);

        // Range is enforced here by polling rather than by the projectile itself; without this
        // watch the bolt would fly on past range.
        watchBoltRange(level, caster, bolt, origin, range);
    }

    private void watchBoltRange(ServerLevel level, LivingEntity caster,
                                CraftedBlockBoltProjectile bolt, Vec3 origin, float range) {
        // Polling stops once the bolt is already removed or the caster dies; a dead caster leaves
        // the bolt in place rather than discarding it.
        if (!caster.m_6084_() || bolt.m_213877_()) return;
        // Distance is measured straight-line from the launch point, so with range 20 the bolt is
        // discarded on the first tick it is 20 or more blocks away.
        if (bolt.m_20182_().m_82554_(origin) >= range) {
            bolt.m_146870_();
            return;
        }
        DelayedTaskScheduler.schedule(
                () -> watchBoltRange(level, caster, bolt, origin, range), 1);
    }
}
