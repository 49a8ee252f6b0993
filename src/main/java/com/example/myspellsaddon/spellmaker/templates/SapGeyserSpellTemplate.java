/*
 * Sprays arcing droplets from a point in front of the caster; each droplet can hit one entity in
 * flight, then leaves a puddle that damages and slows whoever stands in it. cast starts sprayTick,
 * which launches one droplet and schedules itself again every dropletIntervalTicks until the spray
 * duration runs out. Each droplet runs its own one-tick chain in dropletFlight and, on landing,
 * hands over to a one-tick landPuddle chain. Slowing goes through applySlow, whose latestSlow map
 * is shared by every cast of this template object. Each of the three chains stops once
 * caster.m_6084_() is false.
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
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Thick sap geysers and droplets that slow movement.
 */
public class SapGeyserSpellTemplate implements SpellMakerTemplate {

    /** Fixed UUID, so re-applying overwrites instead of stacking. */
    private static final UUID SLOW_MOD_ID = UUID.fromString("2f4a6b80-1c3d-4e5f-9a7b-8c9d0e1f2a3b");

    /** Most recent slow modifier applied to each entity, so only the latest scheduled removal acts. */
    private final Map<LivingEntity, AttributeModifier> latestSlow = new WeakHashMap<>();

    @Override public String id() { return "sap_geyser"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Sap Geyser"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("dropletParticle", "minecraft:dripping_honey", "Droplet Trail Particle"),
                ParamDef.particleParam("puddleParticle", "minecraft:falling_honey", "Puddle Ground Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),

                ParamDef.floatParam("nozzleDistance", 2.0f, "Nozzle Distance in Front of Caster"),
                ParamDef.floatParam("sprayConeDegrees", 25.0f, "Spray Cone Half-Angle"),
                ParamDef.floatParam("sprayRange", 6.0f, "Max Droplet Landing Distance From Nozzle"),
                ParamDef.floatParam("arcHeight", 1.5f, "Droplet Arc Peak Height"),
                ParamDef.intParam("sprayDurationTicks", 60, "Total Spray Duration (ticks)"),
                ParamDef.intParam("dropletIntervalTicks", 3, "Ticks Between Individual Droplet Launches"),
                ParamDef.intParam("dropletFlightTicks", 10, "Ticks a Single Droplet Takes to Land"),
                ParamDef.floatParam("dropletHitRadius", 0.5f, "Droplet Mid-Flight Hit Collision Radius"),
                ParamDef.floatParam("dropletDirectDamage", 3.0f, "Droplet Direct Hit Damage (0 = no mid-flight hits)"),

                ParamDef.floatParam("puddleRadius", 1.3f, "Puddle Radius Once Landed"),
                ParamDef.intParam("puddleLifetimeTicks", 60, "How Long a Landed Puddle Lasts"),
                ParamDef.intParam("puddleTickIntervalTicks", 10, "How Often a Puddle Deals Damage"),
                ParamDef.floatParam("puddleTickDamage", 2.0f, "Puddle Damage Per Tick"),
                ParamDef.floatParam("puddleSlowMultiplier", 0.6f, "Movement Speed Multiplier While Standing in a Puddle"),

                // damage-over-time settings
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }

        // Floored at 1, so a zero or negative duration still gives one sprayTick call that
        // launches a droplet.
        int sprayDuration = Math.max(1, values.getInt("sprayDurationTicks", 60));
        sprayTick(level, caster, values, 0, sprayDuration);
    }

    private void sprayTick(ServerLevel level, LivingEntity caster, ParamValues values, int elapsed, int totalDuration) {
        if (!caster.m_6084_() || elapsed >= totalDuration) return;

        Vec3 look = caster.m_20154_();
        // Dropping the vertical part aims the spray horizontally. A look almost straight up or
        // down leaves a near-zero vector, so (0, 0, 1) is used as the direction instead.
        Vec3 flatLook = new Vec3(look.f_82479_, 0, look.f_82481_);
        flatLook = flatLook.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flatLook.m_82541_();
        // The nozzle is recomputed on every launch from caster.m_146892_() and the flattened
        // direction, so it follows the caster's turning.
        Vec3 nozzle = caster.m_146892_().m_82549_(flatLook.m_82490_(values.getFloat("nozzleDistance", 2.0f)));

        float coneDeg = values.getFloat("sprayConeDegrees", 25.0f);
        float sprayRange = values.getFloat("sprayRange", 6.0f);
        RandomSource random = level.f_46441_;
        // The heading is the flat look's angle plus a random offset within plus or minus coneDeg;
        // a draw of 0.8 with the default 25 gives (0.8*2-1)*25 = +15 degrees.
        double azimuth = Math.atan2(flatLook.f_82481_, flatLook.f_82479_)
                + Math.toRadians((random.m_188501_() * 2 - 1) * coneDeg);
        double dist = random.m_188501_() * sprayRange;
        // The landing point keeps the nozzle's height because the offset has no y part.
        Vec3 landingPoint = nozzle.m_82520_(Math.cos(azimuth) * dist, 0, Math.sin(azimuth) * dist);

        int flightTicks = Math.max(1, values.getInt("dropletFlightTicks", 10));
        // A fresh one-element array per droplet serves as a mutable flag shared by that droplet's
        // later scheduled steps, so it deals direct damage at most once.
        dropletFlight(level, caster, values, nozzle, landingPoint, 0, flightTicks, new boolean[]{false});

        int intervalTicks = Math.max(1, values.getInt("dropletIntervalTicks", 3));
        // elapsed advances by intervalTicks per launch; duration 60 with interval 3 launches at
        // elapsed 0, 3, ..., 57, twenty droplets in all.
        DelayedTaskScheduler.schedule(
                () -> sprayTick(level, caster, values, elapsed + intervalTicks, totalDuration),
                intervalTicks);
    }

    private void dropletFlight(ServerLevel level, LivingEntity caster, ParamValues values,
                               Vec3 start, Vec3 landing, int age, int flightTicks, boolean[] alreadyHit) {
        if (!caster.m_6084_()) return;
        float arcHeight = values.getFloat("arcHeight", 1.5f);
        // The apex is the midpoint raised by arcHeight. A quadratic curve reaches only halfway to
        // its control point, so with level ends and arcHeight 1.5 the droplet peaks 0.75 above
        // them.
        Vec3 apex = start.m_165921_(landing, 0.5).m_82520_(0, arcHeight, 0);
        // t is clamped to 1, so at age == flightTicks the position is exactly the landing point.
        double t = Math.min(1.0, (double) age / flightTicks);
        // quadratic Bezier through start -> apex -> landing
        Vec3 ab = start.m_165921_(apex, t);
        Vec3 bc = apex.m_165921_(landing, t);
        Vec3 pos = ab.m_165921_(bc, t);

        ParticleOptions dropletParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("dropletParticle", "minecraft:dripping_honey"));
        if (dropletParticle != null) {
            level.m_8767_(dropletParticle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 2, 0.05, 0.05, 0.05, 0.01);
        }

        float directDamage = values.getFloat("dropletDirectDamage", 3.0f);
        // A damage of 0 or less turns off mid-flight hits. After one hit, the gather step is
        // skipped on later ticks.
        if (!alreadyHit[0] && directDamage > 0) {
            float hitRadius = values.getFloat("dropletHitRadius", 0.5f);
            String school = values.getString("school", "irons_spellbooks:nature");
            // Only the first entity that gatherInRadius returns is damaged before the loop breaks.
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, pos, hitRadius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, directDamage, school, values);
                alreadyHit[0] = true;
                break;
            }
        }

        // The droplet steps through ages 0 to flightTicks inclusive; the default 10 runs 11 times
        // and becomes a puddle 10 ticks after launch.
        if (age >= flightTicks) {
            landPuddle(level, caster, values, landing, 0);
            return;
        }
        DelayedTaskScheduler.schedule(
                () -> dropletFlight(level, caster, values, start, landing, age + 1, flightTicks, alreadyHit), 1);
    }

    private void landPuddle(ServerLevel level, LivingEntity caster, ParamValues values,
                            Vec3 puddlePos, int puddleAge) {
        int puddleLifetime = Math.max(1, values.getInt("puddleLifetimeTicks", 60));
        // Lifetime is reread each tick; when the chain ends no further slow is applied, and the
        // pending removal lifts the last one.
        if (!caster.m_6084_() || puddleAge >= puddleLifetime) return;

        ParticleOptions puddleParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("puddleParticle", "minecraft:falling_honey"));
        if (puddleParticle != null && puddleAge % 5 == 0) {
            level.m_8767_(puddleParticle,
                    puddlePos.f_82479_, puddlePos.f_82480_ + 0.05, puddlePos.f_82481_, 3, 0.4, 0.02, 0.4, 0.01);
        }

        float puddleRadius = values.getFloat("puddleRadius", 1.3f);
        float slowMultiplier = values.getFloat("puddleSlowMultiplier", 0.6f);
        int tickInterval = Math.max(1, values.getInt("puddleTickIntervalTicks", 10));
        String school = values.getString("school", "irons_spellbooks:nature");
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, puddlePos, puddleRadius, caster)) {
            // Slow is reapplied on every tick while the target stands in range, and is lifted
            // shortly after the target leaves or the puddle expires.
            applySlow(target, slowMultiplier);
            // Damage lands at puddle age 0 and every tickInterval after; lifetime 60 with interval
            // 10 gives six hits to a target that stays throughout.
            if (puddleAge % tickInterval == 0) {
                float damage = values.getFloat("puddleTickDamage", 2.0f);
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            }
        }
        DelayedTaskScheduler.schedule(
                () -> landPuddle(level, caster, values, puddlePos, puddleAge + 1), 1);
    }

    private void applySlow(LivingEntity entity, float multiplier) {
        AttributeInstance instance = entity.m_21051_(Attributes.f_22279_);
        if (instance == null) return;
        // Clearing any modifier under SLOW_MOD_ID first lets the new one replace it, so
        // overlapping puddles never stack slow and the last multiplier applied wins.
        instance.m_22120_(SLOW_MOD_ID);
        AttributeModifier modifier = new AttributeModifier(
                SLOW_MOD_ID, "myspellsaddon:sap_geyser",
                multiplier - 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
        instance.m_22118_(modifier);
        latestSlow.put(entity, modifier);
        // Removed once no puddle has reapplied it since this application.
        DelayedTaskScheduler.schedule(() -> {
            // A puddle reapplies every tick, so while the entity stays in range a newer modifier
            // replaces this one before the 2-tick check and the check does nothing; only the final
            // application's task removes it.
            if (latestSlow.get(entity) == modifier) {
                latestSlow.remove(entity);
                instance.m_22120_(SLOW_MOD_ID);
            }
        }, 2);
    }
}
