/*
 * Shows a 9x3 chest menu with three buttons: start at level 50, start at level 100, or resume from
 * a saved checkpoint. The top 27 slots are locked display slots that refreshDisplay fills with the
 * button icons. clicked catches the three button slots. The level buttons open the rental
 * selection menu. Resume teleports the player to the counter and opens the options menu for the
 * resumed session. All of this goes through the shared session manager. Setting suppressCloseSound
 * before opening a follow-up menu, and comparing against openedAtTick, stops removed from playing
 * the close sound when the menu is replaced or closed right after it opens.
 */
package jp.fenvinia.cobblemonbattleplus.battlefactory.gui;

import jp.fenvinia.cobblemonbattleplus.battlefactory.session.BattleFactorySelection;
import jp.fenvinia.cobblemonbattleplus.battlefactory.session.BattleFactorySession;
import jp.fenvinia.cobblemonbattleplus.battlefactory.session.BattleFactorySessionManager;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class BattleFactoryStartMenu extends AbstractContainerMenu {
    private static final SoundEvent CLOSE_SOUND = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("cobblemon", "pc.off"));
    private static final SoundEvent CLICK_SOUND = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("cobblemon", "gui.click"));

    /**
     * Container indices of the buttons, all in the middle row (11 = column 2 + 1 * 9). The locked
     * slots are added first, so these indices also equal the menu slot ids that clicked receives.
     */
    private static final int LEVEL_50_SLOT = 11;
    private static final int RESUME_SLOT = 13;
    private static final int LEVEL_100_SLOT = 15;

    private final SimpleContainer container = new SimpleContainer(27);
    private final BattleFactorySessionManager sessionManager;
    private final Player player;
    /**
     * Game time when the menu was built; removed uses it to stay silent if the menu closes within
     * the next tick.
     */
    private final long openedAtTick;
    /**
     * Set just before this menu is swapped for another one, so the hand-off does not sound like a
     * close.
     */
    private boolean suppressCloseSound;

    public BattleFactoryStartMenu(int syncId, Inventory inventory, BattleFactorySessionManager sessionManager) {
        super(MenuType.GENERIC_9x3, syncId);
        this.sessionManager = sessionManager;
        this.player = inventory.player;
        // The cast means this menu can only be built for a server-side player; a client player
        // would throw ClassCastException.
        this.openedAtTick = ((net.minecraft.server.level.ServerPlayer) inventory.player).serverLevel().getGameTime();
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                int slotIndex = column + row * 9;
                // Lays the slots on an 18-pixel grid starting at (8, 18); for example, slot 11 is
                // column 2, row 1, which gives (44, 36).
                this.addSlot(new LockedSlot(this.container, slotIndex, 8 + column * 18, 18 + row * 18));
            }
        }
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                // Player main inventory indices 9..35, drawn below the chest rows.
                this.addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; ++column) {
            // Hotbar indices 0..8 on the bottom row.
            this.addSlot(new Slot(inventory, column, 8 + column * 18, 142));
        }
        this.refreshDisplay();
        this.playClickSound((ServerPlayer) inventory.player);
    }

    /**
     * Any click type or mouse button on a button slot triggers it. Client-side calls return at
     * once, so only the server acts.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        if (slotId == LEVEL_50_SLOT) {
            playClickSound(serverPlayer);
            this.openRentalMenu(serverPlayer, 50);
            return;
        }
        if (slotId == LEVEL_100_SLOT) {
            playClickSound(serverPlayer);
            this.openRentalMenu(serverPlayer, 100);
            return;
        }
        if (slotId == RESUME_SLOT) {
            playClickSound(serverPlayer);
            this.resumeChallenge(serverPlayer);
            return;
        }
        // All other ids go to vanilla handling, which includes the player's own inventory slots;
        // LockedSlot refuses pickup and placement in the display slots.
        super.clicked(slotId, button, clickType, player);
    }

    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click moves nothing in either direction.
        return ItemStack.EMPTY;
    }

    public boolean stillValid(Player player) {
        // The menu is never closed automatically for distance or any other reason.
        return true;
    }

    public void removed(Player player) {
        super.removed(player);
        // Sound plays only for a real close: not when switching to another menu, and not within a
        // tick of opening.
        if (!this.suppressCloseSound && player instanceof ServerPlayer serverPlayer && serverPlayer.serverLevel().getGameTime() > this.openedAtTick + 1L) {
            serverPlayer.playNotifySound(CLOSE_SOUND, SoundSource.PLAYERS, 0.5f, 1.0f);
        }
    }

    private void refreshDisplay() {
        this.container.clearContent();

        ItemStack level50 = new ItemStack(Items.IRON_SWORD);
        level50.set(DataComponents.CUSTOM_NAME, Component.translatable("battle_factory.button.start_lv50"));
        this.container.setItem(LEVEL_50_SLOT, level50);

        ItemStack level100 = new ItemStack(Items.NETHERITE_SWORD);
        level100.set(DataComponents.CUSTOM_NAME, Component.translatable("battle_factory.button.start_lv100"));
        this.container.setItem(LEVEL_100_SLOT, level100);

        // Icon and label both depend on whether a checkpoint exists; the two hasCheckpoint calls
        // pick the same branch only if nothing changes between them.
        ItemStack resume = new ItemStack(this.sessionManager.hasCheckpoint((ServerPlayer) this.player) ? Items.RECOVERY_COMPASS : Items.GRAY_DYE);
        resume.set(DataComponents.CUSTOM_NAME, Component.translatable(this.sessionManager.hasCheckpoint((ServerPlayer) this.player)
                ? "battle_factory.button.resume_available"
                : "battle_factory.button.resume_unavailable"));
        this.container.setItem(RESUME_SLOT, resume);

        // Pushes the new slot contents to the client.
        this.broadcastChanges();
    }

    private void openRentalMenu(ServerPlayer player, int battleLevel) {
        BattleFactorySelection selection = this.sessionManager.createSelection(player, battleLevel);
        // Opening another menu closes this one and runs removed, so the flag must be set before
        // openMenu is called.
        this.suppressCloseSound = true;
        player.openMenu(new SimpleMenuProvider(
                (syncId, inventory, menuPlayer) -> new BattleFactoryMenu(syncId, inventory, selection, this.sessionManager),
                Component.translatable("battle_factory.title.level", battleLevel)));
    }

    private void resumeChallenge(ServerPlayer player) {
        // Checked again here because the icon was decided when the menu opened and can be out of
        // date.
        if (!this.sessionManager.hasCheckpoint(player)) {
            player.displayClientMessage(Component.translatable("battle_factory.message.no_resume"), true);
            return;
        }
        // The session is resumed and the player teleported before the options menu opens, so that
        // menu starts with the resumed session.
        BattleFactorySession session = this.sessionManager.resumeSession(player);
        this.sessionManager.teleportPlayerToCounter(player);
        this.suppressCloseSound = true;
        player.openMenu(new SimpleMenuProvider(
                (syncId, inventory, menuPlayer) -> new BattleFactoryOptionsMenu(syncId, inventory, session, this.sessionManager),
                Component.translatable("battle_factory.title.counter")));
    }

    private void playClickSound(ServerPlayer player) {
        player.playNotifySound(CLICK_SOUND, SoundSource.PLAYERS, 0.4f, 1.0f);
    }

    /**
     * Display-only slot: items can be neither placed in it nor taken out.
     */
    private static final class LockedSlot extends Slot {
        LockedSlot(SimpleContainer container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        public boolean mayPickup(Player player) {
            return false;
        }
    }
}
