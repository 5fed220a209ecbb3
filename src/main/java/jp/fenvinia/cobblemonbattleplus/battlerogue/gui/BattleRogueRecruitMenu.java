package jp.fenvinia.cobblemonbattleplus.battlerogue.gui;

import java.util.List;

import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;
import jp.fenvinia.cobblemonbattleplus.battlerogue.BattleRogueSession;
import jp.fenvinia.cobblemonbattleplus.battlerogue.BattleRogueSessionManager;
import jp.fenvinia.cobblemonbattleplus.pokemon.ConfiguredPokemonFactory;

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
import net.minecraft.world.item.ItemStack;

/**
 * Recruit reward menu for a Battle Rogue session: the defeated opponent's party is shown as
 * preview items, and clicking one tries to recruit it.
 */
public final class BattleRogueRecruitMenu extends AbstractContainerMenu {
    /**
     * Uses Cobblemon's gui.click sound id, created here as a variable-range event.
     */
    private static final SoundEvent CLICK_SOUND = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("cobblemon", "gui.click"));
    /**
     * Opponents fill slots 10 to 15 of the middle row, in party order; a party has at most six
     * members.
     */
    private static final int FIRST_OPPONENT_SLOT = 10;
    private static final int MAX_OPPONENTS = 6;

    /**
     * 27 slots for the 9x3 top grid. They are added to the menu first, so menu slot ids 0 to 26
     * equal container indices, which the opponent slot range in clicked relies on.
     */
    private final SimpleContainer container = new SimpleContainer(27);
    private final BattleRogueSessionManager sessionManager;

    public BattleRogueRecruitMenu(int syncId, Inventory playerInventory, BattleRogueSessionManager sessionManager) {
        super(MenuType.GENERIC_9x3, syncId);
        this.sessionManager = sessionManager;

        // Standard chest layout: 18-pixel slot spacing from (8, 18).
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                this.addSlot(new LockedSlot(this.container, column + row * 9, 8 + column * 18, 18 + row * 18));
            }
        }

        // Player inventory indices 9 to 35 become menu slots 27 to 53, and the hotbar (0 to 8)
        // becomes 54 to 62.
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                this.addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }

        for (int column = 0; column < 9; ++column) {
            this.addSlot(new Slot(playerInventory, column, 8 + column * 18, 142));
        }

        // The cast assumes the menu is only constructed on the server.
        this.refreshDisplay((ServerPlayer) playerInventory.player);
    }

    @Override
    public void clicked(int slotId, int button, ClickType actionType, Player clickingPlayer) {
        // Clicks on the client side get no handling at all, not even vanilla.
        if (!(clickingPlayer instanceof ServerPlayer serverPlayer)) {
            return;
        }
        // The sound plays for every click, including clicks on inventory slots or outside the
        // menu.
        serverPlayer.playNotifySound(CLICK_SOUND, SoundSource.PLAYERS, 0.4F, 1.0F);

        if (slotId >= FIRST_OPPONENT_SLOT && slotId < FIRST_OPPONENT_SLOT + MAX_OPPONENTS) {
            int opponentIndex = slotId - FIRST_OPPONENT_SLOT;
            // Slots past the end of a smaller party are empty and do nothing.
            if (opponentIndex >= this.opponentParty(serverPlayer).size()) {
                return;
            }
            try {
                // Errors are shown on the action bar (the true argument), and the menu stays open.
                this.sessionManager.chooseRecruit(serverPlayer, opponentIndex);
            } catch (RuntimeException exception) {
                serverPlayer.displayClientMessage(Component.literal(exception.getMessage()), true);
                return;
            }
            // The session is read again because chooseRecruit changes its reward state.
            BattleRogueSession session = this.sessionManager.getSession(serverPlayer);
            // A full party leaves the reward pending, so the reward menu comes back for another
            // choice; otherwise the reward is used up and the menu closes like the other rewards.
            if (session != null && session.isRewardPending()) {
                this.sessionManager.openRewardMenu(serverPlayer);
            } else {
                serverPlayer.closeContainer();
            }
            return;
        }
        // Other clicks get vanilla handling; LockedSlot keeps the display slots fixed.
        super.clicked(slotId, button, actionType, clickingPlayer);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicks move nothing, not even items between the player's own inventory slots.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // There is no distance or session check; the menu stays open until code or the player
        // closes it.
        return true;
    }

    private void refreshDisplay(ServerPlayer player) {
        this.container.clearContent();
        List<BattleFactoryRentalEntry> opponents = this.opponentParty(player);
        // At most six previews, so the highest slot used is 10 + 5 = 15, well inside the 27-slot
        // container.
        for (int index = 0; index < opponents.size() && index < MAX_OPPONENTS; ++index) {
            this.container.setItem(FIRST_OPPONENT_SLOT + index, ConfiguredPokemonFactory.createPreviewStack(opponents.get(index)));
        }
        // Sends the preview items to the viewer right away.
        this.broadcastChanges();
    }

    // The party is cleared once a reward is taken, so without a pending reward nothing is listed.
    private List<BattleFactoryRentalEntry> opponentParty(ServerPlayer player) {
        BattleRogueSession session = this.sessionManager.getSession(player);
        if (session == null || !session.isRewardPending()) {
            return List.of();
        }
        return session.currentOpponentParty();
    }

    /**
     * Display-only slot: stacks can neither be placed into it nor taken out.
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
