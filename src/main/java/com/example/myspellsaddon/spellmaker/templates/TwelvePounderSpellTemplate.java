/*
 * Fires a bouncing cannonball spell: cast() computes a tilted launch direction, configures a
 * CraftedBlockBoltProjectile with gravity, bounce, trail, impact stats and two callbacks, spawns
 * it, and starts watchFuse. watchFuse reschedules itself every tick through DelayedTaskScheduler,
 * carrying the age as an argument; when the age reaches the clamped fuse it removes the ball and
 * calls detonate at the ball's last position. Bounce particles and direct-hit damage run inside
 * callbacks the projectile invokes, and they read from the same ParamValues captured at cast time.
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
 * "The 12 Pounder" — lobs a block-visual cannonball in an arc under gravity that bounces a
 * configurable number of times, deals direct-hit damage to entities it strikes, and is forced to
 * detonate in an AoE explosion once its fuse runs out.
 *
 * <p>The fuse is watched here through a {@link DelayedTaskScheduler} chain rather than by the
 * projectile itself.</p>
 */
public class TwelvePounderSpellTemplate implements SpellMakerTemplate {

    /**
     * Cap on maxBounces, quoted in the param label.
     */
    private static final int MAX_BOUNCES_CAP = 12;
    /**
     * Cap on fuseTicks, quoted in the param label; 400 ticks is 20 seconds at the standard 20
     * ticks per second.
     */
    private static final int MAX_FUSE_TICKS = 400;

    @Override public String id() { return "twelve_pounder"; }
    @Override public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }
    @Override public String displayName() { return "The 12 Pounder"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("ballBlockVisual", "minecraft:black_concrete", "Cannonball Block Visual"),
                ParamDef.particleParam("trailParticle", "minecraft:smoke", "Cannonball Trail Particle"),
                ParamDef.particleParam("bounceParticle", "minecraft:poof", "Bounce Impact Particle"),
                ParamDef.particleParam("explosionParticle", "minecraft:explosion_emitter", "Final Explosion Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("launchSpeed", 1.4f, "Initial Launch Speed"),
                ParamDef.floatParam("launchAngleDegrees", 35.0f, "Launch Arc Angle Above Look Direction"),
                ParamDef.floatParam("gravity", 0.05f, "Downward Acceleration Per Tick"),
                ParamDef.intParam("maxBounces", 2, "Max Bounces Before Detonating (capped at " + MAX_BOUNCES_CAP + ")"),
                ParamDef.floatParam("bounceRestitution", 0.6f, "Velocity Retained Per Bounce (energy loss)"),
                ParamDef.intParam("fuseTicks", 100, "Max Fuse Before Forced Detonation (ticks, capped at " + MAX_FUSE_TICKS + ")"),
                ParamDef.floatParam("directHitDamage", 12.0f, "Damage on Direct Entity Impact (also detonates)"),
                ParamDef.floatParam("explosionRadius", 4.5f, "Final Explosion AoE Radius"),
                ParamDef.floatParam("explosionDamage", 22.0f, "Final Explosion Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 origin = caster.m_146892_();
        Vec3 look = caster.m_20154_();
        // Floored at 0.05 so a zero or negative speed still gives the ball forward motion.
        float launchSpeed = Math.max(0.05f, values.getFloat("launchSpeed", 1.4f));
        float launchAngleDeg = values.getFloat("launchAngleDegrees", 35.0f);

        // Aim flat along the look direction, then tilt up by launchAngleDeg for a ballistic arc.
        Vec3 flatLook = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // Looking straight up or down leaves almost no horizontal component, so the aim falls back
        // to +Z instead of normalising a near-zero vector.
        flatLook = flatLook.m_82556_() < 1.0e-4 ? new Vec3(0.0, 0.0, 1.0) : flatLook.m_82541_();
        double pitchRad = Math.toRadians(launchAngleDeg);
        // Blends the flat heading with straight up: at the default 35 degrees, facing +X, the
        // direction is about (0.819, 0.574, 0); the caster's own vertical look angle plays no
        // part.
        Vec3 launchDir = flatLook.m_82490_(Math.cos(pitchRad)).m_82549_(new Vec3(0.0, 1.0, 0.0).m_82490_(Math.sin(pitchRad))).m_82541_();

        // maxBounces is clamped to [0, 12] and fuseTicks to [1, 400], so 20 bounces become 12 and
        // a fuse of 0 becomes 1.
        int maxBounces = Math.min(MAX_BOUNCES_CAP, Math.max(0, values.getInt("maxBounces", 2)));
        int fuseTicks = Math.min(MAX_FUSE_TICKS, Math.max(1, values.getInt("fuseTicks", 100)));
        // Resolved once here and captured by the bounce callback; a null result just skips the
        // bounce particles.
        ParticleOptions bounceParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("bounceParticle", "minecraft:poof"));

        CraftedBlockBoltProjectile ball = new CraftedBlockBoltProjectile(level, caster);
        ball.configure(values, "ballBlockVisual", "minecraft:black_concrete");
        // Explosion damage, radius and particle are also handed to the projectile, while detonate
        // below reads the same keys for the fuse explosion.
        ball.setImpactStats(values.getFloat("explosionDamage", 22.0f), values.getFloat("explosionRadius", 4.5f),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("explosionParticle", "minecraft:explosion_emitter")));
        ball.setGravity(Math.max(0.0f, values.getFloat("gravity", 0.05f)));
        ball.setTrailParticle(SpellMakerUtil.resolveParticle(values.getResourceLocation("trailParticle", "minecraft:smoke")));
        ball.setBounce(maxBounces, values.getFloat("bounceRestitution", 0.6f));
        ball.setOnBounce(point -> {
            if (bounceParticle != null) level.m_8767_(bounceParticle, point.f_82479_, point.f_82480_, point.f_82481_, 12, 0.3, 0.1, 0.3, 0.03);
        });
        // School and direct-hit damage are read when the hit happens, from the values captured at
        // cast.
        ball.setOnDirectHit((serverLevel, target) -> {
            String school = values.getString("school", "irons_spellbooks:fire");
            SpellMakerUtil.applyDamage(serverLevel, caster, caster, target, values.getFloat("directHitDamage", 12.0f), school, values);
        });
        ball.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        // Shot along launchDir at launchSpeed with zero inaccuracy, so the arc depends only on the
        // params.
        ball.m_6686_(launchDir.f_82479_, launchDir.f_82480_, launchDir.f_82481_, launchSpeed, 0.0f);
        level.m_7967_(ball);

        watchFuse(level, caster, values, ball, fuseTicks, 0);
    }

    /** Checks each tick whether the ball is still in play; stops if the caster died or the ball was
     *  already removed, otherwise discards the ball and detonates once the fuse has run out. */
    private void watchFuse(ServerLevel level, LivingEntity caster, ParamValues values, CraftedBlockBoltProjectile ball,
                           int fuseTicks, int age) {
        // The chain ends without detonating if the caster has died or the ball has already been
        // removed by any other path.
        if (!caster.m_6084_() || ball.m_213877_()) return;

        // With a fuse of 100 this branch runs on the 101st call, about 100 ticks after launch; the
        // position is read before the ball is discarded.
        if (age >= fuseTicks) {
            Vec3 point = ball.m_20182_();
            ball.m_146870_();
            detonate(level, caster, values, point);
            return;
        }

        DelayedTaskScheduler.schedule(() -> watchFuse(level, caster, values, ball, fuseTicks, age + 1), 1);
    }

    private void detonate(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 point) {
        ParticleOptions explosionParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("explosionParticle", "minecraft:explosion_emitter"));
        if (explosionParticle != null) {
            level.m_8767_(explosionParticle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        }
        // A second, fixed particle burst is always sent at the point, whether or not the
        // configured one resolved.
        level.m_8767_(ParticleTypes.f_123747_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);

        float radius = values.getFloat("explosionRadius", 4.5f);
        float damage = values.getFloat("explosionDamage", 22.0f);
        String school = values.getString("school", "irons_spellbooks:fire");
        // Every living entity gathered within explosionRadius of the point takes the full
        // explosionDamage, with no falloff by distance.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, point, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }
}
