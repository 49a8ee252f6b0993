/*
 * Runs a scripted session against a GameHost. It starts the host, lists the mod's event
 * subscribers, and joins a player. It then drives the Spell Maker screen by key, clicks and typed
 * text to compose and craft a spell, and reads the spell id off the held scroll. Last, it spawns a
 * zombie facing the player, casts the scroll from the main hand, and prints the zombie's health
 * before and after twenty ticks.
 */
import host.GameHost;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import java.io.File;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The example: starts the host, loads the mod, lets a player join, then acts as that player would:
 * opens the Spell Maker with its key, adds a Beam, names the spell, crafts it, faces a zombie, uses
 * the scroll, and prints what happened.
 */
public final class Example {
    public static void main(String[] args) {
        // The first argument, if given, is the game directory; otherwise it is "run" under the
        // working directory.
        GameHost host = GameHost.start(new File(args.length > 0 ? args[0] : "run"));
        System.out.println("Mod loaded: " + GameHost.modInstance().getClass().getName());
        GameHost.SUBSCRIBERS.forEach((c, bus) -> System.out.println("  subscriber " + c.getSimpleName() + " on the " + bus + " bus"));

        ServerPlayer player = host.join("Alex", true);
        System.out.println(player.m_36316_().getName() + " joined at " + player.m_20182_());

        host.pressKey("key.myspellsaddon.open_spell_maker");
        System.out.println("The Spell Maker key opens: " + host.client.f_91080_.m_96636_().getString());
        host.click("+ Add Effect");
        host.type("Search", "beam");
        host.click("Beam");
        host.type("Name", "Sunlance");
        System.out.println("Composed: " + host.labels().stream().filter(l -> l.startsWith("- Remove: ")).toList());
        host.click("Craft");
        // Ticks once after Craft, so the click is processed before the held item is read.
        host.tick();

        ItemStack scroll = player.m_21205_();
        // Reads the spell in slot 0 of the scroll's spell container.
        String spellId = ISpellContainer.get(scroll).getSpellAtIndex(0).getSpell().getSpellId();
        System.out.println("Crafted a scroll of " + spellId + ", shown on the client as '"
                + SpellRegistry.getSpell(spellId).getDisplayName(host.client.f_91074_).getString() + "'");

        Mob zombie = (Mob) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("minecraft", "zombie")).m_20615_(host.overworld);
        // Puts the zombie at the centre of a block six blocks along z, before it is added to the
        // level.
        zombie.m_6034_(0.5, 0, 6.5);
        host.overworld.m_7967_(zombie);
        player.lookAt(zombie.m_20191_().m_82399_());
        System.out.println("A zombie stands at " + zombie.m_20182_() + " with " + zombie.m_21223_() + " health");

        scroll.m_41720_().m_7203_(host.overworld, player, InteractionHand.MAIN_HAND);
        // Twenty ticks give the cast time to act before health is read again.
        host.tick(20);
        System.out.println("After the cast and 20 ticks the zombie has " + zombie.m_21223_() + " health"
                + (zombie.m_6084_() ? "" : " and is dead"));
        host.stop();
    }
}
