/*
 * Tests the in-game menus on one running game, started with continue from the title while no save
 * exists. Every test begins on the map with no script running. menu opens the game menu and steps
 * to the wanted item; the tests set player fields directly and then check what the menus show or
 * change.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    static GameCanvas2 game;
    static Actor player;

    @BeforeClass
    public static void continueWithoutASaveStartsANewGame() throws Exception {
        Host.start();
        // Menu item 1 is continue (继续游戏); with empty in-memory stores there is no save, so a new
        // game starts at x = 8 * 16.
        iApp.mainCanvas.menuIndex = 1;
        Host.press(-5);
        assertFalse(iApp.mainCanvas.hasSave);
        game = GameCanvas.gameScreen;
        player = GameCanvas2.player;
        playing();
        assertEquals(8 * 16, player.posX);
    }

    @Before
    public void idle() throws Exception {
        playing();
    }

    static void playing() throws Exception {
        Host.waitFor(new Host.Check() { public boolean ok() {
            // Both conditions are needed, because the state can be PLAYING while a script is still
            // running.
            return GameCanvas.gameScreen.state == GameCanvas2.PLAYING && GameCanvas2.scriptState == 5; } });
    }

    /** Opens the game menu, which keeps its last selection, and selects the item. */
    static void menu(int item) {
        Host.press(-7);
        // Because the menu keeps its last selection, stepping until selected equals item works
        // from any starting point, provided stepping reaches every item.
        while (game.gameMenu.selected != item) {
            Host.press(-2);
        }
        Host.press(-5);
    }

    @Test
    public void theStatusPageShowsThePlayersFields() {
        menu(0);
        assertEquals(GameCanvas2.STATUS_VIEW, game.state);
        assertEquals("金币：" + player.money, game.statusDetailMenu.items[1]);
        assertEquals("生命：" + player.hp + "/" + player.maxHp, game.statusDetailMenu.items[2]);
        Host.press(-7);
        assertEquals(GameCanvas2.PLAYING, game.state);
    }

    @Test
    public void anItemIsUsedFromTheBag() {
        GameCanvas2.bagItems.removeAllElements();
        game.addBagItem(0, false);
        player.hp = 10;
        menu(1);
        // The header shows the selected item's text from itemDescriptions.
        assertEquals("恢复300点生命", game.itemMenu.header);
        Host.press(-5);
        Host.press(-5);
        assertEquals(0, GameCanvas2.bagItems.size());
        // The heal is capped: 10 + 300 gives 310 unless maxHp is lower.
        assertEquals(Math.min(310, player.maxHp), player.hp);
        Host.press(-7);
        assertEquals(GameCanvas2.PLAYING, game.state);
    }

    @Test
    public void itemEffectsStopAtTheMaximum() {
        player.hp = player.maxHp - 1;
        player.mp = 0;
        game.useItemEffect(2);
        // Item 2 restores 100 MP, capped at maxMp.
        assertEquals(100 > player.maxMp ? player.maxMp : 100, player.mp);
        game.useItemEffect(0);
        assertEquals(player.maxHp, player.hp);
        player.hp = 1;
        game.useItemEffect(4);
        assertEquals(player.maxHp, player.hp);
        assertEquals(player.maxMp, player.mp);
    }

    @Test
    public void theReturnScrollTakesThePlayerBackToTheFirstMap() throws Exception {
        game.walkToTile(3, 3);
        game.useItemEffect(5);
        Host.waitFor(new Host.Check() { public boolean ok() { return player.posX == 8 * 16 && player.posY == 8 * 16; } });
        playing();
        // The first map holds 9 entities once the return has finished.
        assertEquals(9, GameCanvas2.entities.size());
    }

    @Test
    public void equipmentIsChangedWithTheLevelCheckedAndTheSlotsFollow() {
        // Clearing the count and slots leaves the equipment list as exactly items 5, 0 and 6, in
        // that order.
        game.equipCount = 0;
        game.weaponSlot = game.armorSlot = -1;
        player.level = 1;
        player.attack = 20;
        player.defense = 10;
        game.equipItem((byte) 5, false);
        game.equipItem((byte) 0, false);
        game.equipItem((byte) 6, false);
        menu(2);
        Host.press(-5);
        Host.press(-5);
        assertEquals(0, game.weaponSlot);
        // Weapon 5 adds equipAttack[5] = 8: 20 + 8 = 28.
        assertEquals(28, player.attack);
        Host.press(-2);
        Host.press(-5);
        Host.press(-5);
        assertEquals(1, game.armorSlot);
        // List entry 1 is armour 0: 10 + 5 = 15.
        assertEquals(15, player.defense);
        Host.press(-2);
        Host.press(-5);
        Host.press(-5);
        assertEquals(0, game.weaponSlot);
        // Weapon 6 needs level 4, so at level 1 it is refused with a bubble and slot 0 stays
        // equipped.
        assertTrue(game.bubbleShown);
        player.level = 4;
        Host.press(-5);
        Host.press(-5);
        assertEquals(2, game.weaponSlot);
        // The new weapon replaces the old bonus instead of adding to it: 20 + 16 = 36, not 44.
        assertEquals(36, player.attack);
        assertEquals(36, game.getWeaponAttack() + 20);
        Host.press(-7);
    }

    @Test
    public void theMagicListShowsDescriptions() {
        game.learnSpell((byte) 4, false);
        menu(3);
        assertEquals(GameCanvas2.MAGIC_VIEW, game.state);
        assertEquals(GameData.magicDescriptions[GameCanvas2.magicIds[0]], game.magicViewMenu.header);
        Host.press(-7);
        assertEquals(GameCanvas2.PLAYING, game.state);
    }

    @Test
    public void soundIsTurnedOffAndKeptInTheSettings() throws Exception {
        menu(4);
        // Item 2 reads 开 while sound is on; two steps down and a confirm turn it off.
        assertEquals("声音：开", game.systemMenu.items[2]);
        Host.press(-2);
        Host.press(-2);
        Host.press(-5);
        assertEquals(0, GameCanvas.soundEnabled);
        assertEquals("声音：关", game.systemMenu.items[2]);
        GameCanvas.soundEnabled = 1;
        // A new GameCanvas turns the forced 1 back into 0, which shows the off setting was stored.
        GameCanvas settings = new GameCanvas();
        settings.stopped = true;
        assertEquals(0, GameCanvas.soundEnabled);
        Host.press(-5);
        // Confirming again turns sound back on.
        assertEquals(1, GameCanvas.soundEnabled);
        Host.press(-7);
    }

    @Test
    public void saveWalkAwayLoadAndContinueFromTheTitle() throws Exception {
        game.walkToTile(4, 10);
        player.direction = 3;
        player.money = 777;
        game.addBagItem(1, false);
        int bag = GameCanvas2.bagItems.size();
        Host.run("8flower,2\n");
        menu(4);
        Host.press(-5);
        playing();
        // The save record is read field by field: a short variable count, three ints (the second
        // checked as 2), the scroll position as shorts, the level as a short, then the experience
        // and the money as ints.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(
                RecordStore.openRecordStore("S1", false).getRecord(1)));
        assertEquals(GameCanvas2.variables.size(), saved.readShort());
        saved.readInt();
        assertEquals(2, saved.readInt());
        saved.readInt();
        assertEquals(game.scrollX, saved.readShort());
        assertEquals(game.scrollY, saved.readShort());
        assertEquals(player.level, saved.readShort());
        assertEquals(player.exp, saved.readInt());
        assertEquals(777, saved.readInt());
        // Position, money and bag are changed after saving, so loading has something to restore.
        game.walkToTile(12, 12);
        player.money = 5;
        GameCanvas2.bagItems.removeAllElements();
        menu(4);
        // One step down from the save item is load.
        Host.press(-2);
        Host.press(-5);
        playing();
        assertEquals(4 * 16, player.posX);
        assertEquals(3, player.direction);
        assertEquals(777, player.money);
        assertEquals(bag, GameCanvas2.bagItems.size());
        assertEquals(2, game.getVariableValue("flower"));
        menu(4);
        // Three steps down is the return to the title, which sets state 1.
        for (int i = 0; i < 3; ++i) {
            Host.press(-2);
        }
        Host.press(-5);
        assertEquals(1, GameCanvas.state);
        // Continue from the title now finds the save and restores position, money and the flower
        // variable.
        iApp.mainCanvas.menuIndex = 1;
        Host.press(-5);
        game = GameCanvas.gameScreen;
        player = GameCanvas2.player;
        playing();
        assertEquals(4 * 16, player.posX);
        assertEquals(777, player.money);
        assertEquals(2, game.getVariableValue("flower"));
    }
}
