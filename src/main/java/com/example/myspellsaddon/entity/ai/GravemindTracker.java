/*
 * Keeps a server-wide list of timed fields. When a living entity other than the caster dies inside
 * a field, a spirit is sent from its body toward the nearest living entity within 20 blocks, and
 * it damages that entity when it arrives. arm adds a field, and onServerTick counts every field
 * down, dropping it when its time ends or when its caster is null or fails m_6084_. onDeath reads
 * the same list. The flight is a chain of flySpirit calls, each taking one HomingStepUtil step and
 * handing the next step to DelayedTaskScheduler until the spirit arrives, a stop check fails or
 * 120 steps have run.
 */
package com.example.myspellsaddon.entity.ai;

import com.example.myspellsaddon.spellmaker.HomingStepUtil;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GravemindTracker {

    private GravemindTracker() {}

    /**
     * One armed field. Every value except ticksRemaining is fixed when the field is armed, and
     * onDeath and flySpirit both compare against or check the caster reference.
     */
    private static final class Field {
        final LivingEntity caster;
        final Vec3 centre;
        final double radius;
        final float spiritDamage;
        final float spiritSpeed;
        final float turnStrength;
        final String school;
        int ticksRemaining;
        Field(LivingEntity caster, Vec3 centre, double radius, float spiritDamage, float spiritSpeed, float turnStrength, String school, int ticks) {
            this.caster = caster; this.centre = centre; this.radius = radius;
            this.spiritDamage = spiritDamage; this.spiritSpeed = spiritSpeed;
            this.turnStrength = turnStrength; this.school = school; this.ticksRemaining = ticks;
        }
    }

    private static final List<Field> FIELDS = new ArrayList<>();

    public static void arm(LivingEntity caster, Vec3 centre, double radius, int durationTicks,
            float spiritDamage, float spiritSpeed, float turnStrength, String school) {
        // Durations below 1 are raised to 1, so a field armed with 0 or a negative time is removed
        // on the next end-phase server tick.
        FIELDS.add(new Field(caster, centre, radius, spiritDamage, spiritSpeed, turnStrength, school, Math.max(1, durationTicks)));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase, so each field loses one tick per server tick. removeIf
        // decrements and removes in the same pass.
        if (event.phase != TickEvent.Phase.END || FIELDS.isEmpty()) return;
        FIELDS.removeIf(f -> {
            f.ticksRemaining--;
            return f.ticksRemaining <= 0 || f.caster == null || !f.caster.m_6084_();
        });
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.m_9236_().f_46443_ || FIELDS.isEmpty()) return;
        // Only the first field that contains the death site acts, because every path past the
        // radius test ends with break. Overlapping fields therefore send at most one spirit per
        // death.
        for (Field f : FIELDS) {
            if (dead == f.caster) continue;
            // Squared distance is compared with the squared radius. For example, with radius 6, a
            // death 5 blocks away gives 25 <= 36 and passes.
            double dSq = dead.m_20182_().m_82557_(f.centre);
            if (!(dSq <= f.radius * f.radius)) continue;
            // Spirit flies to nearest living within 20 blocks (excluding caster)
            if (!(dead.m_9236_() instanceof ServerLevel sl)) break;
            // The caster is passed as the entity to leave out. A null result, or the dead body
            // itself, sends no spirit.
            LivingEntity nextVictim = SpellMakerUtil.findNearestLiving(sl, dead.m_20182_(), 20.0, f.caster);
            if (nextVictim == null || nextVictim == dead) break;
            // The spirit starts at half the dead entity's m_20206_ above its position. Its first
            // heading is the unit vector from there to the victim's m_146892_ point.
            Vec3 from = dead.m_20182_().m_82520_(0, dead.m_20206_() * 0.5, 0);
            Vec3 launchHeading = nextVictim.m_146892_().m_82546_(from).m_82541_();
            flySpirit(sl, f, nextVictim, from, launchHeading, 0);
            break;
        }
    }

    private static void flySpirit(ServerLevel sl, Field f, LivingEntity target,
            Vec3 pos, Vec3 heading, int tick) {
        // Each call checks the caster, the target and the step count again. The chain ends quietly
        // when either entity fails m_6084_, or once steps 0 to 119 have run.
        if (f.caster == null || !f.caster.m_6084_() || !target.m_6084_() || tick >= 120) return;
        ParticleOptions particle = ParticleTypes.f_123746_;
        // The heading is turned toward the target's current m_146892_ point on every step, so the
        // spirit follows a moving target at the field's speed and turn strength.
        HomingStepUtil.Step step = HomingStepUtil.step(pos, heading, target.m_146892_(), f.spiritSpeed, f.turnStrength);
        sl.m_8767_(particle, step.position.f_82479_, step.position.f_82480_, step.position.f_82481_, 3, 0.05, 0.05, 0.05, 0.01);
        if (step.arrived) {
            // On arrival, the damage source carries the caster in both entity slots, and no
            // further step is scheduled.
            target.m_6469_(sl.m_269111_().m_269104_(f.caster, f.caster), f.spiritDamage);
            return;
        }
        // The lambda carries the new position and heading forward, so each spirit's state lives
        // only in this chain of calls.
        DelayedTaskScheduler.schedule(() -> flySpirit(sl, f, target, step.position, step.heading, tick + 1), 1);
    }
}
