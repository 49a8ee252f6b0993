// Stand-in for Minecraft's ServerLevel (host stub): ticks its entities, sends particles (recorded,
// as the host has no renderer) and keeps the level's saved data.
package net.minecraft.server.level;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;

public class ServerLevel extends Level implements ServerLevelAccessor {
    /** Host: a particle burst sent to clients. */
    public record SentParticles(ParticleOptions particle, Vec3 at, int count) {}

    private static final int KEPT_PARTICLES = 20000;

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    /** Host: the latest particle bursts. */
    public final List<SentParticles> particles = new ArrayList<>();
    /** Host: every particle burst sent so far. */
    public long particleBursts;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, File dataFolder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    @Override public MinecraftServer m_7654_() { return server; }
    @Override public ServerLevel m_6018_() { return this; }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() { return dataStorage; }

    /** sendParticles: returns how many players it was sent to. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                 double dx, double dy, double dz, double speed) {
        if (particle == null) throw new NullPointerException("particle");
        particleBursts++;
        if (particles.size() >= KEPT_PARTICLES) particles.subList(0, KEPT_PARTICLES / 2).clear();
        particles.add(new SentParticles(particle, new Vec3(x, y, z), count));
        // Counts every joined player, whatever their distance or level, unlike Minecraft.
        return server.getPlayerList().size();
    }

    /** getEntity by UUID */
    public Entity m_8791_(UUID id) {
        for (Entity e : entities) if (e.m_20148_().equals(id) && !e.m_213877_()) return e;
        return null;
    }

    /** Host: one game tick: time passes, then every entity ticks and the removed ones leave. */
    public void tick() {
        gameTime++;
        for (Entity e : List.copyOf(entities)) {
            if (e.m_213877_()) continue;
            e.f_19797_++;
            e.m_8119_();
        }
        entities.removeIf(Entity::m_213877_);
    }
}
