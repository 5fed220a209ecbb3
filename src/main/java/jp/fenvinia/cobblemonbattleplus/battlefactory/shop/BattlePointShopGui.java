package jp.fenvinia.cobblemonbattleplus.battlefactory.shop;

import jp.fenvinia.cobblemonbattleplus.battlefactory.gui.BattlePointShopMenu;
import jp.fenvinia.cobblemonbattleplus.battlefactory.session.BattleFactorySessionManager;
import jp.fenvinia.cobblemonbattleplus.text.DisplayTextConfig;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;

/**
 * Opens the battle point shop menu for one player at a given page; the menu itself clamps the
 * page and reloads the shop config.
 */
public final class BattlePointShopGui {
    private final ServerPlayer player;
    private final BattleFactorySessionManager sessionManager;
    private final int page;

    /**
     * The page is stored as given, with no check here.
     */
    public BattlePointShopGui(ServerPlayer player, BattleFactorySessionManager sessionManager, int page) {
        this.player = player;
        this.sessionManager = sessionManager;
        this.page = page;
    }

    /**
     * A new menu is built on each open with the container id the server assigns. The title is
     * looked up again on every call.
     */
    public void open() {
        // The title goes through the display text overrides, like the other facility menu titles.
        this.player.openMenu(new SimpleMenuProvider(
                (syncId, inventory, menuPlayer) -> new BattlePointShopMenu(syncId, inventory, this.sessionManager, this.page),
                DisplayTextConfig.text("battle_factory.title.shop")
        ));
    }
}
