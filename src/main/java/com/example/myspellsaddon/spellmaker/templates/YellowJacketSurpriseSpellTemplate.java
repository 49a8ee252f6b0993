/*
 * Fires a burst of hitscan shots from the caster's eye along their look direction, and each shot
 * independently may become an arcing grenade instead. cast() clamps the shot count; fireNext()
 * handles one shot and then schedules itself for the next index, so the burst follows the caster's
 * current aim and stops early once caster.m_6084_() is false. A normal shot damages everything
 * along its line at once and spawns a harmless visual block that is removed after its travel time.
 * A grenade is a block carrying explosion stats, launched with a velocity and gravity solved to
 * reach a landing point, and watchGrenadeFuse polls each tick to remove it if it outlives its
 * flight.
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

public class YellowJacketSurpriseSpellTemplate implements SpellMakerTemplate {

    /** Absolute cap on shots per cast. */
    private static final int MAX_SHOTS = 20;

    @Override
    public String id() {
        return "yellow_jacket_surprise";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.BORDERLANDS;
    }

    @Override
    public String displayName() {
        return "Yellow Jacket Surprise";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("shotBlockVisual", "minecraft:gold_block", "Shot Block Visual"),
                ParamDef.itemParam("grenadeBlockVisual", "minecraft:tnt", "Grenade Block Visual"),
                ParamDef.particleParam("shotParticle", "minecraft:crit", "Shot Particle"),
                ParamDef.particleParam("grenadeParticle", "minecraft:smoke", "Grenade Flight Particle"),
                ParamDef.particleParam("explosionParticle", "minecraft:explosion", "Grenade Explosion Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("shotCount", 10, "Number of Shots (capped at 20)"),
                ParamDef.intParam("shotIntervalTicks", 4, "Ticks Between Shots"),
                ParamDef.floatParam("range", 20f, "Shot Range"),
                ParamDef.floatParam("shotSpeed", 2.5f, "Visual Shot Speed (blocks/tick)"),
                ParamDef.floatParam("collisionThickness", 0.45f, "Shot Collision Thickness"),
                ParamDef.floatParam("shotDamage", 2f, "Damage Per Normal Shot"),
                ParamDef.floatParam("grenadeChance", 0.2f, "Per-Shot Chance This One's a Grenade Instead (0.0-1.0)"),
                ParamDef.intParam("grenadeFlightTicks", 12, "Grenade Flight Duration"),
                ParamDef.floatParam("grenadeArcHeight", 2.0f, "Grenade Arc Height"),
                ParamDef.floatParam("grenadeExplosionRadius", 3.0f, "Grenade Explosion Radius"),
                ParamDef.floatParam("grenadeExplosionDamage", 14f, "Grenade Explosion Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        // Clamped to 1..20, so 0 fires one shot and 50 fires 20.
        int shotCount = Math.min(MAX_SHOTS, Math.max(1, v.getInt("shotCount", 10)));
        fireNext(level, caster, v, 0, shotCount);
    }

    private void fireNext(ServerLevel level, LivingEntity caster, ParamValues v, int index, int total) {
        // The first call uses index 0, so the chain ends after exactly total shots unless the
        // caster check stops it first.
        if (!caster.m_6084_() || index >= total) return;

        // A fresh random draw is made for each shot, so one burst can mix grenades and normal
        // shots.
        float grenadeChance = v.getFloat("grenadeChance", 0.2f);
        // Origin and direction are re-read for every shot, so turning during the burst sweeps the
        // shots.
        Vec3 from = caster.m_146892_();
        Vec3 dir = caster.m_20154_();

        if (level.f_46441_.m_188501_() < grenadeChance) {
            // Grenades land at 60% of the shot range along the look direction.
            float range = v.getFloat("range", 20f);
            // With range 20, the landing point is 12 blocks from the eye along the look vector.
            Vec3 landing = from.m_82549_(dir.m_82490_(range * 0.6));
            // At least 1 tick, so launchGrenade never divides by zero.
            int flightTicks = Math.max(1, v.getInt("grenadeFlightTicks", 12));
            launchGrenade(level, caster, v, from, landing, flightTicks);
        } else {
            // Normal shot: instant damage along the travel line plus a short-lived visual-only projectile block.
            float range = v.getFloat("range", 20f);
            // Floored at 0.05 so the line search always gets a positive width.
            float thickness = Math.max(0.05f, v.getFloat("collisionThickness", 0.45f));
            float damage = v.getFloat("shotDamage", 2f);
            String school = v.getString("school", "irons_spellbooks:evocation");
            ParticleOptions shotParticle = SpellMakerUtil.resolveParticle(
                    v.getResourceLocation("shotParticle", "minecraft:crit"));

            Vec3 to = from.m_82549_(dir.m_82490_(range));
            if (shotParticle != null) {
                SpellMakerUtil.spawnParticleLine(level, shotParticle, from, to, 6);
            }
            // Damage is dealt here, once for each entity returned, with no dependence on the
            // visual block below.
            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
            }

            // Floored at 0.05 so the lifetime division below stays finite.
            float shotSpeed = Math.max(0.05f, v.getFloat("shotSpeed", 2.5f));
            // Travel time plus 2 ticks: range 20 at speed 2.5 gives 8 + 2 = 10 ticks.
            int shotLifeTicks = Math.max(1, Math.round(range / shotSpeed) + 2);
            CraftedBlockBoltProjectile shot = new CraftedBlockBoltProjectile(level, caster);
            shot.configure(v, "shotBlockVisual", "minecraft:gold_block");
            // Zero damage and radius, unlike the grenade's explosion stats, because this shot's
            // hit was already applied above.
            shot.setImpactStats(0f, 0f, null);
            shot.m_20242_(true); // fly straight, no gravity
            shot.setTrailParticle(SpellMakerUtil.resolveParticle(
                    v.getResourceLocation("shotParticle", "minecraft:crit")));
            shot.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
            shot.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, shotSpeed, 0f);
            level.m_7967_(shot);
            // Removes the visual block after shotLifeTicks; the m_213877_() check skips one that
            // is already gone.
            DelayedTaskScheduler.schedule(() -> {
                if (!shot.m_213877_()) shot.m_146870_();
            }, shotLifeTicks);
        }

        int interval = Math.max(1, v.getInt("shotIntervalTicks", 4));
        // The next shot follows after at least 1 tick whether this one was a grenade or not; 10
        // shots at 4 ticks span 36 ticks.
        DelayedTaskScheduler.schedule(() -> fireNext(level, caster, v, index + 1, total), interval);
    }

    /**
     * Launches one arcing grenade block and schedules its fuse watchdog.
     */
    private void launchGrenade(ServerLevel level, LivingEntity caster, ParamValues v,
                               Vec3 start, Vec3 landing, int flightTicks) {
        // Floored at 0.1 so the gravity derived below is always positive.
        float arcHeight = Math.max(0.1f, v.getFloat("grenadeArcHeight", 2.0f));
        float ticks = flightTicks;
        // Gravity chosen so the arc rises by arcHeight at half the flight time: g = 8*h / t^2. The initial
        // vertical velocity is then g*t/2 plus the per-tick vertical offset needed to reach `landing` at tick t.
        float gravity = Math.max(0.005f, (8f * arcHeight) / (ticks * ticks));
        Vec3 delta = landing.m_82546_(start);
        // Constant per-tick horizontal velocity: 12 blocks straight ahead over 12 ticks is 1 block
        // per tick.
        float vx = (float) (delta.f_82479_ / ticks);
        float vz = (float) (delta.f_82481_ / ticks);
        // With the defaults and a level landing, vy = 0.111 × 6 + 0 ≈ 0.667 blocks per tick.
        float vy = (gravity * (ticks / 2f)) + (float) (delta.f_82480_ / ticks);

        CraftedBlockBoltProjectile grenade = new CraftedBlockBoltProjectile(level, caster);
        grenade.configure(v, "grenadeBlockVisual", "minecraft:tnt");
        grenade.setImpactStats(
                v.getFloat("grenadeExplosionDamage", 14f),
                v.getFloat("grenadeExplosionRadius", 3.0f),
                SpellMakerUtil.resolveParticle(v.getResourceLocation("explosionParticle", "minecraft:explosion"))
        );
        // Must be the same gravity used to solve vy above, or the arc will not end at the landing
        // point.
        grenade.setGravity(gravity);
        grenade.setTrailParticle(SpellMakerUtil.resolveParticle(
                v.getResourceLocation("grenadeParticle", "minecraft:smoke")));
        grenade.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        // The velocity is the solved (vx, vy, vz) and is not scaled by shotSpeed.
        grenade.m_20334_(vx, vy, vz);
        level.m_7967_(grenade);

        // Fallback: remove the grenade after a grace period past its intended flight time if it is still around.
        watchGrenadeFuse(level, caster, v, grenade, flightTicks + 40);
    }

    /**
     * Polls once per tick through the scheduler and stops once the grenade is gone or
     * caster.m_6084_() is false. If the caster check stops it, the grenade stays in the level
     * without this watchdog.
     */
    private void watchGrenadeFuse(ServerLevel level, LivingEntity caster, ParamValues v,
                                   CraftedBlockBoltProjectile grenade, int maxAge) {
        if (!caster.m_6084_() || grenade.m_213877_()) return;
        // With the default flight of 12 ticks, maxAge is 52, so a grenade whose f_19797_ reaches
        // 52 is removed here.
        if (grenade.f_19797_ >= maxAge) {
            grenade.m_146870_();
            return;
        }
        DelayedTaskScheduler.schedule(() -> watchGrenadeFuse(level, caster, v, grenade, maxAge), 1);
    }

}
