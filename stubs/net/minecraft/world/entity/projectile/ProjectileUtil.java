// Stand-in for Minecraft's ProjectileUtil (host stub): what a moving entity's path hits.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** getEntityHitResult: the nearest entity in the box whose (slightly grown) box the segment crosses. */
    public static EntityHitResult m_37304_(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        EntityHitResult hit = null;
        for (Entity e : level.m_45933_(projectile, box)) {
            if (!filter.test(e)) continue;
            Optional<Vec3> at = e.m_20191_().m_82400_(0.3).m_82371_(from, to);
            if (at.isEmpty()) continue;
            double d = from.m_82557_(at.get());
            if (d < best) {
                best = d;
                hit = new EntityHitResult(e, at.get());
            }
        }
        return hit;
    }

    /** getHitResultOnMoveVector: a block hit along this tick's motion, or a nearer entity hit. */
    public static HitResult m_278158_(Entity entity, Predicate<Entity> filter) {
        Vec3 from = entity.m_20182_();
        Vec3 to = from.m_82549_(entity.m_20184_());
        Level level = entity.m_9236_();
        HitResult blockHit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        if (blockHit.m_6662_() != HitResult.Type.MISS) to = blockHit.m_82450_();
        // The search box here stretches only to the clipped end point, whereas Minecraft's
        // stretches it by the entity's full motion; in both, the entity must still cross the
        // clipped segment.
        EntityHitResult entityHit = m_37304_(level, entity, from, to,
                entity.m_20191_().m_82386_(to.f_82479_ - from.f_82479_, to.f_82480_ - from.f_82480_, to.f_82481_ - from.f_82481_)
                        .m_82400_(1.0).expandTo(entity.m_20191_()), filter);
        return entityHit != null ? entityHit : blockHit;
    }
}
