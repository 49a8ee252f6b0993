/*
 * Drives a slow mother projectile and its side rockets through per-tick callbacks on
 * DelayedTaskScheduler. cast spawns the mother CraftedBlockBoltProjectile and starts
 * watchAndSpawnMinis. That loop reschedules itself one tick later until the mother passes its tick
 * or distance limit, then detonates at the mother's position. Every spawnIntervalTicks the loop
 * also calls spawnMiniRocket, which launches a homing chain only when a target is in reach.
 * miniHomingFlight steps a bare Vec3 position rather than an entity, rescheduling itself until it
 * comes within the hit radius. The ticks share one state: a one-element counter of minis spawned
 * and the captured ParamValues.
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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The Mongol — a big slow rocket that, as it travels, spawns small rockets from its own
 * position, alternating to each side. Each mini picks its own nearest target within its
 * hunt radius and homes toward it, exploding on contact. When the Mother Rocket reaches its
 * max range or flight time, it explodes too.
 */
public class TheMongolSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard ceiling on minis per cast. maxMiniRockets is clamped to 0..8 in watchAndSpawnMinis, so
     * a setting of 12 still yields at most 8.
     */
    private static final int MAX_MINI_ROCKETS = 8;
    /**
     * Tick budget for the mother's watch loop, passed as maxFlightTicks from cast. At one call per
     * tick, the mother is forced to detonate after 200 calls if range hasn't ended it first.
     */
    private static final int MAX_FLIGHT_TICKS = 200;
    /**
     * Upper clamp for miniMaxFlightTicks in spawnMiniRocket.
     */
    private static final int MAX_MINI_FLIGHT_TICKS = 100;

    @Override public String id() { return "the_mongol"; }
    @Override public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }
    @Override public String displayName() { return "The Mongol"; }

    @Override
    public List<ParamDef> params() {
        // Mutable copy of List.of so the shared spell-only params can be appended. The keys here
        // must match the getFloat/getInt keys read later, which repeat these same defaults as
        // fallbacks.
        List<ParamDef> p = new ArrayList<>(List.of(
                // Mother rocket visuals / tuning
                ParamDef.itemParam("motherBlockVisual", "minecraft:tnt", "Mother Rocket Block Visual"),
                ParamDef.particleParam("motherParticle", "minecraft:large_smoke", "Mother Rocket Trail Particle"),
                ParamDef.particleParam("miniParticle", "minecraft:end_rod", "Mini-Rocket Trail Particle"),
                ParamDef.particleParam("explosionParticle", "minecraft:explosion_emitter", "Explosion Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),

                // Mother rocket
                ParamDef.floatParam("motherRange", 26f, "Mother Rocket Max Range"),
                ParamDef.floatParam("motherSpeed", 0.6f, "Mother Rocket Speed (deliberately slow, blocks/tick)"),
                ParamDef.floatParam("collisionThickness", 1.0f, "Mother Rocket Hitbox Radius"),
                ParamDef.floatParam("motherExplosionRadius", 4.0f, "Mother Explosion Radius"),
                ParamDef.floatParam("motherExplosionDamage", 18.0f, "Mother Explosion Damage"),

                // Mini rockets
                ParamDef.intParam("spawnIntervalTicks", 6, "Ticks Between Each Mini-Rocket Spawned From Its Side"),
                ParamDef.intParam("maxMiniRockets", 5, "Max Mini-Rockets Spawned Per Cast (capped at 8)"),
                ParamDef.floatParam("sideOffset", 1.2f, "How Far From the Mother's Body a Mini-Rocket Spawns"),
                ParamDef.floatParam("miniHuntRadius", 20f, "Radius a Mini-Rocket Searches For Its Own Target"),
                ParamDef.floatParam("miniSpeed", 1.3f, "Mini-Rocket Homing Speed"),
                ParamDef.floatParam("miniHitRadius", 0.9f, "Distance Counted as a Mini-Rocket Hit"),
                ParamDef.intParam("miniMaxFlightTicks", 60, "Max Ticks a Mini-Rocket Chases (capped at 100)"),
                ParamDef.floatParam("miniExplosionRadius", 2.0f, "Mini-Rocket Explosion Radius"),
                ParamDef.floatParam("miniExplosionDamage", 7.0f, "Mini-Rocket Explosion Damage"),

                // DoT
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When a bound spell override reports true, it replaces this template's behaviour
        // entirely.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 dir = caster.m_20154_();
        // Floored at 0.05, so a zero or negative motherSpeed still launches at 0.05.
        float speed = Math.max(0.05f, v.getFloat("motherSpeed", 0.6f));

        CraftedBlockBoltProjectile mother = new CraftedBlockBoltProjectile(level, caster);
        mother.configure(v, "motherBlockVisual", "minecraft:tnt");
        mother.setImpactStats(
                v.getFloat("motherExplosionDamage", 18f),
                v.getFloat("motherExplosionRadius", 4f),
                SpellMakerUtil.resolveParticle(v.getResourceLocation("explosionParticle", "minecraft:explosion_emitter")));
        mother.m_20242_(true);
        // The same origin serves as the spawn point and as the reference for the range check in
        // watchAndSpawnMinis.
        Vec3 origin = caster.m_146892_();
        mother.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        mother.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0.0f);
        level.m_7967_(mother);

        // miniSpawned is a one-element array so every rescheduled lambda shares and increments the
        // same counter. Age starts at 0, so the first mini is attempted on this same tick.
        watchAndSpawnMinis(level, caster, v, mother, origin, dir, 0, new int[]{0}, MAX_FLIGHT_TICKS);
    }

    private void watchAndSpawnMinis(ServerLevel level, LivingEntity caster, ParamValues v,
                                    CraftedBlockBoltProjectile mother, Vec3 origin, Vec3 dir,
                                    int age, int[] miniSpawned, int maxFlightTicks) {
        // If the caster fails m_6084_ or the mother reports m_213877_, the loop ends with no
        // explosion and no further minis. Minis already in flight keep running on their own
        // chains.
        if (!caster.m_6084_() || mother.m_213877_()) return;
        float motherRange = v.getFloat("motherRange", 26f);
        // Either limit ends the flight. If the mother covers 0.6 blocks per tick, the 26-block
        // range ends it near tick 44, long before the 200-tick limit.
        if (age >= maxFlightTicks || mother.m_20182_().m_82554_(origin) >= motherRange) {
            // The position is taken before m_146870_ is called on the mother, so the blast is
            // placed where the mother was last seen.
            Vec3 point = mother.m_20182_();
            mother.m_146870_();
            // This blast reads the explosion params again and deals damage through detonate,
            // separately from the stats given to setImpactStats in cast.
            detonate(level, caster, v, point, v.getFloat("motherExplosionRadius", 4f),
                    v.getFloat("motherExplosionDamage", 18f));
            return;
        }

        ParticleOptions motherParticle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("motherParticle", "minecraft:large_smoke"));
        // Trail particles appear on even ages only, which halves the particle count.
        if (motherParticle != null && age % 2 == 0) {
            Vec3 pos = mother.m_20182_();
            level.m_8767_(motherParticle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 2, 0.15, 0.15, 0.15, 0.01);
        }

        // Floored at 1 so the modulo below never divides by zero.
        int spawnInterval = Math.max(1, v.getInt("spawnIntervalTicks", 6));
        int maxMinis = Math.min(MAX_MINI_ROCKETS, Math.max(0, v.getInt("maxMiniRockets", 5)));
        // With defaults (interval 6, max 5), minis are attempted at ages 0, 6, 12, 18 and 24. The
        // counter advances even when spawnMiniRocket finds no target, so a skipped mini still uses
        // up a slot and its side.
        if (age % spawnInterval == 0 && miniSpawned[0] < maxMinis) {
            spawnMiniRocket(level, caster, v, mother.m_20182_(), dir, miniSpawned[0]);
            miniSpawned[0]++;
        }

        // Re-enters one tick later with age + 1. All other arguments are the same objects, so the
        // params and the counter are read fresh on each tick.
        DelayedTaskScheduler.schedule(
                () -> watchAndSpawnMinis(level, caster, v, mother, origin, dir, age + 1, miniSpawned, maxFlightTicks), 1);
    }

    /**
     * Offsets the mini-rocket to one side of the mother's path, picks its own nearest target
     * within the hunt radius, then homes toward it.
     */
    private void spawnMiniRocket(ServerLevel level, LivingEntity caster, ParamValues v,
                                 Vec3 motherPos, Vec3 motherDir, int index) {
        // Perpendicular-to-travel direction on the horizontal plane, to spawn left or right of center.
        Vec3 flatDir = new Vec3(motherDir.f_82479_, 0, motherDir.f_82481_);
        // A vertical direction has no horizontal part, so +Z is used instead to avoid normalizing
        // a zero vector.
        flatDir = flatDir.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flatDir.m_82541_();
        // Rotating (x, z) to (-z, x) gives the horizontal perpendicular; for flatDir (1, 0, 0),
        // side becomes (0, 0, 1).
        Vec3 side = new Vec3(-flatDir.f_82481_, 0, flatDir.f_82479_);
        float sideOffset = v.getFloat("sideOffset", 1.2f);
        // Even indices go along +side and odd ones along -side. With sideOffset 1.2, index 0 sits
        // 1.2 blocks one way, index 1 sits 1.2 blocks the other way, and so on.
        Vec3 spawnPos = motherPos.m_82549_(side.m_82490_(index % 2 == 0 ? sideOffset : -sideOffset));

        float huntRadius = v.getFloat("miniHuntRadius", 20f);
        // The search is centred on the offset spawn point, not on the mother, so the two sides can
        // pick different targets.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, spawnPos, huntRadius, caster);
        if (target == null) return; // no enemy in range — this mini-rocket just doesn't spawn

        // Clamped to 1..100: a configured 0 gives a single step, and 500 gives 100.
        int maxTicks = Math.min(MAX_MINI_FLIGHT_TICKS, Math.max(1, v.getInt("miniMaxFlightTicks", 60)));
        // The target chosen here is fixed for the whole flight and is never reselected, even if a
        // closer enemy appears.
        miniHomingFlight(level, caster, v, spawnPos, target, 0, maxTicks);
    }

    private void miniHomingFlight(ServerLevel level, LivingEntity caster, ParamValues v,
                                  Vec3 pos, LivingEntity target, int age, int maxTicks) {
        // Ends silently, with no explosion, when the tick budget runs out or when the caster or
        // target fails m_6084_.
        if (!caster.m_6084_() || !target.m_6084_() || age >= maxTicks) return;

        // Speed and hit radius are reread every step, and speed is floored at 0.05 so the mini
        // always makes progress.
        float speed = Math.max(0.05f, v.getFloat("miniSpeed", 1.3f));
        float hitRadius = v.getFloat("miniHitRadius", 0.9f);
        ParticleOptions miniParticle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("miniParticle", "minecraft:end_rod"));

        // Aims at a point half of the target's m_20206_ value above its m_20182_ position.
        Vec3 targetPos = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        Vec3 toTarget = targetPos.m_82546_(pos);
        double distance = toTarget.m_82553_();

        // The hit test runs before moving, so the explosion happens at the current position.
        if (distance <= hitRadius) {
            miniExplode(level, caster, v, pos);
            return;
        }

        // Moves along the unit vector by min(speed, distance). At distance 5 with speed 1.3, the
        // mini moves 1.3 blocks. At distance 1.0, it moves exactly 1.0 and lands on the aim point,
        // so the next call sees distance 0 and explodes.
        Vec3 nextPos = pos.m_82549_(toTarget.m_82490_(1.0 / distance).m_82490_(Math.min(speed, distance)));
        if (miniParticle != null) SpellMakerUtil.spawnParticleLine(level, miniParticle, pos, nextPos, 3);
        DelayedTaskScheduler.schedule(
                () -> miniHomingFlight(level, caster, v, nextPos, target, age + 1, maxTicks), 1);
    }

    /**
     * A mini blast reuses detonate with the mini radius and damage.
     */
    private void miniExplode(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 point) {
        detonate(level, caster, v, point, v.getFloat("miniExplosionRadius", 2.0f), v.getFloat("miniExplosionDamage", 7.0f));
    }

    /**
     * Shows the configured explosion particle if it resolves, always adds one f_123747_ particle,
     * then damages each entity gatherInRadius returns. The caster is passed as both attacker
     * arguments, and the school comes from params.
     */
    private void detonate(ServerLevel level, LivingEntity caster, ParamValues v,
                          Vec3 point, float radius, float damage) {
        ParticleOptions explosionParticle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("explosionParticle", "minecraft:explosion_emitter"));
        if (explosionParticle != null) {
            level.m_8767_(explosionParticle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);
        }
        level.m_8767_(ParticleTypes.f_123747_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);
        String school = v.getString("school", "irons_spellbooks:fire");
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, point, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
        }
    }
}
