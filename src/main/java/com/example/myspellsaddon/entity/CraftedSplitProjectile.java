package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SplitPatterns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Runtime bomb of CLUSTER_SPLIT: explodes like an impact shot on its first hit, then scatters
 * {@code splitCount} {@link CraftedSplitSubProjectile}s from that point, laid out by its
 * {@code splitPattern} (one of {@link SplitPatterns#ALL}, ring by default):
 * <ul>
 *   <li>ring: evenly around the point;</li>
 *   <li>cone: a fan of 60 degrees ahead, along the bomb's heading;</li>
 *   <li>cross: along four arms, ahead, behind and to each side, further pieces landing nearer;</li>
 *   <li>star: evenly around, every other piece landing at half the distance;</li>
 *   <li>random: any way round, at random distances.</li>
 * </ul>
 * The pieces fly level outward and slightly down, so from half a block up they come down about
 * {@link #PIECE_REACH} blocks away (times their share of the reach). Pieces spawn only for a
 * living owner.
 */
public class CraftedSplitProjectile extends CraftedImpactProjectile {

    /** Blocks from the split point where a piece of full reach comes down. */
    static final double PIECE_REACH = 4.0;
    private static final float PIECE_SPEED = 0.7f;
    /** Height above the struck face the pieces start at. */
    private static final double PIECE_LIFT = 0.5;
    private static final int MAX_PIECES = 16;

    protected int splitCount = 3;
    protected float secondaryDamage = 6f;
    protected float secondaryRadius = 1.8f;
    protected Item secondaryVisual;
    protected String splitPattern = "ring";

    public CraftedSplitProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedSplitProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_SPLIT.get(), shooter, level);
    }

    /**
     * The impact values (the bomb's own blast), plus {@code splitCount} (1-16),
     * {@code secondaryDamage}, {@code secondaryRadius}, {@code secondaryVisual} and
     * {@code splitPattern}; an unknown pattern scatters as a ring.
     */
    @Override
    public void configure(ParamValues values) {
        super.configure(values);
        // Clamped to 1-16 pieces; e.g. a requested 40 gives 16 and 0 gives 1.
        this.splitCount = Math.max(1, Math.min(MAX_PIECES, values.getInt("splitCount", 3)));
        this.secondaryDamage = values.getFloat("secondaryDamage", 6f);
        this.secondaryRadius = values.getFloat("secondaryRadius", 1.8f);
        this.secondaryVisual = SpellMakerUtil.resolveItem(values.getResourceLocation("secondaryVisual", "minecraft:snowball"));
        String pattern = values.getString("splitPattern", "ring");
        // Any pattern name not listed in SplitPatterns.ALL falls back to ring.
        this.splitPattern = Arrays.asList(SplitPatterns.ALL).contains(pattern) ? pattern : "ring";
    }

    @Override
    protected void impact(ServerLevel level, HitResult result) {
        Vec3 from = m_20182_();
        if (result instanceof BlockHitResult blockHit) {
            // On a block hit, pieces start PIECE_LIFT off the struck face along its normal, so the
            // downward slope in pieceDirections has that height to fall. On an entity hit they
            // start at the bomb's position.
            Vec3 normal = Vec3.m_82528_(blockHit.m_82434_().m_122436_());
            from = blockHit.m_82450_().m_82549_(normal.m_82490_(PIECE_LIFT));
        }
        // The bomb's own blast uses its own position, not the lifted start point.
        explode(level, damage, radius);
        LivingEntity owner = ownerLiving();
        if (owner != null) {
            for (Vec3 dir : pieceDirections(splitPattern, splitCount, m_20184_(), level.f_46441_)) {
                CraftedSplitSubProjectile piece = new CraftedSplitSubProjectile(level, owner);
                piece.setVisual(secondaryVisual, secondaryDamage, secondaryRadius, impactParticle, school);
                piece.setDamageOverTime(damageOverTime, dotDurationTicks, dotTickInterval);
                piece.setParticleValues(particleValues);
                piece.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
                // Pieces get no random spread. Every direction comes from pieceDirections.
                piece.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, PIECE_SPEED, 0f);
                level.m_7967_(piece);
            }
        }
        // The bomb is removed whether or not pieces were spawned.
        m_146870_();
    }

    /**
     * The flight direction of each piece for a pattern; {@code heading} is the bomb's motion,
     * whose level part sets "ahead".
     */
    static List<Vec3> pieceDirections(String pattern, int count, Vec3 heading, RandomSource random) {
        // A heading with no level part, such as falling straight down, takes ahead as angle 0,
        // along +x.
        double ahead = Math.abs(heading.f_82479_) + Math.abs(heading.f_82481_) < 1.0e-6
                ? 0 : Math.atan2(heading.f_82481_, heading.f_82479_);
        List<Vec3> dirs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double angle, reach;
            switch (pattern) {
                case "cone" -> {
                    // The fan is spread evenly from -30 to +30 degrees. Five pieces go at -30,
                    // -15, 0, 15 and 30 degrees; a single piece goes straight ahead.
                    angle = ahead + (count == 1 ? 0 : Math.toRadians(-30 + 60.0 * i / (count - 1)));
                    reach = 1;
                }
                case "cross" -> {
                    angle = ahead + (i % 4) * Math.PI / 2;
                    // Integer division groups pieces in fours. With 8 pieces, the first four reach
                    // 1 and the next four 0.5; a third group would reach 1/3.
                    reach = 1.0 / (1 + i / 4);
                }
                case "star" -> {
                    angle = ahead + i * Math.PI * 2 / count;
                    reach = i % 2 == 0 ? 1 : 0.5;
                }
                case "random" -> {
                    angle = random.m_188500_() * Math.PI * 2;
                    // Reach runs from 0.4 to 1.2, and the angle ignores the heading.
                    reach = 0.4 + random.m_188500_() * 0.8;
                }
                default -> {
                    angle = ahead + i * Math.PI * 2 / count;
                    reach = 1;
                }
            }
            // Falling PIECE_LIFT over reach * PIECE_REACH of level flight.
            dirs.add(new Vec3(Math.cos(angle), -PIECE_LIFT / (reach * PIECE_REACH), Math.sin(angle)).m_82541_());
        }
        return dirs;
    }
}
