/*
 * Thrown grenade that reflects off blocks and entities at 0.55 restitution, rolls a random effect
 * on each of its first three bounces, and on the fourth bounce or after 200 passes runs a
 * zero-power explosion and damages living entities in a cube around itself. The rolls are a 1.5×
 * speed boost, arming a 1.5× damage boost, splitting off two MirvSubGrenadeProjectile at ±25°, or
 * nothing. hasExploded guards both the hit handler and m_8119_, so the final blast runs once.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class DiceRollGrenadeProjectile extends ThrowableItemProjectile {

    /**
     * Becomes 52.5 when the damage boost is armed; once armed it stays armed.
     */
    private static final float BASE_DAMAGE = 35.0f;
    private static final float RADIUS      = 3.0f;
    /**
     * The fourth counted hit explodes instead of rolling, so at most three rolls happen.
     */
    private static final int   MAX_BOUNCES = 4;
    private static final float BOUNCE_RESTITUTION = 0.55f;
    private static final int   LIFETIME_TICKS = 200; // explodes after 10 seconds regardless

    private int bounceCount = 0;
    private int ticksAlive  = 0;
    private boolean damageBoostArmed = false;
    private boolean hasExploded = false;

    public DiceRollGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public DiceRollGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.DICE_ROLL_GRENADE.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.DICE_ROLL_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.06f;
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (m_9236_().f_46443_) return;
        if (hasExploded) return;

        if (result instanceof BlockHitResult bhr) {
            var normal = Vec3.m_82528_(bhr.m_82434_().m_122436_());
            bounceOffSurface(normal);
        } else if (result instanceof EntityHitResult) {
            // For an entity the normal is the grenade's own unit velocity, so v − 2(v·n)n = −v: it
            // flies straight back at 0.55 of its speed.
            bounceOffSurface(this.m_20184_().m_82541_());
        }

        // Block and entity hits both count toward MAX_BOUNCES.
        registerBounce((ServerLevel) m_9236_());
    }

    /**
     * Left empty, so this hook adds nothing for entity hits; they are handled in m_6532_.
     */
    @Override
    protected void m_5790_(EntityHitResult result) {}

    private void bounceOffSurface(Vec3 n) {
        Vec3 v = this.m_20184_();
        double vDotN = v.m_82526_(n);
        // Example: moving at (0.5,−1,0) into a face with normal (0,1,0) gives dot −1, reflection
        // (0.5,1,0), scaled to (0.275,0.55,0).
        Vec3 reflected = v.m_82546_(n.m_82490_(2 * vDotN)).m_82490_(BOUNCE_RESTITUTION);
        this.m_20256_(reflected);
        this.m_6034_(
                this.m_20185_() + n.f_82479_ * 0.05,
                this.m_20186_() + n.f_82480_ * 0.05,
                this.m_20189_() + n.f_82481_ * 0.05);
    }

    private void registerBounce(ServerLevel serverLevel) {
        bounceCount++;
        if (bounceCount >= MAX_BOUNCES) {
            finalExplode(serverLevel);
            return;
        }
        int roll = this.f_19796_.m_188503_(4);
        switch (roll) {
            // Applied after restitution, so the speed ends at 0.55 × 1.5 = 0.825 of the speed
            // before the hit.
            case 0 -> this.m_20256_(this.m_20184_().m_82490_(1.5)); // +50% speed
            case 1 -> damageBoostArmed = true;                       // arm +50% damage
            case 2 -> split(serverLevel);                            // spawn 2 mini grenades
            case 3 -> { /* normal — just keep bouncing */ }
        }
    }

    private void split(ServerLevel serverLevel) {
        LivingEntity owner = (this.m_19749_() instanceof LivingEntity le) ? le : null;
        Vec3 base = this.m_20184_();
        // At speed 0.1 or less (squared 0.01) the direction is unreliable, so the split falls back
        // to (0,0,1).
        Vec3 baseNorm = base.m_82556_() > 0.01 ? base.m_82541_() : new Vec3(0, 0, 1);
        double[] spreadAngles = {+25.0, -25.0};
        for (double angleDeg : spreadAngles) {
            double rad = Math.toRadians(angleDeg);
            double cosA = Math.cos(rad);
            double sinA = Math.sin(rad);
            // Rotates the first and third components by the angle and keeps the middle one, a turn
            // about that axis which preserves length; each mini starts at the grenade's position
            // with speed 1.
            Vec3 dir = new Vec3(
                    baseNorm.f_82479_ * cosA - baseNorm.f_82481_ * sinA,
                    baseNorm.f_82480_,
                    baseNorm.f_82479_ * sinA + baseNorm.f_82481_ * cosA
            );
            MirvSubGrenadeProjectile mini = new MirvSubGrenadeProjectile(m_9236_(), owner);
            mini.m_6034_(this.m_20185_(), this.m_20186_(), this.m_20189_());
            mini.m_20256_(dir.m_82490_(1.0));
            serverLevel.m_7967_(mini);
        }
    }

    private void finalExplode(ServerLevel serverLevel) {
        hasExploded = true;
        double x = this.m_20185_(), y = this.m_20186_(), z = this.m_20189_();
        // The vanilla explosion here is for visuals and sound only; at zero power it breaks no
        // blocks and hurts or pushes no entities. Damage is applied separately below.
        serverLevel.m_255391_(this, x, y, z, 0.0f, false, Level.ExplosionInteraction.NONE);
        LivingEntity owner = (this.m_19749_() instanceof LivingEntity le) ? le : null;
        DamageSource src = this.m_269291_().m_269036_(this, owner);
        float dmg = damageBoostArmed ? BASE_DAMAGE * 1.5f : BASE_DAMAGE;
        // Cube of half-width RADIUS, owner excluded; damage goes through hurt calls rather than
        // the explosion.
        AABB aoe = new AABB(x - RADIUS, y - RADIUS, z - RADIUS, x + RADIUS, y + RADIUS, z + RADIUS);
        List<LivingEntity> targets = serverLevel.m_6443_(
                LivingEntity.class, aoe, e -> e != owner);
        for (LivingEntity t : targets) {
            t.m_6469_(src, dmg);
        }
        this.m_146870_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ || hasExploded) return;
        // Slow down on ground
        if (this.m_20096_()) {
            Vec3 motion = this.m_20184_();
            // Scales the first and third velocity components by 0.9 on each pass while m_20096_()
            // holds, so that motion decays by 10% per pass.
            this.m_20256_(motion.m_82542_(0.9, 1.0, 0.9));
        }
        ticksAlive++;
        // After 200 passes the grenade explodes even with bounces left; hasExploded then makes
        // later passes return early.
        if (ticksAlive >= LIFETIME_TICKS) {
            finalExplode((ServerLevel) m_9236_());
        }
    }
}
