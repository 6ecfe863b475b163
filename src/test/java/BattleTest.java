/*
 * Plays real battles on the emulated MIDlet, using the game ShopTest.newGame leaves running.
 * Before each test it returns to the map, from the title if needed, and fight walks the player
 * into a wolf that a script places. The static game and player are shared by all tests and are
 * read again whenever a new game may have replaced them. turnEnds is the sync point after every
 * battle action.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest {
    static GameCanvas2 game;
    static Actor player;

    @BeforeClass
    public static void newGame() throws Exception {
        ShopTest.newGame();
        game = ShopTest.game;
        player = GameCanvas2.player;
    }

    @Before
    public void idle() throws Exception {
        // State 1 is the title Host.start waits for; when an earlier test ended there, choosing
        // item 0 starts play again, and game and player are read anew because they may now be
        // different objects.
        if (GameCanvas.state == 1) {
            iApp.mainCanvas.menuIndex = 0;
            Host.press(-5);
            game = GameCanvas.gameScreen;
            player = GameCanvas2.player;
        }
        MenuTest.playing();
        // High HP keeps the wolf from ending a test by defeating the player.
        player.maxHp = player.hp = 5000;
    }

    /** Walks down into the wolf, on the map as it starts, and waits for the menus to slide in. */
    static Actor fight() throws Exception {
        // Each Host.run call waits until its script finishes, so the two scripts run in order
        // before the walk starts.
        Host.run("8wolf,0\n6/1.spt\n");
        MenuTest.playing();
        Host.run("X小花猫\n");
        final Actor wolf = game.getNpcById(8);
        game.walkToTile(10, 14);
        // At most 12 steps are taken, and the loop stops as soon as the state leaves PLAYING, so a
        // wolf that is never reached fails the next assertion instead of hanging.
        for (int i = 0; i < 12 && game.state == GameCanvas2.PLAYING; ++i) {
            Host.press(-2);
            Thread.sleep(30);
        }
        assertEquals(GameCanvas2.BATTLEING, game.state);
        assertEquals(8, game.activeNpcId);
        // effectX reaching 20 is taken as the menus having slid in; turnEnds then waits until the
        // action menu accepts input.
        Host.waitFor(new Host.Check() { public boolean ok() { return game.effectX == 20; } });
        turnEnds();
        assertEquals(20, game.effectX);
        assertTrue(game.actionMenu.originY < 224 - 40);
        return wolf;
    }

    static void turnEnds() throws Exception {
        Host.waitFor(new Host.Check() { public boolean ok() {
            // The wait also ends when the battle is over or there is no action menu, so callers
            // can loop on it without stalling once the fight ends.
            return game.state != GameCanvas2.BATTLEING || game.actionMenu == null
                    || game.actionMenu.selectable && !game.effectActive; } });
    }

    static void attackUntilWon(Actor wolf) throws Exception {
        // With 1 HP left, any hit ends the battle.
        wolf.hp = 1;
        while (game.state == GameCanvas2.BATTLEING) {
            Host.press(-5);
            // Moves the sub-menu back to entry 0 before confirming, so a selection remembered from
            // an earlier turn, such as magic, is not reused.
            while (game.subActionMenu != null && game.subActionMenu.selected != 0) {
                Host.press(-2);
            }
            Host.press(-5);
            turnEnds();
        }
    }

    @Test(timeout = 60000)
    public void aWonBattleGivesExperienceAndRunsTheFoesDefeatScript() throws Exception {
        player.exp = 0;
        int money = player.money;
        int bag = GameCanvas2.bagItems.size();
        Actor wolf = fight();
        Host.press(-5);
        assertEquals(GameCanvas2.BATTLE_MENU, game.state);
        Host.press(-5);
        turnEnds();
        // Either the wolf or the player lost HP, which shows that a turn was exchanged.
        assertTrue(wolf.hp < 60 || player.hp < 5000);
        // Every draw comes out 1: the gold drop, of attack 7 / 2 with nothing added.
        wolf.attack = 7;
        Random random = iApp.random;
        // Only nextInt() is overridden; every draw through it returns 1.
        iApp.random = new Random() { public int nextInt() { return 1; } };
        try {
            // One attack wins; a key pressed during the drop message would run the defeat script.
            wolf.hp = 1;
            Host.press(-5);
            Host.press(-5);
            Host.waitFor(new Host.Check() { public boolean ok() { return game.state == GameCanvas2.MESSAGE; } });
        } finally {
            // The generator is restored in finally, so a timeout cannot leave later tests with the
            // fixed one.
            iApp.random = random;
        }
        String shown = "";
        for (int i = 0; i < GameCanvas2.textLines.length; ++i) {
            shown += GameCanvas2.textLines[i];
        }
        // Integer arithmetic gives 48: 60 * 81 / 100 = 4860 / 100 = 48.
        assertEquals("经验增加：48得到金币：3", shown);
        MenuTest.playing();
        assertEquals(60 * 81 / 100, player.exp);
        assertEquals(money + 3, player.money);
        assertEquals(bag, GameCanvas2.bagItems.size());
        // The defeat script has set the wolf variable to 1 and removed NPC 8 from the map.
        assertEquals(1, game.getVariableValue("wolf"));
        assertEquals(-1, game.findNpcIndex(8));
        assertNull(game.actionMenu);
    }

    @Test
    public void magicCostsItsPriceAndIdentifyNamesTheElement() throws Exception {
        game.magicCount = 0;
        game.learnSpell((byte) 10, false);
        game.learnSpell((byte) 0, false);
        // 5 MP is exactly identify's cost, so casting it leaves 0, and the next spell, costing 10,
        // cannot be afforded.
        player.mp = 5;
        Actor wolf = fight();
        Host.press(-5);
        Host.press(-2);
        Host.press(-5);
        assertEquals(GameCanvas2.BATTLE_MAGIC, game.state);
        Host.press(-5);
        turnEnds();
        assertEquals(0, player.mp);
        assertEquals("野狼[木]", wolf.name);
        Host.press(-5);
        Host.press(-5);
        Host.press(-2);
        Host.press(-5);
        // A spell that cannot be afforded shows a bubble and leaves the game in the magic menu.
        assertTrue(game.bubbleShown);
        assertEquals(GameCanvas2.BATTLE_MAGIC, game.state);
        player.mp = 50;
        Host.press(-5);
        turnEnds();
        assertEquals(40, player.mp);
        // The wolf, which starts at 60 HP, loses exactly magicDamage[0], so this spell's damage
        // shows no spread.
        assertEquals(60 - GameData.magicDamage[0], wolf.hp);
        attackUntilWon(wolf);
    }

    @Test
    public void itemsDefendAndFleeInBattle() throws Exception {
        GameCanvas2.bagItems.removeAllElements();
        // The bag holds exactly item 5 and then item 0.
        game.addBagItem(5, false);
        game.addBagItem(0, false);
        Actor wolf = fight();
        Host.press(-4);
        Host.press(-5);
        assertEquals(25, game.state);
        Host.press(-5);
        // Confirming the first bag entry is refused with a bubble and the state stays 25; the next
        // entry is then the healing item.
        assertTrue(game.bubbleShown);
        assertEquals(25, game.state);
        player.hp = 100;
        Host.press(-2);
        Host.press(-5);
        Host.press(-5);
        turnEnds();
        assertEquals(1, GameCanvas2.bagItems.size());
        // The bound allows 50 HP of wolf damage on top of the 300-point heal from 100 HP.
        assertTrue(player.hp > 100 + 300 - 20 - 30);
        int hp = player.hp;
        Host.press(-4);
        Host.press(-5);
        turnEnds();
        // Defending may cost HP but never restores it.
        assertTrue(player.hp <= hp);
        Host.press(-4);
        // The retreat is repeated because a single attempt need not end the battle.
        while (game.state == GameCanvas2.BATTLEING) {
            Host.press(-5);
            turnEnds();
        }
        assertEquals(GameCanvas2.PLAYING, game.state);
        assertTrue(wolf.hp > 0);
        assertNull(game.actionMenu);
    }

    @Test
    public void aLostBattleRunsGameOver() throws Exception {
        Actor wolf = fight();
        // With no defence and 1 HP, the wolf's next hit ends the battle in a loss.
        player.defense = 0;
        Host.press(-4);
        Host.press(-4);
        player.hp = 1;
        while (game.state == GameCanvas2.BATTLEING) {
            Host.press(-5);
            turnEnds();
        }
        assertEquals("/GameOver.spt", GameCanvas2.scriptFile);
        MenuTest.playing();
        // The game-over script restores full HP and puts the player back at x = 8 * 16.
        assertEquals(player.maxHp, player.hp);
        assertEquals(8 * 16, player.posX);
    }

    @Test
    public void battleRules() {
        // NPC 7's ranges show attack 24 and defence 6: the player's attack falls in 80–119% of
        // 100, defence in 40–59% of 50, the NPC's attack in 80–129% of 24, and its defence in 2 to
        // 3 (6 * 40 / 100 and 6 * 59 / 100).
        game.activeNpcId = 7;
        game.equipCount = 0;
        player.attack = 100;
        player.defense = 50;
        for (int i = 0; i < 50; ++i) {
            game.computeBattleStats(0);
            assertTrue(game.playerAtk >= 80 && game.playerAtk < 120);
            assertTrue(game.playerDef >= 20 && game.playerDef < 30);
            assertTrue(game.npcAtk >= 24 * 80 / 100 && game.npcAtk < 24 * 130 / 100);
            assertTrue(game.npcDef >= 6 * 40 / 100 && game.npcDef <= 6 * 59 / 100);
            // Under action 0, the damage dealt to the NPC is exactly playerAtk minus npcDef.
            assertEquals(game.playerAtk - game.npcDef, game.npcDamage);
            game.computeBattleStats(1);
            // Action 1 gives no attack and raises the defence range to 80–119% of 50, from 40 up
            // to 60.
            assertEquals(0, game.playerAtk);
            assertTrue(game.playerDef >= 40 && game.playerDef < 60);
        }
        game.equipCount = 1;
        player.level = 1;
        game.computeBattleStats(0);
        // With equipCount 1 at level 1, the attack drops to at most 100 / 39 = 2.
        assertTrue(game.playerAtk <= 100 / 39);
        player.mp = 100;
        game.castSpell(3);
        // castSpell(3) takes 10 MP and deals exactly magicDamage[3] against NPC 7, while
        // castSpell(9) deals less than its 180.
        assertEquals(90, player.mp);
        assertEquals(GameData.magicDamage[3], game.npcDamage);
        game.castSpell(9);
        assertTrue(game.npcDamage < GameData.magicDamage[9]);
        player.level = 1;
        player.maxHp = 200;
        game.levelExpCap = 0;
        // At level 1 with a cap of 0, the next level needs 100; levelUp raises the level to 2,
        // stores 100 as the cap, and adds 60 to maxHp (200 to 260), and the next requirement
        // becomes 100 * 174 / 100 = 174.
        assertEquals(100, game.expForNextLevel());
        game.levelUp();
        assertEquals(2, player.level);
        assertEquals(100, game.levelExpCap);
        assertEquals(260, player.maxHp);
        assertEquals(100 * (180 - 6) / 100, game.expForNextLevel());
        player.level = 25;
        // From level 25 the requirement is the fixed value 9999999.
        assertEquals(9999999, game.expForNextLevel());
    }

    @Test
    public void theReviveFormIsUnpaidAndClosesToTheTitle() throws Exception {
        // Walks to tile (17, 3), presses key -1 eight times and confirms, which opens a dialog and
        // then a Form on the display.
        game.walkToTile(17, 3);
        for (int i = 0; i < 8; ++i) {
            Host.press(-1);
        }
        Host.press(-5);
        Host.waitFor(new Host.Check() { public boolean ok() { return game.state == GameCanvas2.DIALOG; } });
        Host.press(-5);
        Host.waitFor(new Host.Check() { public boolean ok() { return iApp.display.getCurrent() instanceof Form; } });
        // Firing backCommand on the Form without paying returns to the title (state 1), and the
        // MIDlet instance stays alive.
        game.commandAction(game.backCommand, iApp.display.getCurrent());
        assertEquals(1, GameCanvas.state);
        assertNotNull(iApp.instance);
    }
}
