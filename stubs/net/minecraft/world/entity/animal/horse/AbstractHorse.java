// Stand-in for Minecraft's AbstractHorse (host stub): a tameable, saddleable mount.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.level.Level;

public class AbstractHorse extends PathfinderMob implements Saddleable {
    private boolean tamed, saddled;
    private UUID owner;

    public AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    /** setTamed */
    public void m_30651_(boolean b) { tamed = b; }
    /** setOwnerUUID */
    public void m_30586_(UUID id) { owner = id; }

    /**
     * Vanilla needs a live, tamed adult; this stub only needs it unsaddled.
     */
    @Override public boolean m_6741_() { return !saddled; }
    @Override public void m_5853_(SoundSource source) { saddled = true; }
    @Override public boolean m_6254_() { return saddled; }
}
