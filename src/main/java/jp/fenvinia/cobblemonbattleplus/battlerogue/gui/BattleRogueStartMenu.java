/*
 * Shows a 27-slot chest-style menu where the player picks a Battle Rogue mode and a starting party
 * member, then starts the run. The constructor adds locked display slots and then the player's
 * inventory, and refreshDisplay fills the display from the selected mode and the player's
 * Cobblemon party. In clicked, the two mode buttons update selectedMode and redraw. A party click
 * calls sessionManager.startSession, closes the menu and starts the next battle, and any
 * RuntimeException on that path is shown to the player above the hotbar. selectedMode is the only
 * state that changes between clicks.
 */
package jp.fenvinia.cobblemonbattleplus.battlerogue.gui;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.pokemon.Pokemon;

import jp.fenvinia.cobblemonbattleplus.battlerogue.BattleRogueBattleService;
import jp.fenvinia.cobblemonbattleplus.battlerogue.BattleRogueMode;
import jp.fenvinia.cobblemonbattleplus.battlerogue.BattleRogueSessionManager;
import jp.fenvinia.cobblemonbattleplus.pokemon.ConfiguredPokemonFactory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class BattleRogueStartMenu extends AbstractContainerMenu {
    private static final SoundEvent CLICK_SOUND = SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("cobblemon", "gui.click")
    );

    /**
     * These are display slot indices in the 9x3 grid. 11 and 15 are the middle row at columns 2
     * and 6, and 18 starts the bottom row, whose first six slots hold party positions 1 to 6.
     */
    private static final int MODE_30_SLOT = 11;
    private static final int MODE_99_SLOT = 15;
    private static final int FIRST_PARTY_SLOT = 18;

    private final SimpleContainer container = new SimpleContainer(27);
    private final BattleRogueSessionManager sessionManager;
    private final ServerPlayer player;

    /**
     * Starts as ROGUE_30F and is changed only by the two mode buttons in clicked.
     */
    private BattleRogueMode selectedMode = BattleRogueMode.ROGUE_30F;

    public BattleRogueStartMenu(
            int syncId,
            Inventory inventory,
            BattleRogueSessionManager sessionManager
    ) {
        super(MenuType.GENERIC_9x3, syncId);
        this.sessionManager = sessionManager;
        // The cast throws ClassCastException unless the inventory belongs to a ServerPlayer.
        // refreshDisplay and playClickSound both rely on this field.
        this.player = (ServerPlayer) inventory.player;

        // The 27 locked display slots are added first, so menu slot ids 0 to 26 equal container
        // indices. That is what lets clicked compare slotId directly with the slot constants.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                int slotIndex = column + row * 9;
                this.addSlot(new LockedSlot(this.container, slotIndex, 8 + column * 18, 18 + row * 18));
            }
        }
        // The main inventory (indices 9 to 35) becomes menu slots 27 to 53, and the hotbar
        // (indices 0 to 8) becomes slots 54 to 62.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.addSlot(new Slot(inventory, column, 8 + column * 18, 142));
        }

        this.refreshDisplay();
        this.playClickSound();
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player clickPlayer) {
        // Only server-side clicks are handled. On the client every click, including ordinary
        // inventory clicks, is dropped before the default handling.
        if (!(clickPlayer instanceof ServerPlayer serverPlayer)) {
            return;
        }

        if (slotId == MODE_30_SLOT) {
            this.selectedMode = BattleRogueMode.ROGUE_30F;
            this.playClickSound();
            this.refreshDisplay();
            return;
        }

        if (slotId == MODE_99_SLOT) {
            this.selectedMode = BattleRogueMode.ROGUE_99F;
            this.playClickSound();
            this.refreshDisplay();
            return;
        }

        // Slots 18 to 23 map to party positions 1 to 6. For example, slotId 20 gives 20 - 18 + 1 =
        // 3. Gray-dye placeholders for empty positions are in this range too, so they also reach
        // startSession.
        if (slotId >= FIRST_PARTY_SLOT && slotId < FIRST_PARTY_SLOT + 6) {
            int partySlot = slotId - FIRST_PARTY_SLOT + 1;
            try {
                // startSession runs first, so if it throws, the menu stays open and no battle
                // starts. If startNextBattle throws, the menu is already closed and the session
                // exists, but the message is still shown.
                this.sessionManager.startSession(serverPlayer, this.selectedMode, partySlot);
                serverPlayer.closeContainer();
                BattleRogueBattleService.startNextBattle(serverPlayer, this.sessionManager);
            } catch (RuntimeException exception) {
                serverPlayer.displayClientMessage(Component.literal(exception.getMessage()), true);
            }
            return;
        }

        // All other clicks, on the player's own slots or on unused display slots, get the default
        // handling, and LockedSlot refuses those.
        super.clicked(slotId, button, clickType, clickPlayer);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicking never moves anything in either direction.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu never closes on its own, whatever the distance to the NPC.
        return true;
    }

    /**
     * Rebuilds every display item from scratch on construction and on each mode click, so the
     * party preview matches the party at that moment. Slots not set here stay empty.
     */
    private void refreshDisplay() {
        this.container.clearContent();
        this.setMode(MODE_30_SLOT, Items.LIME_CONCRETE, "battle_rogue.button.rogue_30f", this.selectedMode == BattleRogueMode.ROGUE_30F);
        this.setMode(MODE_99_SLOT, Items.PURPLE_CONCRETE, "battle_rogue.button.rogue_99f", this.selectedMode == BattleRogueMode.ROGUE_99F);

        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(this.player);
        for (int index = 0; index < 6; index++) {
            // Positions past party.size() and empty positions get a gray dye placeholder named
            // with the 1-based position.
            Pokemon pokemon = index < party.size() ? party.get(index) : null;
            ItemStack stack;
            if (pokemon == null) {
                stack = new ItemStack(Items.GRAY_DYE);
                stack.set(DataComponents.CUSTOM_NAME, Component.translatable("battle_rogue.party.empty", index + 1));
            } else {
                stack = ConfiguredPokemonFactory.createPreviewStack(pokemon);
                stack.set(DataComponents.CUSTOM_NAME, Component.translatable(
                        "battle_rogue.party.starter",
                        index + 1,
                        pokemon.getSpecies().getTranslatedName(),
                        pokemon.getLevel()
                ));
            }
            this.container.setItem(FIRST_PARTY_SLOT + index, stack);
        }
        // Pushes the rebuilt slots to the client straight away.
        this.broadcastChanges();
    }

    /**
     * A selected button is named with the selected_mode translation, which takes the mode's own
     * translated name as its argument. An unselected button uses the mode key directly, and that
     * same argument is passed along with it.
     */
    private void setMode(int slot, Item item, String key, boolean selected) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable(
                selected ? "battle_rogue.button.selected_mode" : key,
                Component.translatable(key)
        ));
        this.container.setItem(slot, stack);
    }

    private void playClickSound() {
        // Played only to this player, at volume 0.4 and normal pitch.
        this.player.playNotifySound(CLICK_SOUND, SoundSource.PLAYERS, 0.4F, 1.0F);
    }

    /**
     * A display slot the player can neither fill nor empty, so buttons and previews cannot be
     * taken. Clicks on it still reach clicked first, which is how the buttons work.
     */
    private static final class LockedSlot extends Slot {
        LockedSlot(SimpleContainer container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }
    }
}
