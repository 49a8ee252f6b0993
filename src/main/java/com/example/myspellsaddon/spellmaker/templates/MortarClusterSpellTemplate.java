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
 * A crafted heavy-artillery shell — Unique. The shell is launched on a gravity arc toward
 * the aim point; at {@code apexFraction} of its flight (or on an earlier hit or landing) it
 * air-bursts into a ring of bomblets, each its own {@link CraftedBlockBoltProjectile} with
 * its own gravity and explosion stats.
 */
public class MortarClusterSpellTemplate implements SpellMakerTemplate {

    private static final int MAX_BOMBLETS = 10;
    private static final int MAX_FLIGHT_TICKS = 100;

    @Override public String id() { return "mortar_cluster"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Mortar Cluster"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("shellBlockVisual", "minecraft:tnt", "Shell Block Visual"),
                ParamDef.itemParam("bombletBlockVisual", "minecraft:cobblestone", "Bomblet Block Visual"),
                ParamDef.particleParam("shellTrailParticle", "minecraft:smoke", "Shell Trail Particle"),
                ParamDef.particleParam("airburstParticle", "minecraft:cloud", "Air-Burst Particle"),
                ParamDef.particleParam("explosionParticle", "minecraft:explosion", "Bomblet Explosion Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("range", 24f, "Targeting Range"),
                // Total flight time to the aim point; the arc is derived from this and arcHeight below.
                ParamDef.intParam("flightTicks", 30, "Intended Total Flight Time to the Aim Point (capped at " + MAX_FLIGHT_TICKS + ")"),
                ParamDef.floatParam("arcHeight", 4f, "Arc Height"),
                // Fraction of flightTicks at which the shell air-bursts.
                ParamDef.floatParam("apexFraction", 0.5f, "Fraction of Flight Time Before Air-Bursting (0.0-1.0, 0.5 is roughly the true apex)"),
                ParamDef.intParam("bombletCount", 6, "Bomblets Released on Air-Burst (capped at " + MAX_BOMBLETS + ")"),
                ParamDef.floatParam("bombletSpreadSpeed", 0.5f, "Outward Speed Given to Each Bomblet"),
                ParamDef.floatParam("bombletGravity", 0.05f, "Bomblet Downward Acceleration Per Tick"),
                ParamDef.floatParam("bombletExplosionRadius", 2.5f, "Bomblet Explosion Radius"),
                ParamDef.floatParam("bombletExplosionDamage", 9f, "Bomblet Explosion Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    /**
     * The shell launches immediately and arcs toward the aim point. Once it resolves —
     * via a direct hit, a landing, or reaching the apex timer, whichever comes first —
     * it air-bursts exactly once (a boolean guard), releasing bomblets that fall on
     * their own gravity constant.
     */
    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 origin = caster.m_146892_();
        float range = values.getFloat("range", 24f);
        Vec3 landing = SpellMakerUtil.getTargetedPoint(level, caster, range);

        // At least 2 ticks, since t divides velocities and gravity; capped to bound the apex
        // watcher.
        int flightTicks = Math.min(MAX_FLIGHT_TICKS, Math.max(2, values.getInt("flightTicks", 30)));
        float arcHeight = Math.max(0.1f, values.getFloat("arcHeight", 4f));
        float t = flightTicks;
        // Gravity solved from arcHeight and the flight time.
        float gravity = Math.max(0.005f, (8f * arcHeight) / (t * t));
        Vec3 delta = landing.m_82546_(origin);
        // Constant horizontal speed covers the distance in exactly flightTicks.
        float vx = (float) (delta.f_82479_ / t);
        float vz = (float) (delta.f_82481_ / t);
        // Standard projectile-under-constant-gravity solve: vy0 = (dy + ½gt²) / t.
        float vy = (gravity * (t / 2f)) + (float) (delta.f_82480_ / t);

        // One-element array so the lambdas and the watcher share one mutable flag; whichever
        // resolves first sets it and the rest return.
        boolean[] resolved = {false};
        CraftedBlockBoltProjectile shell = new CraftedBlockBoltProjectile(level, caster);
        shell.configure(values, "shellBlockVisual", "minecraft:tnt");
        // The shell does no damage of its own — everything damaging comes from the bomblets.
        shell.setImpactStats(0f, 0f, null);
        shell.setGravity(gravity);
        shell.setTrailParticle(SpellMakerUtil.resolveParticle(values.getResourceLocation("shellTrailParticle", "minecraft:smoke")));
        // A direct hit and a landing resolve the same way — whichever happens first wins.
        shell.setOnDirectHit((serverLevel, target) -> {
            if (resolved[0]) return;
            resolved[0] = true;
            // Bursts at the shell's own position, since a direct hit gives no impact point.
            airburst(serverLevel, caster, values, shell.m_20182_());
        });
        shell.setOnImpact(point -> {
            if (resolved[0]) return;
            resolved[0] = true;
            airburst(level, caster, values, point);
        });
        shell.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        shell.m_20334_(vx, vy, vz);
        level.m_7967_(shell);

        // Apex-timed airburst after apexFraction of the intended flight time.
        float apexFraction = Math.max(0.05f, Math.min(1f, values.getFloat("apexFraction", 0.5f)));
        // E.g. 30 ticks × 0.5 gives 15; at least 1 tick.
        int apexTicks = Math.max(1, Math.round(flightTicks * apexFraction));
        watchApex(level, caster, values, shell, resolved, apexTicks, 0);
    }

    /** Plain per-tick countdown that bursts the shell once apexTicks is reached. */
    private void watchApex(ServerLevel level, LivingEntity caster, ParamValues values,
                           CraftedBlockBoltProjectile shell, boolean[] resolved, int apexTicks, int age) {
        // Stops if the caster died or the shell was already removed or resolved by a hit.
        if (!caster.m_6084_() || shell.m_213877_() || resolved[0]) return;
        if (age >= apexTicks) {
            // The flag is set before discarding, so any impact callback from removal is ignored.
            resolved[0] = true;
            Vec3 point = shell.m_20182_();
            shell.m_146870_();
            airburst(level, caster, values, point);
            return;
        }
        DelayedTaskScheduler.schedule(() -> watchApex(level, caster, values, shell, resolved, apexTicks, age + 1), 1);
    }

    /** Spawns and launches the bomblets. */
    private void airburst(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 point) {
        ParticleOptions airburstParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("airburstParticle", "minecraft:cloud"));
        if (airburstParticle != null) {
            level.m_8767_(airburstParticle, point.f_82479_, point.f_82480_, point.f_82481_, 20, 0.4, 0.2, 0.4, 0.03);
        }
        // A second, fixed particle always plays, even when the configured one fails to resolve.
        level.m_8767_(ParticleTypes.f_123747_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);

        int bombletCount = Math.min(MAX_BOMBLETS, Math.max(1, values.getInt("bombletCount", 6)));
        float spreadSpeed = Math.max(0.05f, values.getFloat("bombletSpreadSpeed", 0.5f));
        float bombletGravity = Math.max(0f, values.getFloat("bombletGravity", 0.05f));
        for (int i = 0; i < bombletCount; i++) {
            // Even horizontal spread with a small upward kick.
            double angle = i * Math.PI * 2.0 / bombletCount;
            // Normalised so the upward kick of 0.1 only slightly tilts the direction and speed is
            // exactly spreadSpeed.
            Vec3 dir = new Vec3(Math.cos(angle), 0.1, Math.sin(angle)).m_82541_();
            CraftedBlockBoltProjectile bomblet = new CraftedBlockBoltProjectile(level, caster);
            bomblet.configure(values, "bombletBlockVisual", "minecraft:cobblestone");
            bomblet.setImpactStats(
                    values.getFloat("bombletExplosionDamage", 9f),
                    values.getFloat("bombletExplosionRadius", 2.5f),
                    SpellMakerUtil.resolveParticle(values.getResourceLocation("explosionParticle", "minecraft:explosion")));
            // Zero gravity is allowed, so bomblets may fly straight and rely on the fuse.
            bomblet.setGravity(bombletGravity);
            bomblet.m_6034_(point.f_82479_, point.f_82480_, point.f_82481_);
            bomblet.m_20256_(dir.m_82490_(spreadSpeed));
            level.m_7967_(bomblet);

            // Each bomblet gets its own fuse watcher.
            watchBombletFuse(level, caster, values, bomblet, 0);
        }
    }

    /** Fuse: discards a bomblet that is still around after 200 ticks. */
    private void watchBombletFuse(ServerLevel level, LivingEntity caster, ParamValues values,
                                  CraftedBlockBoltProjectile bomblet, int age) {
        // A dead caster ends the watch without discarding the bomblet.
        if (!caster.m_6084_() || bomblet.m_213877_()) return;
        if (age >= 200) {
            bomblet.m_146870_();
            return;
        }
        DelayedTaskScheduler.schedule(() -> watchBombletFuse(level, caster, values, bomblet, age + 1), 1);
    }
}
