/*
 * Shows a server-side 9x3 reward screen for the player's Battle Rogue session and turns button
 * clicks into calls on BattleRogueSessionManager or BattleRogueBattleService. Button icons are
 * chosen once, when the menu is built, from whether the session has a pending reward. Recruit
 * opens BattleRogueRecruitMenu. The three other reward choices close the menu after the manager
 * applies them, continue closes it and then starts the next battle, and end ends the session. A
 * RuntimeException from any of these calls is shown on the player's action bar.
 */
package jp.fenvinia.cobblemonbattleplus.battlerogue.gui;

import jp.fenvinia.cobblemonbattleplus.battlerogue.BattleRogueBattleService;
import jp.fenvinia.cobblemonbattleplus.battlerogue.BattleRogueSession;
import jp.fenvinia.cobblemonbattleplus.battlerogue.BattleRogueSessionManager;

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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class BattleRogueRewardMenu extends AbstractContainerMenu {
    /**
     * The click sound comes from the cobblemon namespace, key gui.click.
     */
    private static final SoundEvent CLICK_SOUND = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("cobblemon", "gui.click"));
    /**
     * Buttons sit in the middle row at 10, 12, 14 and 16, and in the bottom row at 22 (centre) and
     * 26 (right end).
     */
    private static final int RECRUIT_SLOT = 10;
    private static final int PARTY_LEVEL_SLOT = 12;
    private static final int SINGLE_LEVEL_SLOT = 14;
    private static final int FULL_HEAL_SLOT = 16;
    private static final int CONTINUE_SLOT = 22;
    private static final int END_SLOT = 26;

    /**
     * 27 locked slots are menu ids 0..26; the player's inventory follows at 27..62, so the button
     * constants match menu slot ids.
     */
    private final SimpleContainer container = new SimpleContainer(27);
    private final BattleRogueSessionManager sessionManager;

    public BattleRogueRewardMenu(int syncId, Inventory playerInventory, BattleRogueSessionManager sessionManager) {
        super(MenuType.GENERIC_9x3, syncId);
        this.sessionManager = sessionManager;

        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                this.addSlot(new LockedSlot(this.container, column + row * 9, 8 + column * 18, 18 + row * 18));
            }
        }

        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                this.addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }

        for (int column = 0; column < 9; ++column) {
            this.addSlot(new Slot(playerInventory, column, 8 + column * 18, 142));
        }

        // Drawn once; the cast requires a server-side inventory.
        this.refreshDisplay((ServerPlayer) playerInventory.player);
    }

    @Override
    public void clicked(int slotId, int button, ClickType actionType, Player clickingPlayer) {
        if (!(clickingPlayer instanceof ServerPlayer serverPlayer)) {
            return;
        }
        // Plays on every server-side click, including empty slots and the player's own inventory.
        serverPlayer.playNotifySound(CLICK_SOUND, SoundSource.PLAYERS, 0.4F, 1.0F);

        try {
            if (slotId == RECRUIT_SLOT) {
                BattleRogueSession session = this.sessionManager.getSession(serverPlayer);
                // Only recruit checks for a pending reward here. The other choices go straight to
                // the session manager.
                if (session == null || !session.isRewardPending()) {
                    serverPlayer.displayClientMessage(Component.translatable("battle_rogue.message.reward_required"), true);
                    return;
                }
                // Opening the recruit menu replaces this one without an explicit close.
                serverPlayer.openMenu(new SimpleMenuProvider(
                        (syncId, inventory, ignoredPlayer) -> new BattleRogueRecruitMenu(syncId, inventory, this.sessionManager),
                        Component.translatable("battle_rogue.title.recruit")
                ));
                return;
            } else if (slotId == PARTY_LEVEL_SLOT) {
                // The manager call comes first, so if it throws, the close is skipped and the menu
                // stays open with the error shown.
                this.sessionManager.choosePartyLevelUp(serverPlayer);
                serverPlayer.closeContainer();
                return;
            } else if (slotId == SINGLE_LEVEL_SLOT) {
                this.sessionManager.chooseSingleLevelUp(serverPlayer);
                serverPlayer.closeContainer();
                return;
            } else if (slotId == FULL_HEAL_SLOT) {
                this.sessionManager.chooseFullHeal(serverPlayer);
                serverPlayer.closeContainer();
                return;
            } else if (slotId == CONTINUE_SLOT) {
                // Here the menu closes before the battle starts, so an error from startNextBattle
                // is shown after it has closed.
                serverPlayer.closeContainer();
                BattleRogueBattleService.startNextBattle(serverPlayer, this.sessionManager);
                return;
            } else if (slotId == END_SLOT) {
                this.sessionManager.endSession(serverPlayer);
                serverPlayer.closeContainer();
                serverPlayer.displayClientMessage(Component.translatable("battle_rogue.message.ended"), false);
                return;
            }
        } catch (RuntimeException exception) {
            serverPlayer.displayClientMessage(Component.literal(exception.getMessage()), true);
            return;
        }
        // Clicks outside the buttons take vanilla handling: locked slots refuse them, and player
        // inventory slots behave normally.
        super.clicked(slotId, button, actionType, clickingPlayer);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    private void refreshDisplay(ServerPlayer player) {
        BattleRogueSession session = this.sessionManager.getSession(player);
        // Available only when a session exists and its reward is still pending. Otherwise the four
        // reward buttons show gray dye.
        boolean available = session != null && session.isRewardPending();
        this.setButton(RECRUIT_SLOT, available ? Items.NAME_TAG : Items.GRAY_DYE, "battle_rogue.reward.recruit");
        this.setButton(PARTY_LEVEL_SLOT, available ? Items.EXPERIENCE_BOTTLE : Items.GRAY_DYE, "battle_rogue.reward.party_level");
        this.setButton(SINGLE_LEVEL_SLOT, available ? Items.AMETHYST_SHARD : Items.GRAY_DYE, "battle_rogue.reward.single_level");
        this.setButton(FULL_HEAL_SLOT, available ? Items.GOLDEN_APPLE : Items.GRAY_DYE, "battle_rogue.reward.full_heal");
        // Continue is the reverse of the reward buttons: gray while a reward is pending, lime once
        // none is. End always shows a barrier.
        this.setButton(CONTINUE_SLOT, available ? Items.GRAY_DYE : Items.LIME_CONCRETE, "battle_rogue.button.continue");
        this.setButton(END_SLOT, Items.BARRIER, "battle_rogue.button.end");
        // Pushes the freshly set buttons to the client.
        this.broadcastChanges();
    }

    private void setButton(int slot, Item icon, String translationKey) {
        ItemStack stack = new ItemStack(icon);
        // Only a translatable custom name is set; no lore.
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable(translationKey));
        this.container.setItem(slot, stack);
    }

    /**
     * Neither accepts nor gives up items, so the buttons cannot be taken or covered.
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
