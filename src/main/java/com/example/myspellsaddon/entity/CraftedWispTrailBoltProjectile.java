/*
 * Flies until its first hit or until boltLifetimeTicks, dropping a node at its position every
 * dropIntervalTicks, then stays put while the node chain lives on. Each server pass ages every
 * node, draws particles at nodes and along the line from each node to the next, and on every
 * damageIntervalTicks-th pass damages living entities near those lines, subject to a per-entity
 * cooldown. Nodes expire after nodeLifetimeTicks, and once the bolt has stopped and no nodes
 * remain it calls m_146870_.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Wisp Trail Bolt — a projectile that drops trail nodes as it travels.
 * Consecutive nodes are linked by a line that damages anything crossing it.
 */
public class CraftedWispTrailBoltProjectile extends CraftedVisualProjectile {

    private Item            visualItem;
    private ParticleOptions particle;

    private int   dropIntervalTicks = 4;
    private int   nodeLifetimeTicks = 60;
    private int   boltLifetimeTicks = 60;
    private float linkThickness     = 0.4f;
    private int   damageIntervalTicks = 6;
    private float linkDamage        = 3.0f;
    private int   hitCooldownTicks  = 10;
    private String school           = "irons_spellbooks:evocation";
    private boolean dot             = false;
    private int   dotDuration       = 60;
    private int   dotInterval       = 10;

    private int             ticksAlive  = 0;
    private boolean         stopped     = false;
    /**
     * nodePos and nodeAge are parallel lists: index i in both describes the same node, so every
     * add and remove touches both.
     */
    private final List<Vec3>             nodePos  = new ArrayList<>();
    private final List<Integer>          nodeAge  = new ArrayList<>();
    /**
     * Value of ticksAlive at each entity's last link damage, keyed by UUID and shared by all
     * links, so an entity crossing several links takes one hit per pass unless the cooldown is 0.
     */
    private final Map<UUID, Integer>     lastHit  = new HashMap<>();

    public CraftedWispTrailBoltProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }
    public CraftedWispTrailBoltProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_WISP_TRAIL_BOLT.get(), shooter, level);
    }

    public void configure(ParamValues pv) {
        // The intervals are used with %, so they are clamped to at least 1 to avoid division by
        // zero; the lifetimes are clamped to at least 2.
        this.dropIntervalTicks   = Math.max(1, pv.getInt("dropIntervalTicks",   4));
        this.nodeLifetimeTicks   = Math.max(2, pv.getInt("nodeLifetimeTicks",   60));
        this.boltLifetimeTicks   = Math.max(2, pv.getInt("boltLifetimeTicks",   60));
        this.linkThickness       = pv.getFloat("linkThickness",      0.4f);
        this.damageIntervalTicks = Math.max(1, pv.getInt("damageIntervalTicks", 6));
        this.linkDamage          = pv.getFloat("linkDamage",          3.0f);
        // A cooldown of 0 lets every overlapping link hit the same entity in one pass.
        this.hitCooldownTicks    = Math.max(0, pv.getInt("hitCooldownTicks",   10));
        this.school              = pv.getString("school",             "irons_spellbooks:evocation");
        this.dot                 = pv.getBoolean("damageOverTime",    false);
        this.dotDuration         = pv.getInt("dotDurationTicks",      60);
        this.dotInterval         = pv.getInt("dotTickInterval",       10);
        this.visualItem  = SpellMakerUtil.resolveItem(pv.getResourceLocation("mainVisual", "minecraft:glowstone_dust"));
        SpellMakerUtil.applyVisual(this, visualItem, pv.getFloat("mainVisualScale", 1.0f));
        this.particle    = SpellMakerUtil.resolveParticle(
                pv.getResourceLocation("particle", "minecraft:end_rod"), this.visualItem);
    }

    @Override protected Item m_7881_() { return Items.f_42525_; }

    @Override
    protected void m_6532_(HitResult r) {
        super.m_6532_(r);
        // The stopped flag makes this freeze run once; super.m_6532_ still runs on every hit.
        if (!m_9236_().f_46443_ && !stopped) {
            stopped = true;
            this.m_20256_(Vec3.f_82478_);
            this.f_19794_ = true;
            this.m_20242_(true);
        }
    }

    @Override
    public void m_8119_() {
        // While stopped, super.m_8119_() is skipped and only f_19797_ is advanced.
        if (!stopped) {
            super.m_8119_();
        } else {
            f_19797_++;
        }
        if (m_9236_().f_46443_) return;
        ServerLevel sl = (ServerLevel) m_9236_();
        ticksAlive++;
        LivingEntity owner = this.m_19749_() instanceof LivingEntity le ? le : null;

        // Drop nodes while flying
        if (!stopped && ticksAlive % dropIntervalTicks == 0) {
            // A node dropped on pass t is aged to 1 in the same pass and removed once its age
            // reaches nodeLifetimeTicks, on pass t + nodeLifetimeTicks − 1.
            nodePos.add(this.m_20182_());
            nodeAge.add(0);
        }

        // Stop flying at lifetime
        if (!stopped && ticksAlive >= boltLifetimeTicks) {
            // The drop check runs first, so with interval 4 and bolt lifetime 60 the last node
            // drops on pass 60, for 15 nodes; with node lifetime 60 it expires on pass 119. This
            // path does not set f_19794_, unlike the hit path.
            stopped = true;
            this.m_20256_(Vec3.f_82478_);
            this.m_20242_(true);
        }

        // Computed once per pass, so every link deals damage on the same passes.
        boolean damageHit = ticksAlive % damageIntervalTicks == 0;

        // Age and render nodes
        for (int i = 0; i < nodePos.size(); i++) {
            nodeAge.set(i, nodeAge.get(i) + 1);
            Vec3 cur = nodePos.get(i);
            if (particle != null && ticksAlive % 3 == 0)
                sl.m_8767_(particle, cur.f_82479_, cur.f_82480_, cur.f_82481_, 2, 0.03, 0.03, 0.03, 0.005);

            if (i + 1 < nodePos.size()) {
                Vec3 a = cur, b = nodePos.get(i + 1);
                if (particle != null) SpellMakerUtil.spawnParticleLine(sl, particle, a, b, 5);
                if (damageHit) {
                    for (LivingEntity t :
                            SpellMakerUtil.gatherAlongLine(sl, a, b, owner, linkThickness)) {
                        Integer last = lastHit.get(t.m_20148_());
                        // With damage interval 6 and cooldown 10, an entity resting on a link is
                        // hit on passes 6, 18, 30: on pass 12 only 6 passes have gone by.
                        if (last != null && ticksAlive - last < hitCooldownTicks) continue;
                        SpellMakerUtil.applyDamage(sl, this, owner, t, linkDamage, school, dot, dotDuration, dotInterval);
                        lastHit.put(t.m_20148_(), ticksAlive);
                    }
                }
            }
        }

        // Expire old nodes
        for (int i = nodePos.size() - 1; i >= 0; i--) {
            // Walking backwards means remove(i) only shifts indices already checked; both lists
            // drop the same index to stay aligned.
            if (nodeAge.get(i) >= nodeLifetimeTicks) { nodePos.remove(i); nodeAge.remove(i); }
        }

        // Clean up after bolt stops and all nodes expire
        if (stopped && nodePos.isEmpty()) this.m_146870_();
    }
}
