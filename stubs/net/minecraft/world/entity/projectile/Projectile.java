// Stand-in for Minecraft's Projectile (host stub): an owner, shooting, and hit dispatch.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private UUID ownerId;
    private Entity cachedOwner;
    private boolean leftOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /** setOwner */
    public void m_5602_(Entity owner) {
        cachedOwner = owner;
        ownerId = owner == null ? null : owner.m_20148_();
    }

    /** getOwner */
    public Entity m_19749_() {
        if (cachedOwner != null && !cachedOwner.m_213877_()) return cachedOwner;
        if (ownerId != null && m_9236_() instanceof ServerLevel sl) cachedOwner = sl.m_8791_(ownerId);
        return cachedOwner;
    }

    /** shoot: along a direction at a speed, with a spread of inaccuracy. */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).m_82541_();
        if (inaccuracy != 0) {
            dir = dir.m_82520_(gaussian() * 0.0075 * inaccuracy, gaussian() * 0.0075 * inaccuracy, gaussian() * 0.0075 * inaccuracy);
        }
        Vec3 v = dir.m_82490_(velocity);
        m_20256_(v);
        m_146922_((float) Math.toDegrees(Math.atan2(v.f_82479_, v.f_82481_)));
        m_146926_((float) Math.toDegrees(Math.atan2(v.f_82480_, Math.sqrt(v.m_165925_()))));
    }

    private double gaussian() {
        double u = Math.max(1e-9, f_19796_.m_188500_()), w = f_19796_.m_188500_();
        return Math.sqrt(-2 * Math.log(u)) * Math.cos(2 * Math.PI * w);
    }

    /**
     * canHitEntity: any live, pickable entity but the owner while the projectile is still leaving
     * it. Of the host's entities only living ones are pickable; projectiles, items and falling
     * blocks are not, so shots pass through each other.
     */
    protected boolean m_5603_(Entity target) {
        if (!(target instanceof LivingEntity) || !target.m_6084_() || target == this) return false;
        Entity owner = m_19749_();
        return owner == null || leftOwner || owner != target;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Entity owner = m_19749_();
        if (!leftOwner) leftOwner = owner == null || !owner.m_20191_().m_82400_(1.0).m_82381_(m_20191_());
    }

    /** onHit: sends entity hits to onHitEntity and block hits to onHitBlock. */
    protected void m_6532_(HitResult result) {
        // onHitBlock is empty in this stub, while the game's calls the struck block's
        // onProjectileHit.
        if (result.m_6662_() == HitResult.Type.ENTITY) m_5790_((EntityHitResult) result);
        else if (result.m_6662_() == HitResult.Type.BLOCK) m_8060_((BlockHitResult) result);
    }

    /** onHitEntity */
    protected void m_5790_(EntityHitResult hit) {}

    /** onHitBlock */
    protected void m_8060_(BlockHitResult hit) {}
}
