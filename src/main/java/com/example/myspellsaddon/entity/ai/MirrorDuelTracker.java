/*
 * Marks living entities for a time so that whenever a marked attacker causes a hurt event, it
 * takes a share of that damage back itself. mark stores the entry under the m_20148_ key, isMarked
 * lets other code test for a mark, and onServerTick counts entries down and removes them.
 * onLivingHurt performs the reflection and then plays particles and a sound. CURRENTLY_MIRRORING
 * is shared state that holds an id only while that attacker's reflected damage is being applied.
 */
package com.example.myspellsaddon.entity.ai;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MirrorDuelTracker {

    private MirrorDuelTracker() {}

    /**
     * The one-element array lets the tick countdown change in place inside the stored record.
     */
    private record DuelEntry(float reflectPercent, int[] ticksRemaining) {}

    private static final Map<UUID, DuelEntry> ACTIVE = new HashMap<>();
    /**
     * Holds the ids of attackers whose reflected damage is being applied right now. This stops the
     * self-inflicted hit from being reflected again.
     */
    private static final Set<UUID> CURRENTLY_MIRRORING = new HashSet<>();

    public static void mark(LivingEntity target, float reflectPercent, int durationTicks) {
        // Marking an entity again replaces its percent and restarts its timer. Durations below 1
        // become 1.
        ACTIVE.put(target.m_20148_(), new DuelEntry(reflectPercent, new int[]{Math.max(1, durationTicks)}));
    }

    public static boolean isMarked(LivingEntity entity) {
        return entity != null && ACTIVE.containsKey(entity.m_20148_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        ACTIVE.entrySet().removeIf(e -> {
            e.getValue().ticksRemaining()[0]--;
            return e.getValue().ticksRemaining()[0] <= 0;
        });
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // A marked attacker takes back a share of the damage it deals
        Entity sourceEntity = event.getSource().m_7639_();
        // The attacker is whatever m_7639_ returns for the source. If that is not a living entity,
        // the event is ignored.
        if (!(sourceEntity instanceof LivingEntity attacker)) return;
        DuelEntry entry = ACTIVE.get(attacker.m_20148_());
        if (entry == null) return;
        if (CURRENTLY_MIRRORING.contains(attacker.m_20148_())) return;

        float originalDamage = event.getAmount();
        // With reflectPercent 0.3, a 10-point hit sends 3 points back to the attacker. The
        // victim's own damage is not reduced.
        float reflected = originalDamage * entry.reflectPercent();
        if (reflected <= 0) return;

        CURRENTLY_MIRRORING.add(attacker.m_20148_());
        // The reflected hit names the attacker as its own source, which raises a hurt event with
        // the attacker on both sides. The set entry makes that nested event return early, and the
        // finally block clears the entry even if the call throws.
        try {
            attacker.m_6469_(attacker.m_9236_().m_269111_().m_269104_(attacker, attacker), reflected);
        } finally {
            CURRENTLY_MIRRORING.remove(attacker.m_20148_());
        }

        // Visual feedback
        if (attacker.m_9236_() instanceof ServerLevel sl) {
            // The burst is centred at 0.6 of the attacker's m_20206_ above its position. It plays
            // whatever the damage call returned.
            sl.m_8767_(ParticleTypes.f_123808_,
                    attacker.m_20185_(), attacker.m_20186_() + attacker.m_20206_() * 0.6, attacker.m_20189_(),
                    12, 0.3, 0.4, 0.3, 0.05);
            sl.m_6263_(null, attacker.m_20185_(), attacker.m_20186_(), attacker.m_20189_(),
                    SoundEvents.f_144243_, SoundSource.HOSTILE, 0.7f, 1.4f);
        }
    }
}
