import host.GameHost;
import java.io.File;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The example: starts the host, loads the mod, lets a player join, then acts as that player would,
 * and prints what happened.
 */
public final class Example {
    public static void main(String[] args) {
        GameHost host = GameHost.start(new File(args.length > 0 ? args[0] : "run"));
        System.out.println("Mod loaded: " + GameHost.modInstance().getClass().getName());
        GameHost.SUBSCRIBERS.forEach((c, bus) -> System.out.println("  subscriber " + c.getSimpleName() + " on the " + bus + " bus"));

        ServerPlayer player = host.join("Alex", true);
        System.out.println(player.m_36316_().getName() + " joined at " + player.m_20182_());

        Mob zombie = (Mob) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("minecraft", "zombie")).m_20615_(host.overworld);
        zombie.m_6034_(0.5, 0, 6.5);
        host.overworld.m_7967_(zombie);
        player.lookAt(zombie.m_146892_());
        System.out.println("A zombie stands at " + zombie.m_20182_() + " with " + zombie.m_21223_() + " health");

        host.tick(20);
        System.out.println("After 20 ticks the game time is " + host.overworld.m_46467_());
        host.stop();
    }
}
