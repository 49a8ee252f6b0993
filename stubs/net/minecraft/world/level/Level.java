// Stand-in for Minecraft's Level (host stub): blocks over flat stone ground (below y = 0), the
// entities in the level, ray clips and box queries, sounds and explosions.
package net.minecraft.world.level;

import java.util.*;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public abstract class Level {
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("dimension")),
            new ResourceLocation("overworld"));

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }

    /** Host: a sound played in the level. */
    public record PlayedSound(SoundEvent sound, SoundSource source, Vec3 at) {}

    /** isClientSide */
    public final boolean f_46443_;
    /** random: the host seeds every level alike, so a run repeats. */
    public final RandomSource f_46441_ = RandomSource.m_216335_(20L);

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime;
    /** Host: the sounds played so far. */
    public final List<PlayedSound> sounds = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() { return dimension; }
    /** getGameTime */
    public long m_46467_() { return gameTime; }
    /** isNight */
    public boolean m_46462_() { long t = gameTime % 24000; return t >= 13000 && t < 23000; }
    /** damageSources */
    public DamageSources m_269111_() { return damageSources; }
    /** getServer */
    public abstract MinecraftServer m_7654_();
    /** getCurrentDifficultyAt */
    public DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(1.5f); }

    // ---- blocks ----

    /** getBlockState */
    public BlockState m_8055_(BlockPos pos) {
        BlockState s = blocks.get(pos);
        if (s != null) return s;
        return (pos.m_123342_() < 0 ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_();
    }

    /** setBlock */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored and this always returns true here, whereas Minecraft's setBlock uses
        // flags for updates and returns false when nothing changes.
        blocks.put(pos, state);
        return true;
    }

    /** Host: whether a block stops entities and rays. */
    public boolean isSolid(BlockPos pos) {
        return !m_8055_(pos).m_60795_();
    }

    /** clip: the first solid block along the ray, by voxel traversal, or a miss at its end. */
    public BlockHitResult m_45547_(ClipContext ctx) {
        // Every non-air block is a full cube here and the context's block and fluid modes are
        // ignored, whereas Minecraft's clip tests each block's shape.
        Vec3 from = ctx.m_45702_(), to = ctx.m_45693_();
        Vec3 d = to.m_82546_(from);
        int x = (int) Math.floor(from.f_82479_), y = (int) Math.floor(from.f_82480_), z = (int) Math.floor(from.f_82481_);
        int stepX = (int) Math.signum(d.f_82479_), stepY = (int) Math.signum(d.f_82480_), stepZ = (int) Math.signum(d.f_82481_);
        double tDx = stepX == 0 ? Double.MAX_VALUE : Math.abs(1 / d.f_82479_);
        double tDy = stepY == 0 ? Double.MAX_VALUE : Math.abs(1 / d.f_82480_);
        double tDz = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1 / d.f_82481_);
        double tMx = stepX == 0 ? Double.MAX_VALUE : tDx * (stepX > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x);
        double tMy = stepY == 0 ? Double.MAX_VALUE : tDy * (stepY > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y);
        double tMz = stepZ == 0 ? Double.MAX_VALUE : tDz * (stepZ > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z);
        double t = 0;
        Direction face = Direction.UP;
        for (int guard = 0; guard < 4096; guard++) {
            BlockPos pos = new BlockPos(x, y, z);
            if (isSolid(pos)) return new BlockHitResult(from.m_82549_(d.m_82490_(t)), face, pos, false);
            if (tMx < tMy && tMx < tMz) {
                t = tMx; tMx += tDx; x += stepX; face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (tMy < tMz) {
                t = tMy; tMy += tDy; y += stepY; face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tMz; tMz += tDz; z += stepZ; face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            if (t > 1) break;
        }
        Vec3 dir = d.m_82541_();
        // A miss faces along the ray here, whereas Minecraft's miss takes the nearest direction of
        // from minus to, the opposite way.
        return BlockHitResult.m_82426_(to, Direction.getNearest(dir.f_82479_, dir.f_82480_, dir.f_82481_), BlockPos.m_274446_(to));
    }

    // ---- entities ----

    /** addFreshEntity: Forge's EntityJoinLevelEvent may keep the entity out. */
    public boolean m_7967_(Entity entity) {
        if (entities.contains(entity)) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.add(entity);
        return true;
    }

    /** getEntitiesOfClass */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) {
            if (!e.m_213877_() && type.isInstance(e) && e.m_20191_().m_82381_(box) && filter.test(type.cast(e))) found.add(type.cast(e));
        }
        return found;
    }

    /** getEntitiesOfClass */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, e -> true);
    }

    /** getEntities: every entity but the excluded one in the box */
    public List<Entity> m_45933_(Entity except, AABB box) {
        return m_6443_(Entity.class, box, e -> e != except);
    }

    /** Host: every entity in the level. */
    public List<Entity> allEntities() {
        return List.copyOf(entities);
    }

    // ---- sounds and explosions ----

    /** playSound */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Volume, pitch and the excluded player are ignored, so the sound is only recorded here,
        // whereas Minecraft sends it to nearby players.
        sounds.add(new PlayedSound(sound, source, new Vec3(x, y, z)));
    }

    /**
     * explode: living entities within twice the radius take vanilla's falloff damage and are pushed
     * away; blocks break only when the interaction is not NONE.
     */
    public Explosion m_255391_(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        Vec3 center = new Vec3(x, y, z);
        double reach = radius * 2.0;
        for (LivingEntity e : m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(reach + 1), LivingEntity::m_6084_)) {
            double dist = e.m_20182_().m_82554_(center) / reach;
            if (dist > 1) continue;
            // Exposure is not checked here, so each entity counts as fully seen, whereas Minecraft
            // scales impact by how much of it the blast reaches.
            double impact = 1 - dist;
            // The damage is not truncated to a whole number here, unlike Minecraft's.
            e.m_6469_(damageSources.m_269036_(source, source), (float) ((impact * impact + impact) / 2 * 7 * reach + 1));
            Vec3 push = e.m_20182_().m_82546_(center).m_82541_().m_82490_(impact);
            e.m_20256_(e.m_20184_().m_82549_(push));
        }
        if (interaction != ExplosionInteraction.NONE) {
            int r = (int) Math.ceil(radius);
            for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dy * dy + dz * dz <= radius * radius) {
                    // Every block in the sphere becomes air regardless of resistance and nothing
                    // drops, unlike Minecraft's ray-based breaking.
                    m_7731_(BlockPos.m_274561_(x + dx, y + dy, z + dz), Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
        return new Explosion(center, radius);
    }
}
