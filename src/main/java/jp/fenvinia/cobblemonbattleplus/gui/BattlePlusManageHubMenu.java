/*
 * Shows a three-row chest-style hub menu that links to the trainer NPC manager and to the facility
 * pool managers. The constructor fills all 27 chest slots with unnamed glass panes and places four
 * labelled buttons over them. It then adds the chest slots, which cannot be picked up, followed by
 * the player's inventory slots. clicked picks the target screen by raw slot id and clears
 * playCloseSound before opening it, so removed, which runs whenever this menu closes (including
 * when another menu replaces it), plays a click sound only when the player leaves without choosing
 * a destination. Battle Factory and Battle Rogue get their own menus, while Battle Tower uses the
 * generic facility pool menu.
 */
package jp.fenvinia.cobblemonbattleplus.gui;

import java.util.List;

import jp.fenvinia.cobblemonbattleplus.battlefactory.gui.BattleFactoryPoolManageMenu;
import jp.fenvinia.cobblemonbattleplus.battlerogue.gui.BattleRoguePoolManageMenu;
import jp.fenvinia.cobblemonbattleplus.trainernpc.data.TrainerNpcPresetLoader;
import jp.fenvinia.cobblemonbattleplus.trainernpc.gui.TrainerNpcManageMenu;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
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
import net.minecraft.world.item.component.ItemLore;

public final class BattlePlusManageHubMenu extends AbstractContainerMenu {
    private static final int ROWS = 3;
    /**
     * The chest slots are added first, so menu slot ids 0 to 26 equal these container indices, and
     * clicked can compare slotId with the button constants directly.
     */
    private static final int CONTAINER_SIZE = 9 * ROWS;

    /**
     * Index = row * 9 + column: 11, 13 and 15 are columns 2, 4 and 6 of the middle row, and 22 = 2
     * * 9 + 4 sits in the bottom row under slot 13.
     */
    private static final int TRAINER_NPC_SLOT = 11;
    private static final int BATTLE_FACTORY_SLOT = 13;
    private static final int BATTLE_TOWER_SLOT = 15;
    private static final int BATTLE_ROGUE_SLOT = 22;

    private final Container container = new SimpleContainer(CONTAINER_SIZE);
    private final ServerPlayer player;
    /**
     * Stays true only while the player closes the hub without opening another screen from it.
     */
    private boolean playCloseSound = true;

    public BattlePlusManageHubMenu(int containerId, Inventory inventory) {
        super(MenuType.GENERIC_9x3, containerId);
        // Needs an inventory owned by a ServerPlayer; open supplies one from the server side.
        this.player = (ServerPlayer) inventory.player;
        // Contents go in before the slots, and chest slots go before inventory slots, which keeps
        // the slot id mapping that clicked relies on.
        buildContents();
        addChestSlots();
        addPlayerInventory(inventory);
    }

    public static void open(ServerPlayer player) {
        player.openMenu(new SimpleMenuProvider(
            (id, inv, p) -> new BattlePlusManageHubMenu(id, inv),
            Component.literal("Cobblemon Battle Plus Manager")
        ));
    }

    private void buildContents() {
        fillBackground();
        container.setItem(TRAINER_NPC_SLOT, namedItem(
            new ItemStack(Items.PLAYER_HEAD),
            Component.literal("Trainer NPC Manager").withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD),
            List.of(
                Component.literal("View and spawn Trainer NPC presets.").withStyle(ChatFormatting.GRAY),
                Component.literal("Create config presets from your current party.").withStyle(ChatFormatting.GRAY)
            )
        ));
        container.setItem(BATTLE_FACTORY_SLOT, namedItem(
            new ItemStack(Items.LIME_CONCRETE),
            Component.literal("Battle Factory Pools").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD),
            List.of(Component.literal("Edit starter, Pokemon, and trainer party pools.").withStyle(ChatFormatting.GRAY))
        ));
        container.setItem(BATTLE_TOWER_SLOT, namedItem(
            new ItemStack(Items.NETHER_STAR),
            Component.literal("Battle Tower Pools").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
            List.of(Component.literal("Add your current 3 Pokemon party to tower pools.").withStyle(ChatFormatting.GRAY))
        ));
        container.setItem(BATTLE_ROGUE_SLOT, namedItem(
            new ItemStack(Items.AMETHYST_SHARD),
            Component.literal("Battle Rogue Pools").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
            List.of(Component.literal("Register current party Pokemon into Rogue tiers.").withStyle(ChatFormatting.GRAY))
        ));
    }

    /**
     * The preset ids are read from the server's resource manager each time the menu is built. The
     * page callback closes the current screen and rebuilds a fresh manager at the requested page.
     */
    private void openTrainerNpcManager(int page) {
        player.openMenu(new SimpleMenuProvider(
            (id, inv, p) -> new TrainerNpcManageMenu(
                id,
                inv,
                TrainerNpcPresetLoader.listPresetIds(player.getServer().getResourceManager()),
                page,
                targetPage -> {
                    player.closeContainer();
                    openTrainerNpcManager(targetPage);
                }
            ),
            Component.literal("Trainer NPC Manager")
        ));
    }

    private void openFacilityPoolManager(FacilityPoolManageMenu.Facility facility) {
        // Only Battle Factory gets its dedicated menu; any other facility, such as Battle Tower,
        // gets FacilityPoolManageMenu titled with its label followed by " Party Pools".
        if (facility == FacilityPoolManageMenu.Facility.BATTLE_FACTORY) {
            player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new BattleFactoryPoolManageMenu(id, inv),
                Component.literal("Battle Factory Pool Manager")
            ));
            return;
        }
        player.openMenu(new SimpleMenuProvider(
            (id, inv, p) -> new FacilityPoolManageMenu(id, inv, facility),
            Component.literal(facility.label() + " Party Pools")
        ));
    }

    private void fillBackground() {
        // The filler has an empty name and no lore, and each slot gets its own copy so no two
        // slots share one stack object.
        ItemStack filler = namedItem(new ItemStack(Items.GRAY_STAINED_GLASS_PANE), Component.empty(), List.of());
        for (int slot = 0; slot < CONTAINER_SIZE; slot++) {
            container.setItem(slot, filler.copy());
        }
    }

    private ItemStack namedItem(ItemStack stack, Component name, List<Component> lore) {
        stack.set(DataComponents.CUSTOM_NAME, name);
        // With an empty lore list no lore component is set, and the stack keeps whatever lore it
        // already had.
        if (!lore.isEmpty()) {
            stack.set(DataComponents.LORE, new ItemLore(lore));
        }
        return stack;
    }

    private void addChestSlots() {
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < 9; col++) {
                int slot = col + row * 9;
                // Places slots 18 pixels apart from (8, 18), so slot 13 (row 1, column 4) sits at
                // (80, 36); mayPickup false keeps the buttons and panes from being taken.
                addSlot(new Slot(container, slot, 8 + col * 18, 18 + row * 18) {
                    @Override
                    public boolean mayPickup(Player player) {
                        return false;
                    }
                });
            }
        }
    }

    private void addPlayerInventory(Inventory inventory) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9 to 35 form the main grid and become menu slots 27 to 53; the
                // hotbar indices 0 to 8 follow as menu slots 54 to 62, at y 142.
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        }
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player clickedPlayer) {
        // super.clicked is never called, so no click moves items anywhere in this menu, not even
        // in the player's own inventory rows.
        if (!(clickedPlayer instanceof ServerPlayer)) {
            return;
        }
        // Clicks on filler or inventory slots match none of the ids below and do nothing.
        if (slotId == TRAINER_NPC_SLOT) {
            playCloseSound = false;
            openTrainerNpcManager(0);
            return;
        }
        if (slotId == BATTLE_FACTORY_SLOT) {
            playCloseSound = false;
            openFacilityPoolManager(FacilityPoolManageMenu.Facility.BATTLE_FACTORY);
            return;
        }
        if (slotId == BATTLE_TOWER_SLOT) {
            playCloseSound = false;
            openFacilityPoolManager(FacilityPoolManageMenu.Facility.BATTLE_TOWER);
            return;
        }
        // Rogue opens its menu directly rather than through openFacilityPoolManager.
        if (slotId == BATTLE_ROGUE_SLOT) {
            playCloseSound = false;
            player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new BattleRoguePoolManageMenu(id, inv),
                Component.literal("Battle Rogue Pool Manager")
            ));
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicks move nothing, in line with clicked never moving items.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Always valid, with no distance or block check, since the hub is not tied to any block.
        return true;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        container.stopOpen(player);
        // The null player argument sends the sound to everyone near the player's block position,
        // at volume 0.7 and pitch 0.85.
        if (playCloseSound && player instanceof ServerPlayer serverPlayer) {
            serverPlayer.serverLevel().playSound(
                null,
                serverPlayer.blockPosition(),
                SoundEvents.UI_BUTTON_CLICK.value(),
                SoundSource.PLAYERS,
                0.7F,
                0.85F
            );
        }
    }
}
