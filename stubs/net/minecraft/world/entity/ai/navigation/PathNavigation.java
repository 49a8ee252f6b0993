// Stand-in for Minecraft's PathNavigation (host stub): walks straight at the goal on flat ground.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 goal;
    private Entity goalEntity;
    private double speed;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /** moveTo(entity, speed) */
    public boolean m_5624_(Entity target, double speed) {
        this.goalEntity = target;
        this.goal = null;
        this.speed = speed;
        // Always true here; vanilla returns false when no path to the target can be found.
        return true;
    }

    /** moveTo(x, y, z, speed) */
    public boolean m_26519_(double x, double y, double z, double speed) {
        this.goal = new Vec3(x, y, z);
        this.goalEntity = null;
        this.speed = speed;
        return true;
    }

    /** stop */
    public void m_26573_() {
        goal = null;
        goalEntity = null;
    }

    /** tick: one step toward the goal at the mob's speed. */
    public void m_7638_() {
        Vec3 at = goalEntity != null ? (goalEntity.m_6084_() ? goalEntity.m_20182_() : null) : goal;
        if (at == null) {
            m_26573_();
            return;
        }
        // No pathfinding: it steers straight at the goal, unlike vanilla's path around obstacles.
        Vec3 d = at.m_82546_(mob.m_20182_());
        Vec3 flat = new Vec3(d.f_82479_, 0, d.f_82481_);
        if (flat.m_82553_() < 0.5) {
            if (goalEntity == null) m_26573_();
            return;
        }
        double step = mob.m_21133_(Attributes.f_22279_) * speed;
        Vec3 v = flat.m_82541_().m_82490_(step);
        mob.m_20334_(v.f_82479_, mob.m_20184_().f_82480_, v.f_82481_);
        mob.lookAt(at.m_82520_(0, mob.m_20192_(), 0));
    }
}
