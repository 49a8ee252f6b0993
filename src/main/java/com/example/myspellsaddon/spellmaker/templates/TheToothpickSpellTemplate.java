/*
 * Launches a timed volley of block-visual missiles from two points beside the caster and detonates
 * each one where its travel ends. The cast method schedules one launch per row and missile index,
 * each launch spawns a missile, and missileTravel then reschedules itself every tick, setting the
 * missile's velocity along a sine-bobbed straight path until the distance reaches the range, when
 * detonate plays particles and damages nearby entities. All tunables are re-read from the shared
 * ParamValues on each call rather than cached, and every stage stops quietly once its caster or
 * missile check fails.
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
 * The Toothpick.
 * <p>
 * Fires two rows of missiles (left + right of the caster). Each missile travels straight
 * ahead along the caster's horizontal look direction with a vertical sine-bob (the two rows
 * bob in opposite phase), then detonates at max range, dealing an explosive burst.
 * Uses min(count, 12) per row.
 */
public class TheToothpickSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound applied after the user value is raised to at least 1, so the total volley is at
     * most 24 missiles.
     */
    private static final int MAX_MISSILES_PER_ROW = 12;

    @Override
    public String id() {
        return "the_toothpick";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.BORDERLANDS;
    }

    @Override
    public String displayName() {
        return "The Toothpick";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("missileBlockVisual", "minecraft:redstone_block", "Missile Block Visual"),
                ParamDef.particleParam("missileParticle", "minecraft:smoke", "Missile Trail Particle"),
                ParamDef.particleParam("explosionParticle", "minecraft:explosion", "Missile Explosion Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("rowSeparation", 1.2F, "Horizontal Distance Between the Two Rows"),
                ParamDef.intParam("missilesPerRow", 5, "Missiles Fired Per Row (capped at 12)"),
                ParamDef.intParam("missileLaunchIntervalTicks", 3, "Ticks Between Each Missile's Launch Within a Row"),
                ParamDef.floatParam("missileRange", 20f, "Missile Max Range"),
                ParamDef.floatParam("missileSpeed", 1.3f, "Missile Forward Speed (blocks/tick)"),
                ParamDef.floatParam("bobAmplitude", 0.6f, "Vertical Bob Amplitude"),
                ParamDef.floatParam("bobPeriodTicks", 10f, "Ticks Per Full Bob Cycle"),
                ParamDef.floatParam("missileDamage", 6f, "Damage Per Missile"),
                ParamDef.floatParam("explosionRadius", 1.8f, "Missile Explosion AoE Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // Shared spell params are appended after the template-specific ones, so those keep their
        // listed order.
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // A bound-spell override replaces this cast entirely; nothing below runs when it reports
        // true.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 origin = caster.m_146892_();
        Vec3 look = caster.m_20154_();
        Vec3 flatLook = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Dropping the vertical part can leave a near-zero vector when the look is almost straight
        // up or down, so that case falls back to +Z instead of normalizing it.
        flatLook = flatLook.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flatLook.m_82541_();
        // A horizontal perpendicular of the flat look; for a look of (0,0,1) it gives (-1,0,0).
        Vec3 right = new Vec3(-flatLook.f_82481_, 0, flatLook.f_82479_);
        float rowSeparation = values.getFloat("rowSeparation", 1.2f);
        // Each row sits half the separation from the eye position, so the default 1.2 puts the
        // rows 0.6 blocks to either side.
        Vec3 leftRowOrigin = origin.m_82546_(right.m_82490_(rowSeparation * 0.5));
        Vec3 rightRowOrigin = origin.m_82549_(right.m_82490_(rowSeparation * 0.5));
        // Clamped into 1..12: a value of 0 still fires one missile per row, 20 fires twelve.
        int missilesPerRow = Math.min(MAX_MISSILES_PER_ROW, Math.max(1, values.getInt("missilesPerRow", 5)));
        int launchInterval = Math.max(1, values.getInt("missileLaunchIntervalTicks", 3));

        for (int i = 0; i < missilesPerRow; i++) {
            // With the defaults of 5 missiles and 3 ticks, launches happen at ticks 0, 3, 6, 9 and
            // 12, and both rows fire together at each.
            int launchDelay = i * launchInterval;
            // The lambdas need an effectively final copy because flatLook was reassigned above.
            Vec3 finalFlatLook = flatLook;
            DelayedTaskScheduler.schedule(() -> launchMissile(level, caster, values, leftRowOrigin, finalFlatLook, 0.0), launchDelay);
            // The PI phase flips the sine, so at any distance the right-row missile's bob mirrors
            // the left one.
            DelayedTaskScheduler.schedule(() -> launchMissile(level, caster, values, rightRowOrigin, finalFlatLook, Math.PI), launchDelay);
        }
    }

    private void launchMissile(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 rowOrigin, Vec3 flatLook, double phaseOffset) {
        // A launch still queued when the caster check fails is simply skipped.
        if (!caster.m_6084_()) return;
        float missileDamage = values.getFloat("missileDamage", 6f);
        String school = values.getString("school", "irons_spellbooks:fire");

        CraftedBlockBoltProjectile missile = new CraftedBlockBoltProjectile(level, caster);
        missile.configure(values, "missileBlockVisual", "minecraft:redstone_block");
        // Impact damage and the direct-hit callback each use half of missileDamage; detonate
        // applies a further half on its own.
        missile.setImpactStats(missileDamage * 0.5f, values.getFloat("explosionRadius", 1.8f),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("explosionParticle", "minecraft:explosion")));
        missile.m_20242_(true);
        missile.setOnDirectHit((serverLevel, target) ->
                SpellMakerUtil.applyDamage(serverLevel, caster, caster, target, missileDamage * 0.5f, school, values));
        missile.m_6034_(rowOrigin.f_82479_, rowOrigin.f_82480_, rowOrigin.f_82481_);
        level.m_7967_(missile);
        // The first travel step runs synchronously at distance 0, so the missile receives a
        // velocity on the tick it spawns.
        missileTravel(level, caster, values, missile, rowOrigin, flatLook, 0.0, phaseOffset);
    }

    private void missileTravel(ServerLevel level, LivingEntity caster, ParamValues values, CraftedBlockBoltProjectile missile,
                               Vec3 rowOrigin, Vec3 flatLook, double traveledSoFar, double phaseOffset) {
        // Ends the tick chain without detonating if the caster check fails or the missile check
        // reports it gone.
        if (!caster.m_6084_() || missile.m_213877_()) return;
        float missileRange = values.getFloat("missileRange", 20f);
        // Speed is floored at 0.05 so every step advances and the chain is bounded by range
        // divided by speed.
        float speed = Math.max(0.05f, values.getFloat("missileSpeed", 1.3f));
        float bobAmplitude = values.getFloat("bobAmplitude", 0.6f);
        // Floored at 1 to keep the sine argument finite; the phase advances with distance
        // travelled, so one bob cycle spans this many blocks.
        float bobPeriod = Math.max(1f, values.getFloat("bobPeriodTicks", 10f));
        ParticleOptions missileParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("missileParticle", "minecraft:smoke"));

        // Distance is clamped to the range, so the final step can never overshoot it.
        double nextTraveled = Math.min(missileRange, traveledSoFar + speed);
        // Detonation happens where the missile currently is, one step short of the clamped range;
        // with range 20 and speed 1.3 it moves 15 times, reaching 19.5, and the next call, which
        // would reach 20, detonates instead.
        if (nextTraveled >= missileRange) {
            Vec3 point = missile.m_20182_();
            missile.m_146870_();
            detonate(level, caster, values, point);
            return;
        }

        // Bob offsets for the current and next distance; with amplitude 0.6 and period 10,
        // distance 2.5 gives +0.6 for the left row and -0.6 for the right.
        double currentBobY = bobAmplitude * Math.sin((2 * Math.PI * traveledSoFar / bobPeriod) + phaseOffset);
        double nextBobY = bobAmplitude * Math.sin((2 * Math.PI * nextTraveled / bobPeriod) + phaseOffset);
        Vec3 currentPos = rowOrigin.m_82549_(flatLook.m_82490_(traveledSoFar)).m_82520_(0, currentBobY, 0);
        Vec3 nextPos = rowOrigin.m_82549_(flatLook.m_82490_(nextTraveled)).m_82520_(0, nextBobY, 0);
        // The difference between two points on the ideal path becomes the velocity, so the motion
        // follows the path from its start instead of building up drift from the missile's actual
        // position.
        missile.m_20256_(nextPos.m_82546_(currentPos));

        if (missileParticle != null) {
            Vec3 pos = missile.m_20182_();
            level.m_8767_(missileParticle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 2, 0.03, 0.03, 0.03, 0.01);
        }
        final double finalTraveled = nextTraveled;
        // Reschedules one tick later with the clamped distance; this recursion is the missile's
        // only driver.
        DelayedTaskScheduler.schedule(() -> missileTravel(level, caster, values, missile, rowOrigin, flatLook, finalTraveled, phaseOffset), 1);
    }

    private void detonate(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 point) {
        ParticleOptions explosionParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("explosionParticle", "minecraft:explosion"));
        if (explosionParticle != null) {
            level.m_8767_(explosionParticle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);
        }
        // This burst of ten particles plays on every detonation, whether or not an explosion
        // particle resolved.
        level.m_8767_(ParticleTypes.f_123759_, point.f_82479_, point.f_82480_, point.f_82481_, 10, 0.2, 0.2, 0.2, 0.02);

        float radius = values.getFloat("explosionRadius", 1.8f);
        String school = values.getString("school", "irons_spellbooks:fire");
        // Every entity the radius query returns takes half of missileDamage, re-read from values
        // at detonation time.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, point, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, values.getFloat("missileDamage", 6f) * 0.5f, school, values);
        }
    }
}
