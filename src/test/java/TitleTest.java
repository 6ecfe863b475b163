/*
 * Tests the title screen from one Host.start for the class: menu wrap, the intro and credits
 * screens, GameCanvas.wrapText and GridMenu selection. Keys go through Host.press; besides the
 * negative codes, the MIDP keys 53 and 56 (KEY_NUM5, KEY_NUM8) act on the menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void startShowsTheTitleAndKeepsTheSoundSetting() throws Exception {
        assertNotNull(iApp.mainCanvas.titleImage);
        assertNotNull(iApp.mainCanvas.arrowUpImage);
        assertNotNull(iApp.mainCanvas.arrowDownImage);
        RecordStore st = RecordStore.openRecordStore("ST", false);
        assertArrayEquals(new byte[] {1, 1}, st.getRecord(1));
        st.closeRecordStore();
    }

    @Test
    public void upAndDownWrapAroundTheFiveItems() {
        iApp.mainCanvas.menuIndex = 0;
        // Up from 0 wraps to 4, the last of five items; KEY_NUM8 moves down from 4 back to 0, as
        // -2 moves down.
        Host.press(-1);
        assertEquals(4, iApp.mainCanvas.menuIndex);
        Host.press(56);
        assertEquals(0, iApp.mainCanvas.menuIndex);
        Host.press(-2);
        assertEquals(1, iApp.mainCanvas.menuIndex);
    }

    @Test
    public void introScrollsByItselfAndAKeyOnlyResetsItsOffset() throws Exception {
        iApp.mainCanvas.menuIndex = 2;
        Host.press(-5);
        assertEquals(3, GameCanvas.state);
        final GridMenu intro = iApp.mainCanvas.menuScreen;
        assertTrue(intro.items.length > intro.visibleRows);
        // The intro has more rows than fit and scrolls by itself; after -7 leaves it, tickScroll
        // still moves its pixel offset, and a key then clears pixelOffsetY but keeps topRow.
        Host.waitFor(new Host.Check() { public boolean ok() { return intro.topRow > 0; } });
        Host.press(-7);
        assertEquals(1, GameCanvas.state);
        intro.tickScroll();
        int top = intro.topRow;
        assertTrue(intro.pixelOffsetY > 0);
        intro.handleKey(-2);
        assertEquals(0, intro.pixelOffsetY);
        assertEquals(top, intro.topRow);
    }

    @Test
    public void creditsShowAndSelectGoesBack() throws Exception {
        iApp.mainCanvas.menuIndex = 3;
        // KEY_NUM5 selects like -5, opening credits as state 4; -6 goes back to the title.
        Host.press(53);
        assertEquals(4, GameCanvas.state);
        assertTrue(iApp.mainCanvas.helpScreen.items.length > 1);
        Host.press(-6);
        assertEquals(1, GameCanvas.state);
    }

    @Test
    public void wrapTextBreaksAtNewlinesAndAtTheWidth() {
        // Consecutive newlines give an empty line; each width-wrapped line measures under 40 + 16,
        // the lines join back to the input with nothing lost, and empty text gives no lines.
        assertArrayEquals(new String[] {"ab", "", "c"}, GameCanvas.wrapText("ab\n\nc", 100));
        String[] lines = GameCanvas.wrapText("一二三四五六七八九十", 40);
        assertTrue(lines.length > 1);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; ++i) {
            assertTrue(GameCanvas.measureText(lines[i]) < 40 + 16);
            all.append(lines[i]);
        }
        assertEquals("一二三四五六七八九十", all.toString());
        assertEquals(0, GameCanvas.wrapText("", 40).length);
    }

    @Test
    public void gridSelectionWrapsAtBothEnds() {
        GridMenu grid = new GridMenu(new String[] {"a", "b", "c", "d", "e", "f", "g"}, 0, 0, 2, 3);
        grid.reset();
        // Seven items: -3 and -1 from 0 wrap to 6 and scroll topRow to 1, and -2 and -4 from 6
        // wrap to 0. Three items fit, so topRow stays 0; the last paint only has to run with
        // alignMode 1.
        grid.handleKey(-3);
        assertEquals(6, grid.selected);
        assertEquals(1, grid.topRow);
        grid.handleKey(-2);
        assertEquals(0, grid.selected);
        assertEquals(0, grid.topRow);
        grid.handleKey(-1);
        assertEquals(6, grid.selected);
        assertEquals(1, grid.topRow);
        grid.handleKey(-4);
        assertEquals(0, grid.selected);
        GridMenu few = new GridMenu(new String[] {"a", "b", "c"}, 0, 0, 3, 2);
        few.reset();
        few.handleKey(-1);
        assertEquals(2, few.selected);
        assertEquals(0, few.topRow);
        few.reset();
        few.handleKey(-3);
        assertEquals(2, few.selected);
        assertEquals(0, few.topRow);
        few.alignMode = 1;
        few.paint(Image.createImage(176, 224).getGraphics());
    }
}
