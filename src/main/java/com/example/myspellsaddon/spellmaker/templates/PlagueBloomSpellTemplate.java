/*
 * Builds a two-stage spell: a bolt advances from the caster one segment per tick, and where it
 * stops a drifting cloud marks nearby living entities, slows each once and damages them on a
 * shared interval. cast hands off to bolt, which reschedules itself through DelayedTaskScheduler
 * until a block, an entity or full range ends it, then starts pulse at the landing point. pulse
 * also reschedules itself each tick, carrying the cloud center, age and one marked list forward,
 * so infection persists for the cloud's whole life. Parameter values are reread on every step.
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class PlagueBloomSpellTemplate implements SpellMakerTemplate {

    // ── Safety caps ───────────────────────────────────────────────────────
    private static final int MAX_BOLT_STEPS = 60;
    /**
     * Once 25 entities are marked, no more are added, including by spreading; entries are never
     * removed, so ones skipped later still count toward this cap.
     */
    private static final int MAX_MARKED = 25;
    private static final float MAX_RADIUS = 6F;
    private static final int MAX_LIFE_TICKS = 200;

    @Override
    public String id() {
        return "plague_bloom";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Plague Bloom";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("boltParticle", "minecraft:witch", "Bolt Particle"),
                ParamDef.particleParam("cloudParticle", "minecraft:witch", "Cloud Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.floatParam("boltRange", 20F, "Bolt Range"),
                ParamDef.floatParam("boltSpeed", 1.2F, "Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("cloudRadius", 3.0F, "Cloud Radius (capped at 6.0)"),
                ParamDef.floatParam("driftSpeed", 0.03F, "How Fast the Cloud Drifts"),
                ParamDef.intParam("cloudLifeTicks", 140, "Cloud Lifetime (capped at 200)"),
                ParamDef.floatParam("collisionThickness", 1.5F, "Mob-to-Mob Infection Radius"),
                ParamDef.floatParam("tickDamage", 1.5F, "Damage Per Tick While Infected"),
                ParamDef.intParam("tickIntervalTicks", 15, "Ticks Between Damage Ticks"),
                ParamDef.intParam("slownessTicks", 30, "Slowness Refresh Duration on Infection")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // If a bound spell override reports it handled the cast, neither stage runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values))
            return;

        Vec3 dir = caster.m_20154_().m_82541_();
        // Distance and step count start at 0; every segment is derived from this fixed origin and
        // direction.
        bolt(level, caster, values, caster.m_146892_(), dir, 0, 0);
    }

    // ── Projectile Stage ─────────────────────────────────────────────────
    private void bolt(ServerLevel level, LivingEntity caster, ParamValues values,
            Vec3 origin, Vec3 dir, double traveled, int step) {
        // Caps the chain at 60 segments whatever range and speed are.
        if (!caster.m_6084_() || step >= MAX_BOLT_STEPS)
            return;

        float range = values.getFloat("boltRange", 20F);
        // Floored at 0.05 so each segment advances; zero or negative speed would leave next stuck
        // at traveled.
        float speed = Math.max(0.05F, values.getFloat("boltSpeed", 1.2F));
        ParticleOptions boltParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("boltParticle", "minecraft:witch"));

        // With range 20 and speed 1.2, segments run 0–1.2, 1.2–2.4 and so on until the
        // seventeenth, 19.2–20, where next equals range and the bolt lands.
        double next = Math.min(range, traveled + speed);
        Vec3 a = origin.m_82549_(dir.m_82490_(traveled));
        Vec3 b = origin.m_82549_(dir.m_82490_(next));

        if (boltParticle != null)
            SpellMakerUtil.spawnParticleLine(level, boltParticle, a, b, 3);

        HitResult blockHit = level.m_45547_(new ClipContext(a, b,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // Entity contact uses a 0.5 thickness around the segment; only whether anything was found
        // matters.
        boolean hitEntity = !SpellMakerUtil.gatherAlongLine(level, a, b, caster, 0.5).isEmpty();

        // Continues only when the segment is clear of blocks and entities and range is not yet
        // reached.
        if (blockHit.m_6662_() == HitResult.Type.MISS && !hitEntity && next < range) {
            // One tick later the same origin and dir are reused, so the path stays a straight line
            // from the start point.
            DelayedTaskScheduler.schedule(
                    () -> bolt(level, caster, values, origin, dir, next, step + 1), 1);
            return;
        }

        // Hit a block or an entity along the current line segment, or reached
        // full range.  Bloom at the block impact point if we hit solid
        // geometry, otherwise at the endpoint.
        Vec3 landing = blockHit.m_6662_() != HitResult.Type.MISS
                ? blockHit.m_82450_()
                : b;

        // Clamped to 1..200: 140 stays 140, 500 becomes 200, 0 becomes 1.
        int lifeTicks = Math.min(MAX_LIFE_TICKS, Math.max(1, values.getInt("cloudLifeTicks", 140)));
        // A fresh marked list is created per cast and shared by every later pulse of this cloud.
        pulse(level, caster, values, landing, new ArrayList<>(), 0, lifeTicks);
    }

    // ── Cloud Stage ──────────────────────────────────────────────────────
    // Each tick: ambient cloud particles, infect new mobs that touch the
    // cloud, damage every infected mob on its own interval, and infect
    // nearby mobs if an already-infected mob gets close.  The marked list
    // is passed forward every tick and never reset.
    private void pulse(ServerLevel level, LivingEntity caster, ParamValues values,
            Vec3 center, List<LivingEntity> marked, int age, int lifeTicks) {
        // Age starts at 0, so a 140-tick life runs pulses for ages 0 through 139.
        if (!caster.m_6084_() || age >= lifeTicks)
            return;

        float radius = Math.min(MAX_RADIUS, values.getFloat("cloudRadius", 3F));
        float driftSpeed = values.getFloat("driftSpeed", 0.03F);
        float infectRadius = Math.max(0.1F, values.getFloat("collisionThickness", 1.5F));
        float tickDamage = values.getFloat("tickDamage", 1.5F);
        // Damage is keyed to cloud age, not to when an entity was marked, so all marked entities
        // are hit together: with 15, at ages 0, 15, 30 and so on.
        int tickInterval = Math.max(1, values.getInt("tickIntervalTicks", 15));
        int slownessTicks = Math.max(1, values.getInt("slownessTicks", 30));
        String school = values.getString("school", "irons_spellbooks:blood");
        ParticleOptions cloudParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("cloudParticle", "minecraft:witch"));

        // Random horizontal drift while preserving the landing altitude.
        Vec3 nextCenter = center.m_82520_(
                (level.f_46441_.m_188500_() - 0.5) * driftSpeed * 2.0,
                0,
                (level.f_46441_.m_188500_() - 0.5) * driftSpeed * 2.0);

        // Particles appear every third tick, at the drifted position, spread by 40% of the radius.
        if (cloudParticle != null && age % 3 == 0) {
            level.m_8767_(cloudParticle, nextCenter.f_82479_, nextCenter.f_82480_ + 0.3, nextCenter.f_82481_,
                    6, radius * 0.4, 0.3, radius * 0.4, 0.01);
        }

        // 1) Infect any new mobs touching the cloud.
        if (marked.size() < MAX_MARKED) {
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, nextCenter, radius, caster)) {
                // The size check repeats inside the loop because several entities may be added in
                // one pass.
                if (!marked.contains(target) && marked.size() < MAX_MARKED) {
                    marked.add(target);
                    // Slowness is applied once, when the mob becomes infected.
                    target.m_7292_(new MobEffectInstance(
                            MobEffects.f_19597_, slownessTicks, 0, false, true));
                }
            }
        }

        // 2) Each infected mob: damage on its interval, and infect anyone
        // nearby.
        for (int i = 0; i < marked.size(); i++) {
            // Because size is reread each pass, entities added by spreading here are processed
            // later in the same tick, so infection can chain several hops in one pulse.
            LivingEntity s = marked.get(i);
            if (!s.m_6084_())
                continue;

            if (age % tickInterval == 0) {
                SpellMakerUtil.applyDamage(level, caster, caster, s, tickDamage, school, values);
            }

            // Anyone touching this mob gets infected too.
            if (marked.size() < MAX_MARKED) {
                // Spread is measured around each marked entity's own position, not the cloud
                // center.
                for (LivingEntity nearby : SpellMakerUtil.gatherInRadius(level, s.m_20182_(),
                        infectRadius, caster)) {
                    if (!marked.contains(nearby) && marked.size() < MAX_MARKED) {
                        marked.add(nearby);
                        nearby.m_7292_(new MobEffectInstance(
                                MobEffects.f_19597_, slownessTicks, 0, false, true));
                    }
                }
            }
        }

        // nextCenter is passed on so drift accumulates; each step offsets x and z by a random
        // value in [-driftSpeed, driftSpeed).
        DelayedTaskScheduler.schedule(
                () -> pulse(level, caster, values, nextCenter, marked, age + 1, lifeTicks), 1);
    }
}
