/*
 * Fires shotCount shots, one every shotIntervalTicks, through fireShot calls that reschedule
 * themselves. Each shot is a jittered line from the caster's m_146892_ that damages every entity
 * gathered along it, and its endpoint is stored as a Footprint. The shots of one cast share a
 * single footprints list, which the first shot also hands to one burnTick chain. That chain runs
 * for footprintLifeTicks counted from the first shot, so later footprints burn only for what is
 * left of it. Each shot also spawns a CraftedBlockBoltProjectile with zero impact stats, discarded
 * after its estimated flight time.
 */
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

/** BORDERLANDS: a salvo of bolts fire out one after another, dealing instant direct damage
 *  to anything along each shot's line. Each shot leaves a fire footprint; footprints within
 *  {@code mergeRadius} of another do extra damage (handled by {@link #burnTick}). Also spawns
 *  a crafted-block bolt per shot as the visible projectile, discarded after its travel time. */
public class HellfireTrailSpellTemplate implements SpellMakerTemplate {
    private static final int MAX_SHOTS = 16;
    private static final int MAX_FOOTPRINTS = 20;

    @Override public String id() { return "hellfire_trail"; }
    @Override public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }
    @Override public String displayName() { return "Hellfire Trail"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("boltBlockVisual", "minecraft:magma_block", "Bolt Block Visual"),
                ParamDef.particleParam("boltParticle", "minecraft:crit", "Bolt Particle"),
                ParamDef.particleParam("fireParticle", "minecraft:flame", "Footprint Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("shotCount", 8, "Number of Bolts Fired (capped at 16)"),
                ParamDef.intParam("shotIntervalTicks", 4, "Ticks Between Shots"),
                ParamDef.floatParam("range", 16.0f, "Bolt Range"),
                ParamDef.floatParam("boltSpeed", 2.5f, "Visual Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("spreadDegrees", 8.0f, "Random Aim Spread Per Shot"),
                ParamDef.floatParam("collisionThickness", 0.5f, "Bolt Collision Thickness"),
                ParamDef.floatParam("directDamage", 2.5f, "Direct Hit Damage"),
                ParamDef.floatParam("footprintRadius", 1.3f, "Footprint Patch Radius"),
                ParamDef.floatParam("mergeRadius", 2.5f, "Distance Between Footprints That Counts as Merged"),
                ParamDef.intParam("footprintLifeTicks", 80, "How Long a Footprint Burns"),
                ParamDef.intParam("tickIntervalTicks", 15, "Ticks Between Footprint Damage Pulses"),
                ParamDef.floatParam("footprintDamage", 2.0f, "Footprint Damage Per Pulse"),
                ParamDef.floatParam("mergeBonusDamage", 2.0f, "Bonus Damage Per Pulse While Merged With Another Footprint"), ParamDef.boolParam("damageOverTime", false, "Damage Over Time"), ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"), ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    /**
     * A fire patch fixed at a shot's end point, which is always full range away whatever the line
     * crossed.
     */
    private static final class Footprint {
        final Vec3 pos;
        int age;
        Footprint(Vec3 pos) { this.pos = pos; }
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        int shotCount = Math.min(MAX_SHOTS, Math.max(1, values.getInt("shotCount", 8)));
        // Created once per cast and captured by every later fireShot and burnTick, so footprints
        // appended by later shots are seen by the burn chain that is already running.
        List<Footprint> footprints = new ArrayList<>();
        fireShot(level, caster, values, 0, shotCount, footprints);
    }

    private void fireShot(ServerLevel level, LivingEntity caster, ParamValues values, int index, int shotCount, List<Footprint> footprints) {
        // A caster failing m_6084_ cancels the remaining shots; index starts at 0, so shotCount
        // shots fire in total.
        if (!caster.m_6084_() || index >= shotCount) return;
        float range = values.getFloat("range", 16.0f);
        // Floored at 0.1 so the line check never has zero width.
        float thickness = Math.max(0.1f, values.getFloat("collisionThickness", 0.5f));
        float spreadDeg = values.getFloat("spreadDegrees", 8.0f);
        String school = values.getString("school", "irons_spellbooks:fire");
        ParticleOptions boltParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("boltParticle", "minecraft:crit"));
        Vec3 from = caster.m_146892_();
        Vec3 look = caster.m_20154_();
        // For a random value between 0 and 1 this gives an offset between -spreadDeg and
        // +spreadDeg; 0.75 with spread 8 gives +4 degrees.
        double yawJitter = Math.toRadians((level.f_46441_.m_188500_() * 2.0 - 1.0) * spreadDeg);
        double pitchJitter = Math.toRadians((level.f_46441_.m_188500_() * 2.0 - 1.0) * spreadDeg);
        // Pitch jitter is applied before yaw, and the result is normalised with m_82541_ so that
        // scaling by range sets the endpoint distance.
        Vec3 dir = rotateYaw(rotatePitch(look, pitchJitter), yawJitter).m_82541_();
        // The end point is fixed at full range and becomes this shot's footprint position.
        Vec3 to = from.m_82549_(dir.m_82490_(range));
        if (boltParticle != null) SpellMakerUtil.spawnParticleLine(level, boltParticle, from, to, 6);
        float directDamage = values.getFloat("directDamage", 2.5f);
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, directDamage, school, values);
        }
        if (footprints.size() < MAX_FOOTPRINTS) footprints.add(new Footprint(to));
        // Visual bolt without gravity and with no impact stats; damage comes from the line check above.
        float boltSpeed = Math.max(0.05f, values.getFloat("boltSpeed", 2.5f));
        // Estimated flight time plus 2 ticks of margin: range 16 at speed 2.5 gives round(6.4) + 2
        // = 8 ticks; the 0.05 floor on speed keeps the division finite.
        int boltLifeTicks = Math.max(1, Math.round(range / boltSpeed) + 2);
        CraftedBlockBoltProjectile bolt = new CraftedBlockBoltProjectile(level, caster);
        bolt.configure(values, "boltBlockVisual", "minecraft:magma_block");
        bolt.setImpactStats(0.0f, 0.0f, null);
        bolt.m_20242_(true);
        bolt.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        bolt.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, boltSpeed, 0.0f);
        level.m_7967_(bolt);
        // Discards the bolt once boltLifeTicks pass, unless m_213877_ already reports it gone.
        DelayedTaskScheduler.schedule(() -> { if (!bolt.m_213877_()) bolt.m_146870_(); }, boltLifeTicks);
        int interval = Math.max(1, values.getInt("shotIntervalTicks", 4));
        // Only the first shot starts burnTick, so one chain serves every footprint. With defaults,
        // 8 shots 4 ticks apart put the last footprint down at tick 28, leaving it about 52 of the
        // 80 burn ticks.
        if (index == 0) {
            int lifeTicks = Math.max(1, values.getInt("footprintLifeTicks", 80));
            burnTick(level, caster, values, footprints, 0, lifeTicks);
        }
        DelayedTaskScheduler.schedule(() -> fireShot(level, caster, values, index + 1, shotCount, footprints), interval);
    }

    private void burnTick(ServerLevel level, LivingEntity caster, ParamValues values, List<Footprint> footprints, int age, int lifeTicks) {
        // When the caster fails m_6084_ all footprints stop burning at once.
        if (!caster.m_6084_() || age >= lifeTicks) return;
        float footprintRadius = values.getFloat("footprintRadius", 1.3f);
        float mergeRadius = values.getFloat("mergeRadius", 2.5f);
        int interval = Math.max(1, values.getInt("tickIntervalTicks", 15));
        ParticleOptions fireParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("fireParticle", "minecraft:flame"));
        if (fireParticle != null) {
            for (Footprint fp : footprints) {
                // The test is the same for every footprint, so all patches emit together every
                // sixth tick.
                if (age % 6 == 0) {
                    level.m_8767_(fireParticle, fp.pos.f_82479_, fp.pos.f_82480_ + 0.1, fp.pos.f_82481_,
                            3, footprintRadius * 0.3, 0.1, footprintRadius * 0.3, 0.01);
                }
            }
        }
        // Age 0 pulses at once, when only the first shot's footprint exists.
        if (age % interval == 0) {
            String school = values.getString("school", "irons_spellbooks:fire");
            float baseDamage = values.getFloat("footprintDamage", 2.0f);
            float mergeBonus = values.getFloat("mergeBonusDamage", 2.0f);
            for (int i = 0; i < footprints.size(); i++) {
                Footprint fp = footprints.get(i);
                boolean merged = false;
                // A footprint counts as merged if any other footprint lies within mergeRadius;
                // squared distances are compared, so 2.5 means a limit of 6.25.
                for (int j = 0; j < footprints.size(); j++) {
                    if (i == j) continue;
                    if (fp.pos.m_82557_(footprints.get(j).pos) <= mergeRadius * mergeRadius) { merged = true; break; }
                }
                // With defaults this is 2 for a lone footprint and 4 for a merged one.
                float damage = merged ? baseDamage + mergeBonus : baseDamage;
                // applyDamage runs once for each footprint whose radius holds the entity, so a
                // target standing in overlapping patches is hit several times per pulse.
                for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, fp.pos, footprintRadius, caster)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
                }
            }
        }
        DelayedTaskScheduler.schedule(() -> burnTick(level, caster, values, footprints, age + 1, lifeTicks), 1);
    }

    /**
     * Rotates about the vertical axis and leaves y unchanged; angle 0 returns the same components.
     */
    private static Vec3 rotateYaw(Vec3 vec, double angleRad) {
        double cos = Math.cos(angleRad), sin = Math.sin(angleRad);
        return new Vec3(vec.f_82479_ * cos - vec.f_82481_ * sin, vec.f_82480_, vec.f_82479_ * sin + vec.f_82481_ * cos);
    }

    /**
     * Tilts the vector within its own vertical plane: y becomes y·cos − h·sin and the horizontal
     * part is rescaled to h·cos + y·sin, keeping its heading, so a level vector tilts downward for
     * positive angles. For a nearly vertical vector (h under 1e-6), scale stays 1 to avoid
     * dividing by zero.
     */
    private static Vec3 rotatePitch(Vec3 vec, double angleRad) {
        double cos = Math.cos(angleRad), sin = Math.sin(angleRad);
        double horizLen = Math.sqrt(vec.f_82479_ * vec.f_82479_ + vec.f_82481_ * vec.f_82481_);
        double newY = vec.f_82480_ * cos - horizLen * sin;
        double scale = horizLen < 1e-6 ? 1.0 : (horizLen * cos + vec.f_82480_ * sin) / horizLen;
        return new Vec3(vec.f_82479_ * scale, newY, vec.f_82481_ * scale);
    }
}
