/*
 * Checks save-and-quit: from a new game it calls MenuTest.menu(4), steps down with key -2 until
 * systemMenu entry 4 is selected and picks it, then expects one record in store S1, a quit-prompt
 * Form, and iApp.instance null once rankCommand answers the prompt.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class QuitTest {
    @Test
    public void saveAndQuitSavesThenTheUnpaidRankEndsTheMidlet() throws Exception {
        MenuTest.continueWithoutASaveStartsANewGame();
        final GameCanvas2 game = MenuTest.game;
        MenuTest.menu(4);
        while (game.systemMenu.selected != 4) {
            Host.press(-2);
        }
        Host.press(-5);
        assertEquals(1, RecordStore.openRecordStore("S1", false).getNumRecords());
        Host.waitFor(new Host.Check() { public boolean ok() { return iApp.display.getCurrent() instanceof Form; } });
        Form form = (Form) iApp.display.getCurrent();
        assertEquals("是否退出游戏？", form.getTitle());
        game.commandAction(game.rankCommand, form);
        assertNull(iApp.instance);
    }
}
