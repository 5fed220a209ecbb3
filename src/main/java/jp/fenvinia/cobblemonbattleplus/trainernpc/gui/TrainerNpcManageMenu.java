/*
 * A server-side 9x6 chest menu lists trainer NPC presets five per page and lets a player spawn one
 * or save their current party as a new preset. The constructor builds the display items into a
 * private container, then adds the 54 locked display slots followed by the player's 36 inventory
 * slots. Rows 0 to 4 each show one preset: its detail head in column 0 and up to six party
 * previews in columns 1 to 6. Row 5 holds previous, create and next buttons. Clicks are decoded in
 * clicked(), and the playCloseSound flag decides whether removed() plays a click sound.
 */
package jp.fenvinia.cobblemonbattleplus.trainernpc.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;
import jp.fenvinia.cobblemonbattleplus.pokemon.ConfiguredPokemonFactory;
import jp.fenvinia.cobblemonbattleplus.pokemon.PlayerPartyCapture;
import jp.fenvinia.cobblemonbattleplus.trainernpc.data.TrainerNpcPreset;
import jp.fenvinia.cobblemonbattleplus.trainernpc.data.TrainerNpcPresetLoader;
import jp.fenvinia.cobblemonbattleplus.trainernpc.npc.TrainerNpcController;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

public final class TrainerNpcManageMenu extends AbstractContainerMenu {
    private static final int ROWS = 6;
    /**
     * Menu slot ids 0 to 53 are the chest; slots 45 to 53 form the bottom navigation row.
     */
    private static final int CONTAINER_SIZE = 9 * ROWS;
    private static final int TRAINER_ROWS = 5;
    private static final int TRAINER_DETAIL_COLUMN = 0;
    private static final int FIRST_POKEMON_COLUMN = 1;
    private static final int POKEMON_COLUMNS = 6;
    private static final int PREVIOUS_SLOT = 45;
    private static final int CREATE_SLOT = 49;
    private static final int NEXT_SLOT = 53;

    private final Container container;
    private final ServerPlayer player;
    private final List<ResourceLocation> presetIds;
    private final int page;
    private final IntConsumer openPageAction;
    /**
     * Stays true for a plain close; spawning, drafting and paging clear it so no extra click sound
     * plays when the menu closes.
     */
    private boolean playCloseSound = true;

    public TrainerNpcManageMenu(int containerId, Inventory inventory, List<ResourceLocation> presetIds, int page, IntConsumer openPageAction) {
        super(MenuType.GENERIC_9x6, containerId);
        this.container = new SimpleContainer(CONTAINER_SIZE);
        // The cast requires the menu to be constructed on the server side only.
        this.player = (ServerPlayer) inventory.player;
        this.presetIds = List.copyOf(presetIds);
        // Negative pages are raised to 0. A page past the last one renders no trainer rows but
        // keeps the navigation buttons.
        this.page = Math.max(0, page);
        this.openPageAction = openPageAction;
        this.buildContents();
        this.addChestSlots();
        this.addPlayerInventory(inventory);
    }

    private void buildContents() {
        this.fillBackground();
        // Page 2 covers preset indices 10 to 14. end is capped at the list size, so a short final
        // page leaves the remaining rows as background panes.
        int start = this.page * TRAINER_ROWS;
        int end = Math.min(this.presetIds.size(), start + TRAINER_ROWS);
        for (int index = start; index < end; index++) {
            this.renderTrainerRow(index - start, this.presetIds.get(index));
        }

        // Integer division gives the last page index: 11 presets give 10 / 5 = 2, so three pages;
        // 10 give one, so two pages; an empty list gives (-1) / 5 = 0, so "1 / 1".
        int maxPage = Math.max(0, (this.presetIds.size() - 1) / TRAINER_ROWS);
        // Both arrows are always placed; only their colour shows whether paging is possible, and
        // clicked() repeats the same bounds check.
        this.container.setItem(PREVIOUS_SLOT, this.namedItem(
                new ItemStack(Items.ARROW),
                Component.literal("前のページ").withStyle(this.page > 0 ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY),
                List.of(Component.literal("ページ " + (this.page + 1) + " / " + (maxPage + 1)).withStyle(ChatFormatting.GRAY))
        ));
        this.container.setItem(CREATE_SLOT, this.namedItem(
                new ItemStack(Items.LIME_CONCRETE),
                Component.literal("現在の手持ちから下書きを作成").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD),
                List.of(
                        Component.literal("現在のCobblemon手持ちをトレーナーNPCプリセットとして保存します。").withStyle(ChatFormatting.GRAY),
                        Component.literal("新しいNPCは現在位置にスポーンします。").withStyle(ChatFormatting.GRAY),
                        Component.literal("名前や設定は後から設定ファイルで編集できます。").withStyle(ChatFormatting.DARK_GRAY)
                )
        ));
        this.container.setItem(NEXT_SLOT, this.namedItem(
                new ItemStack(Items.ARROW),
                Component.literal("次のページ").withStyle(this.page < maxPage ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY),
                List.of(Component.literal("ページ " + (this.page + 1) + " / " + (maxPage + 1)).withStyle(ChatFormatting.GRAY))
        ));
    }

    /**
     * Row r occupies slots r * 9 to r * 9 + 8. The preset is reloaded from the server resource
     * manager on each build, so a broken preset affects only its own row.
     */
    private void renderTrainerRow(int row, ResourceLocation presetId) {
        try {
            TrainerNpcPreset preset = TrainerNpcPresetLoader.load(this.player.getServer().getResourceManager(), presetId);
            this.container.setItem(row * 9 + TRAINER_DETAIL_COLUMN, this.trainerDetailItem(preset));
            // Parties larger than six show only their first six members; columns 7 and 8 keep the
            // background pane.
            int count = Math.min(POKEMON_COLUMNS, preset.party().size());
            for (int index = 0; index < count; index++) {
                this.container.setItem(row * 9 + FIRST_POKEMON_COLUMN + index, this.pokemonItem(preset, preset.party().get(index), index + 1));
            }
            if (preset.party().isEmpty()) {
                this.container.setItem(row * 9 + FIRST_POKEMON_COLUMN, this.namedItem(
                        new ItemStack(Items.BARRIER),
                        Component.literal("ポケモンなし").withStyle(ChatFormatting.RED),
                        List.of(Component.literal("プリセット: " + preset.id()).withStyle(ChatFormatting.GRAY))
                ));
            }
        } catch (Exception exception) {
            // On any failure column 0 becomes a barrier showing the preset id and the exception
            // message. String.valueOf turns a null message into "null". Party items already placed
            // before the failure stay.
            this.container.setItem(row * 9, this.namedItem(
                    new ItemStack(Items.BARRIER),
                    Component.literal(presetId.toString()).withStyle(ChatFormatting.RED),
                    List.of(Component.literal(String.valueOf(exception.getMessage())).withStyle(ChatFormatting.RED))
            ));
        }
    }

    private ItemStack trainerDetailItem(TrainerNpcPreset preset) {
        List<Component> lore = new ArrayList<>();
        lore.add(Component.literal("プリセット: " + preset.id()).withStyle(ChatFormatting.GRAY));
        lore.add(Component.literal("ポケモン: " + preset.party().size()).withStyle(ChatFormatting.GRAY));
        lore.add(Component.literal("バトル形式: " + preset.battleFormat()).withStyle(ChatFormatting.DARK_GRAY));
        lore.add(Component.literal("レベル方式: " + preset.levelMode()).withStyle(ChatFormatting.DARK_GRAY));
        lore.add(Component.literal("再戦クールダウン: " + preset.cooldownSeconds() + "秒").withStyle(ChatFormatting.DARK_GRAY));
        lore.add(Component.literal("クリックでこのトレーナーNPCをスポーンします。").withStyle(ChatFormatting.AQUA));
        return this.namedItem(new ItemStack(Items.PLAYER_HEAD), Component.literal(preset.displayName()).withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD), lore);
    }

    /**
     * partyIndex is 1-based, so the third member reads "3 / n".
     */
    private ItemStack pokemonItem(TrainerNpcPreset preset, BattleFactoryRentalEntry entry, int partyIndex) {
        ItemStack stack = ConfiguredPokemonFactory.createPreviewStack(entry);
        List<Component> lore = new ArrayList<>();
        lore.add(Component.literal("トレーナー: " + preset.displayName()).withStyle(ChatFormatting.GRAY));
        lore.add(Component.literal("プリセット: " + preset.id()).withStyle(ChatFormatting.DARK_GRAY));
        lore.add(Component.literal("パーティ枠: " + partyIndex + " / " + preset.party().size()).withStyle(ChatFormatting.DARK_GRAY));
        lore.add(Component.empty());
        lore.add(Component.literal("これは表示専用です。").withStyle(ChatFormatting.GRAY));
        // namedItem replaces the LORE component wholesale, so the preview stack's own lore lines
        // are read first and appended after this menu's lines.
        ItemLore existingLore = stack.get(DataComponents.LORE);
        if (existingLore != null) {
            lore.addAll(existingLore.lines());
        }
        return this.namedItem(stack, ConfiguredPokemonFactory.createDisplayLabel(entry), lore);
    }

    private void createDraftFromCurrentParty() {
        try {
            List<BattleFactoryRentalEntry> party = PlayerPartyCapture.capture(this.player);
            // An empty party only sends a message. The menu stays open and the close sound flag is
            // left set.
            if (party.isEmpty()) {
                this.player.sendSystemMessage(Component.literal("Cobblemonの手持ちが空です。"));
                return;
            }
            TrainerNpcPreset preset = TrainerNpcPresetLoader.saveDraftPreset(this.player.getServer().getResourceManager(), this.player, party);
            TrainerNpcController.spawnTrainerNpc(this.player, preset);
            this.player.sendSystemMessage(Component.literal("トレーナーNPCプリセットを作成しスポーンしました: " + preset.id()));
            // Cleared before closeContainer because closing runs removed(), which would otherwise
            // play the click sound after a successful spawn.
            this.playCloseSound = false;
            this.player.closeContainer();
        } catch (Exception exception) {
            this.player.sendSystemMessage(Component.literal("トレーナーNPCプリセットの作成に失敗しました: " + exception.getMessage()));
        }
    }

    private void spawnPreset(ResourceLocation presetId) {
        try {
            TrainerNpcPreset preset = TrainerNpcPresetLoader.load(this.player.getServer().getResourceManager(), presetId);
            TrainerNpcController.spawnTrainerNpc(this.player, preset);
            this.player.sendSystemMessage(Component.translatable("trainer_npc.message.spawned", preset.displayName(), preset.id().toString()));
            this.playCloseSound = false;
            this.player.closeContainer();
        } catch (Exception exception) {
            this.player.sendSystemMessage(Component.literal("トレーナーNPCのスポーンに失敗しました: " + exception.getMessage()));
        }
    }

    private void fillBackground() {
        ItemStack filler = this.namedItem(new ItemStack(Items.GRAY_STAINED_GLASS_PANE), Component.empty(), List.of());
        for (int slot = 0; slot < CONTAINER_SIZE; slot++) {
            // Each slot gets its own copy so no two slots share one mutable stack.
            this.container.setItem(slot, filler.copy());
        }
    }

    /**
     * Mutates and returns the given stack. An empty lore list leaves any existing LORE component
     * untouched.
     */
    private ItemStack namedItem(ItemStack stack, Component name, List<Component> lore) {
        stack.set(DataComponents.CUSTOM_NAME, name);
        if (!lore.isEmpty()) {
            stack.set(DataComponents.LORE, new ItemLore(lore));
        }
        return stack;
    }

    private void addChestSlots() {
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < 9; column++) {
                // Menu slots are display-only buttons and cannot be taken.
                this.addSlot(new Slot(this.container, column + row * 9, 8 + column * 18, 18 + row * 18) {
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
            for (int column = 0; column < 9; column++) {
                // Inventory indices 9 to 35 are the main grid, shown below the chest as menu slots
                // 54 to 80.
                this.addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 140 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            // Hotbar indices 0 to 8 become menu slots 81 to 89.
            this.addSlot(new Slot(inventory, column, 8 + column * 18, 198));
        }
    }

    /**
     * super.clicked is never called, so no click moves any item, including clicks on the player's
     * own inventory or outside the window.
     */
    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player clickedPlayer) {
        if (!(clickedPlayer instanceof ServerPlayer)) {
            return;
        }
        // For page 1, slot 27 is row 3, column 0, so presetIndex is 1 * 5 + 3 = 8. Clicks on party
        // previews or empty rows do nothing.
        if (slotId >= 0 && slotId < 45) {
            int row = slotId / 9;
            int column = slotId % 9;
            int presetIndex = this.page * TRAINER_ROWS + row;
            if (column == TRAINER_DETAIL_COLUMN && presetIndex < this.presetIds.size()) {
                // Each action that closes or reopens the menu clears the flag first, so removed()
                // does not also play the close click; a failed spawn keeps the menu and the flag.
                this.spawnPreset(this.presetIds.get(presetIndex));
            }
            return;
        }
        // Same formula as buildContents, so the arrow checks here match the arrows' colours.
        int maxPage = Math.max(0, (this.presetIds.size() - 1) / TRAINER_ROWS);
        if (slotId == PREVIOUS_SLOT && this.page > 0) {
            this.playCloseSound = false;
            // The callback receives the target page; opening the next menu is left to the caller.
            this.openPageAction.accept(this.page - 1);
            return;
        }
        if (slotId == NEXT_SLOT && this.page < maxPage) {
            this.playCloseSound = false;
            this.openPageAction.accept(this.page + 1);
            return;
        }
        // Reached only for slots 45 and above; other bottom-row slots and inventory slots fall
        // through without action.
        if (slotId == CREATE_SLOT) {
            this.createDraftFromCurrentParty();
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Ends the container's open session for this player before the optional sound.
        this.container.stopOpen(player);
        if (this.playCloseSound && player instanceof ServerPlayer serverPlayer) {
            // A null source player sends the sound to every nearby listener, the closing player
            // included, at volume 0.7 and pitch 0.85.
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
