package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Runtime shot of FRACTURE_POINT. A shot of generation g flies straight for
 * {@code delayBetweenGenerationsTicks}, or until it hits something, then fractures: it explodes
 * with gen1Damage × (1 − damageDecayPerGeneration)^(g−1) over gen1Radius ×
 * (1 − radiusDecayPerGeneration)^(g−1), and below {@code maxGenerations} it scatters
 * {@code shardsPerGeneration} shards of generation g+1 at {@code shardSpeed}, evenly around its
 * heading (its rebound off a struck block), 35 degrees off it. Shards spawn only for a living
 * owner.
 */
public class CraftedFracturePointProjectile extends CraftedImpactProjectile {

    private static final double SHARD_SPREAD = Math.toRadians(35);
    private static final int MAX_GENERATIONS = 6;
    private static final int MAX_SHARDS = 8;

    private ParamValues values;
    private int generation = 1;
    private int maxGenerations = 3;
    private int shards = 2;
    private int fractureTicks = 8;
    private float shardSpeed = 0.6f;

    public CraftedFracturePointProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedFracturePointProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_FRACTURE_POINT.get(), shooter, level);
    }

    /**
     * Configures a shot of {@code generation} (1 for the cast's own shot). Generations are capped
     * at 1-6, shards at 1-8 and the delay at least 1 tick; the decays are read as 0-1.
     */
    public void configure(ParamValues values, int generation) {
        super.configure(values);
        this.values = values;
        this.generation = generation;
        this.maxGenerations = Math.max(1, Math.min(MAX_GENERATIONS, values.getInt("maxGenerations", 3)));
        this.shards = Math.max(1, Math.min(MAX_SHARDS, values.getInt("shardsPerGeneration", 2)));
        this.fractureTicks = Math.max(1, values.getInt("delayBetweenGenerationsTicks", 8));
        this.maxFlightTicks = fractureTicks + 1;
        this.shardSpeed = values.getFloat("shardSpeed", 0.6f);
        float damageKept = 1f - clamp01(values.getFloat("damageDecayPerGeneration", 0.4f));
        float radiusKept = 1f - clamp01(values.getFloat("radiusDecayPerGeneration", 0.3f));
        this.damage = values.getFloat("gen1Damage", 8f) * (float) Math.pow(damageKept, generation - 1);
        this.radius = values.getFloat("gen1Radius", 1.5f) * (float) Math.pow(radiusKept, generation - 1);
    }

    private static float clamp01(float f) {
        return Math.max(0f, Math.min(1f, f));
    }

    @Override
    protected float m_7139_() {
        return 0f;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ || m_213877_()) return;
        if (ticksAlive >= fractureTicks) fracture((ServerLevel) m_9236_(), m_20184_());
    }

    @Override
    protected void impact(ServerLevel level, HitResult result) {
        Vec3 heading = m_20184_();
        if (result instanceof BlockHitResult blockHit) {
            Vec3 normal = Vec3.m_82528_(blockHit.m_82434_().m_122436_());
            heading = heading.m_82546_(normal.m_82490_(2.0 * heading.m_82526_(normal)));
            // Shards start just off the struck face.
            m_146884_(blockHit.m_82450_().m_82549_(normal.m_82490_(0.1)));
        }
        fracture(level, heading);
    }

    private void fracture(ServerLevel level, Vec3 heading) {
        explode(level, damage, radius);
        LivingEntity owner = ownerLiving();
        if (values != null && owner != null && generation < maxGenerations && heading.m_82556_() > 1.0e-6) {
            Vec3 axis = heading.m_82541_();
            Vec3[] basis = GrenadeMath.perpendicularBasis(axis);
            double turn = level.f_46441_.m_188500_() * Math.PI * 2;
            for (int i = 0; i < shards; i++) {
                double a = turn + i * Math.PI * 2 / shards;
                Vec3 dir = axis.m_82490_(Math.cos(SHARD_SPREAD))
                        .m_82549_(basis[0].m_82490_(Math.cos(a) * Math.sin(SHARD_SPREAD)))
                        .m_82549_(basis[1].m_82490_(Math.sin(a) * Math.sin(SHARD_SPREAD)));
                CraftedFracturePointProjectile shard = new CraftedFracturePointProjectile(level, owner);
                shard.configure(values, generation + 1);
                shard.setModelId(getModelId());
                shard.m_6034_(m_20185_(), m_20186_(), m_20189_());
                shard.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, shardSpeed, 0f);
                level.m_7967_(shard);
            }
        }
        m_146870_();
    }
}
