package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Block-visual projectile. It carries a synced {@link BlockState} that
 * describes which block it is shown as.
 *
 * <p>Supports two impact modes via {@link #setBounce}:
 * <ul>
 *   <li>{@code maxBounces = 0} — default single-impact: damage on first contact,
 *       then discard.</li>
 *   <li>{@code maxBounces > 0} — bouncing: reflect off blocks up to N times,
 *       then explode on the next impact.</li>
 * </ul>
 */
public class CraftedBlockBoltProjectile extends ThrowableItemProjectile {

    /**
     * Registered against this class, so the slot id is fixed by registration order among this
     * class's synced data; adding another accessor earlier shifts it.
     */
    private static final EntityDataAccessor<BlockState> DATA_BLOCK_VISUAL =
            SynchedEntityData.m_135353_(CraftedBlockBoltProjectile.class, EntityDataSerializers.f_135034_);

    // -- Stats --
    protected float damage = 10f;
    protected float radius = 3f;
    protected ParticleOptions impactParticle;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;
    protected ParamValues particleValues;

    // Bounce behavior. maxBounces=0 means any contact = explode + discard.
    // maxBounces>0 reflects off blocks until the counter hits the limit, then
    // explodes on the NEXT impact.
    protected int maxBounces = 0;
    /**
     * Counts only block bounces; entity hits never increment it and always end the projectile.
     */
    protected int bouncesUsed = 0;
    /**
     * Applied to the whole reflected vector, so 0.6 turns a speed of 1.0 into 0.6 after one bounce
     * and 0.36 after two.
     */
    protected float bounceRestitution = 0.6f; // velocity kept per bounce

    // ── Hooks: optional callbacks that let callers extend the impact behavior ──
    protected Consumer<Vec3> onBounce;
    protected Consumer<Vec3> onImpactHook;
    protected BiConsumer<ServerLevel, LivingEntity> onDirectHit;
    /** Return true to consume the entity hit: no impact, no damage and the projectile is not discarded. */
    protected BiPredicate<ServerLevel, LivingEntity> onEntityHit;
    /** Per-projectile gravity override. Any negative value keeps the default gravity. */
    protected float customGravity = -1f; // -1 = vanilla
    protected ParticleOptions trailParticle;
    protected int trailIntervalTicks = 1;

    public CraftedBlockBoltProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedBlockBoltProjectile(Level level, LivingEntity shooter) {
        this(ModEntities.CRAFTED_BLOCK_BOLT.get(), level);
        if (shooter != null) this.m_5602_(shooter);
    }

    /** Set which block this projectile renders as. Pass null → STONE fallback. */
    public void setBlockVisual(BlockState state) {
        // Null is replaced with the stone default state so the synced slot never holds null.
        this.f_19804_.m_135381_(DATA_BLOCK_VISUAL, state == null ? Blocks.f_50069_.m_49966_() : state);
    }

    public BlockState getBlockVisual() {
        return this.f_19804_.m_135370_(DATA_BLOCK_VISUAL);
    }

    /** Bounce before exploding. maxBounces=0 → no bounces (default behavior). restitution=velocity retention per bounce. */
    public void setBounce(int maxBounces, float restitution) {
        // Negative counts clamp to 0, which means a single impact. Restitution is not clamped, so
        // values above 1 speed the projectile up.
        this.maxBounces = Math.max(0, maxBounces);
        this.bounceRestitution = restitution;
    }

    // ── Behavior-hook setters (all optional; unset hooks are skipped) ──
    public void setOnBounce(Consumer<Vec3> cb) { this.onBounce = cb; }
    public void setOnImpact(Consumer<Vec3> cb) { this.onImpactHook = cb; }
    public void setOnDirectHit(BiConsumer<ServerLevel, LivingEntity> cb) { this.onDirectHit = cb; }
    public void setOnEntityHit(BiPredicate<ServerLevel, LivingEntity> cb) { this.onEntityHit = cb; }
    public void setGravity(float gravity) { this.customGravity = gravity; }
    public void setTrailParticle(ParticleOptions particle) { this.trailParticle = particle; }
    public void setTrailParticle(ParticleOptions particle, int intervalTicks) {
        this.trailParticle = particle;
        // Clamped to at least 1 so the modulo in tick never divides by zero.
        this.trailIntervalTicks = Math.max(1, intervalTicks);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Particles are sent from the server only; the cast to ServerLevel relies on that check.
        // The tick counter modulo interval gives one burst every interval ticks, for example every
        // 4th tick with an interval of 4.
        if (!this.m_9236_().f_46443_ && trailParticle != null && f_19797_ % trailIntervalTicks == 0) {
            ((ServerLevel) this.m_9236_()).m_8767_(trailParticle, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    2, 0.03, 0.03, 0.03, 0.01);
        }
    }

    public void setImpactStats(float damage, float radius, ParticleOptions impactParticle) {
        this.damage = damage;
        this.radius = radius;
        this.impactParticle = impactParticle;
    }

    @Override
    protected float m_7139_() {
        // Zero is a valid override that gives straight flight; only negative values fall back to
        // the inherited gravity.
        return customGravity >= 0 ? customGravity : super.m_7139_();
    }

    public void configure(ParamValues p, String blockVisualKey, String modeBlockDefault) {
        this.damage       = p.getFloat("damage", 10f);
        this.radius       = p.getFloat("radius", 3f);
        var itemId = SpellMakerUtil.resolveItem(p.getResourceLocation(blockVisualKey, modeBlockDefault));
        var block  = Block.m_49814_(itemId);
        // An item with no block form resolves to air, which would render as nothing, so stone is
        // used instead.
        if (block == Blocks.f_50016_) block = Blocks.f_50069_;
        this.setBlockVisual(block.m_49966_());
        this.impactParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:crit"));
        this.school = p.getString("school", "irons_spellbooks:fire");
        this.damageOverTime = p.getBoolean("damageOverTime", false);
        this.dotDurationTicks = p.getInt("dotDurationTicks", 60);
        this.dotTickInterval = p.getInt("dotTickInterval", 10);
        // Kept so the impact burst can read its particle settings from the same parameters.
        this.particleValues = p;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registers the synced slot with a stone default; it must be defined here before any
        // setBlockVisual call writes to it.
        this.f_19804_.m_135372_(DATA_BLOCK_VISUAL, Blocks.f_50069_.m_49966_());
    }

    @Override
    protected Item m_7881_() {
        // Placeholder default item; the block visual is carried separately.
        return Items.f_41905_;
    }

    @Override
    protected void m_8060_(BlockHitResult blockHit) {
        if (this.m_9236_().f_46443_) return;

        // Bounces happen only while bouncesUsed is below maxBounces, so maxBounces = 2 gives two
        // reflections and explodes on the third block contact.
        if (bouncesUsed < maxBounces) {
            // Reflect off the face normal, then scale the whole velocity by restitution.
            Vec3 normal = Vec3.m_82528_(blockHit.m_82434_().m_122436_());
            Vec3 v = this.m_20184_();
            // Reflect: v' = v - 2 * (v . n) * n
            double dot = v.m_82526_(normal);
            Vec3 reflected = v.m_82546_(normal.m_82490_(2.0 * dot)).m_82490_(bounceRestitution);
            this.m_20256_(reflected);
            // Moving the projectile 0.05 along the normal from the hit point keeps it from
            // colliding with the same face again on the next step.
            this.m_146884_(blockHit.m_82450_().m_82549_(normal.m_82490_(0.05)));
            bouncesUsed++;
            if (onBounce != null) onBounce.accept(blockHit.m_82450_());
            return;
        }

        // Last impact (no bounces left) — explode.
        super.m_8060_(blockHit);
        // Damage is centred on the entity's current position, not on the exact hit location.
        onImpact((ServerLevel) this.m_9236_());
        this.m_146870_();
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        // The super call runs on both sides; only the logic below is restricted to the server.
        super.m_5790_(hit);
        if (this.m_9236_().f_46443_) return;
        ServerLevel sl = (ServerLevel) this.m_9236_();

        LivingEntity direct = (hit.m_82443_() instanceof LivingEntity le) ? le : null;

        // onEntityHit returning true means the hook handled the hit (consume,
        // replace damage etc.) and we should NOT explode or deal damage.
        boolean consumed = direct != null && onEntityHit != null
                && onEntityHit.test(sl, direct);
        // A consumed hit leaves the projectile alive, so it can keep flying and hit again.
        if (consumed) return;

        // Runs before the area damage, so the directly hit entity receives both the hook and the
        // radius damage.
        if (direct != null && onDirectHit != null) {
            onDirectHit.accept(sl, direct);
        }

        onImpact(sl);
        this.m_146870_();
    }

    protected void onImpact(ServerLevel level) {
        double cx = this.m_20185_(), cy = this.m_20186_(), cz = this.m_20189_();

        if (impactParticle != null) {
            if (particleValues != null) {
                SpellMakerUtil.sendParticleBurst(level, cx, cy, cz, particleValues, impactParticle);
            } else {
                level.m_8767_(impactParticle, cx, cy, cz, 12, 0.3, 0.3, 0.3, 0.02);
            }
        }

        // A non-living owner becomes null, and then the filter excludes no one.
        LivingEntity owner = (this.m_19749_() instanceof LivingEntity le) ? le : null;
        var aabb = new AABB(
                cx - radius, cy - radius, cz - radius,
                cx + radius, cy + radius, cz + radius);
        // The box is a cube, so targets near its corners, up to radius times the square root of 3
        // away, are also hit.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, aabb, e -> e != owner);
        for (var t : targets) {
            SpellMakerUtil.applyDamage(level, this, owner, t, damage, school,
                    damageOverTime, dotDurationTicks, dotTickInterval);
        }

        // Runs after damage has been applied, and receives a copy of the impact centre.
        if (onImpactHook != null) onImpactHook.accept(new Vec3(cx, cy, cz));
    }
}
