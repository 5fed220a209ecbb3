// Stand-in for Minecraft (players), not its API: only what the mod and the other stand-ins call.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.InteractionEvent;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A player: inventory, the open menu, an op level, and a record of everything the server sent to
 * the player's client (chat, action bar, sounds, packets), which the example and the tests read.
 */
public class Player extends LivingEntity {
    /** A sound as the client heard it. */
    public record ReceivedSound(SoundEvent sound, SoundSource source, double x, double y, double z, float volume, float pitch) {
    }

    private final GameProfile gameProfile;
    private final Inventory inventory;
    private ItemStack offhand = ItemStack.EMPTY;
    /** The open menu, or null while only the player's own inventory is open. */
    public AbstractContainerMenu containerMenu;
    private int containerCounter;
    private int permissionLevel;
    private final List<Component> receivedMessages = new ArrayList<>();
    private final List<Component> receivedActionBar = new ArrayList<>();
    private final List<ReceivedSound> receivedSounds = new ArrayList<>();
    private final List<Object> receivedPackets = new ArrayList<>();

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        this.inventory = new Inventory(this);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public String getScoreboardName() {
        return gameProfile.getName();
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    // Inventory and hands

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelected();
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : offhand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.setItem(inventory.selected, stack);
        } else {
            offhand = stack;
        }
    }

    /** Throws the stack into the world at the player's feet; the dropped item entity, or null for an empty stack. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) {
            return null;
        }
        // includeThrowerName is ignored and the item gets no motion or pickup delay here;
        // Minecraft records the thrower and throws the item forward.
        ItemEntity item = new ItemEntity(level(), getX(), getY() + 1.32, getZ(), stack);
        level().addFreshEntity(item);
        return item;
    }

    // Menus

    /**
     * Closes the open menu first, then opens the provider's menu under the next container id (1..100)
     * and tells the client to show it; empty when the provider makes no menu.
     */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != null) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        receivedPackets.add(new ClientboundOpenScreenPacket(menu.containerId, provider.getDisplayName()));
        containerMenu = menu;
        return OptionalInt.of(menu.containerId);
    }

    /** Closes the open menu (its removed() runs); the player is back to the own inventory. */
    public void closeContainer() {
        // No close packet is recorded here; Minecraft sends one telling the client to shut the
        // screen.
        AbstractContainerMenu menu = containerMenu;
        if (menu == null) {
            return;
        }
        // Cleared before removed() runs, so a menu that opens another one on close keeps the new one.
        containerMenu = null;
        menu.removed(this);
    }

    // Interaction

    /** A right click on the entity: InteractionEvent.INTERACT_ENTITY first; if it passes, the entity's own interact. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        EventResult result = InteractionEvent.INTERACT_ENTITY.invoker().interact(this, entity, hand);
        if (result.interruptsFurtherEvaluation()) {
            return result.isTrue() ? InteractionResult.SUCCESS : result.isFalse() ? InteractionResult.FAIL : InteractionResult.PASS;
        }
        return entity.interact(this, hand);
    }

    /** Bare-handed damage; weapons and attributes are not modelled. */
    private static final float ATTACK_DAMAGE = 1.0F;

    /** A melee hit on the entity. */
    public boolean attack(Entity target) {
        return target.hurt(DamageSource.attack(this), ATTACK_DAMAGE);
    }

    // Permissions

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    // What the client was sent

    public void sendSystemMessage(Component message) {
        receivedMessages.add(message);
    }

    /** To the action bar above the hotbar when actionBar is true, else to chat. */
    public void displayClientMessage(Component message, boolean actionBar) {
        (actionBar ? receivedActionBar : receivedMessages).add(message);
    }

    /** A sound only this player hears, at the player's position. */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        hearSound(sound, source, getX(), getY(), getZ(), volume, pitch);
    }

    /** Records a sound reaching this player's client. */
    public void hearSound(SoundEvent sound, SoundSource source, double x, double y, double z, float volume, float pitch) {
        receivedSounds.add(new ReceivedSound(sound, source, x, y, z, volume, pitch));
    }

    /** Chat lines, oldest first (a live list: callers may clear it). */
    public List<Component> receivedMessages() {
        return receivedMessages;
    }

    public List<Component> receivedActionBar() {
        return receivedActionBar;
    }

    public List<ReceivedSound> receivedSounds() {
        return receivedSounds;
    }

    public List<Object> receivedPackets() {
        return receivedPackets;
    }

    /** A dead player stays in the level (respawning is not modelled). */
    @Override
    protected void onDeath() {
    }
}
