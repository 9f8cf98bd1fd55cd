/*
 * Loads screens one at a time into fresh Screen objects and checks the data the game code indexes:
 * menu entries, world grids, the map and the minigame boards. The game is started first, as its
 * existing comment says. The node tables are static fields of Screen, so each check reads the
 * graph of the screen loaded last.
 */
package zalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every screen of x.scf, loaded through Screen.loadScreen as the game loads it. */
public class ScreensTest {

  @BeforeClass
  public static void startTheGame() {
    // the loader reaches the game's sprite banks; the loop waits on the sound question meanwhile
    Game.start();
  }

  /**
   * Each call builds a new Screen, but the node fields it fills are shared and are replaced by the
   * next load.
   */
  private static Screen load(int id) {
    Screen screen = new Screen();
    screen.loadScreen(id);
    return screen;
  }

  /** The Fire scripts of the selectable items, in order. */
  private static List<Integer> entries(Screen screen) {
    // Collects the Fire scripts in item order and skips items without FLAG_SELECTABLE. Each kept
    // entry's text must not begin with "Text ".
    List<Integer> scripts = new ArrayList<Integer>();
    for (int item = 0; item < screen.itemCount; item++) {
      if ((screen.flags[item] & Screen.FLAG_SELECTABLE) != 0) {
        scripts.add(screen.scriptIds[item]);
        assertFalse(MoominGame.getText(screen.textIds[item]).startsWith("Text "));
      }
    }
    return scripts;
  }

  @Test
  public void menuScreensHoldTheirEntries() {
    // Screens 25 and 20 hold no selectable entry. Screen 1 holds six entries ending in script 128,
    // and 131 ends the lists of screens 22, 2 and 26.
    assertEquals(Arrays.asList(), entries(load(25)));
    assertEquals(Arrays.asList(144, 145), entries(load(24)));
    assertEquals(Arrays.asList(), entries(load(20)));
    assertEquals(Arrays.asList(2, 142, 125, 126, 127, 128), entries(load(1)));
    assertEquals(Arrays.asList(143, 131), entries(load(22)));
    Screen options = load(2);
    assertEquals(Arrays.asList(129, 130, 131), entries(options));
    Screen help = load(3);
    assertEquals(Arrays.asList(146), entries(help));
    assertEquals(Arrays.asList(131), entries(load(26)));
    Screen about = load(23);
    assertEquals(13, about.activeIndex);
    assertEquals(131, about.scriptIds[13]);
    // The options screen refers to the four sound and vibration variables, and help refers to the
    // three page variables.
    for (int ref : new int[] {200, 201, 202, 203}) {
      assertTrue(Arrays.toString(options.stateRefs),
          Arrays.stream(options.stateRefs).anyMatch(v -> v == ref));
    }
    for (int ref : new int[] {120, 121, 122}) {
      assertTrue(Arrays.stream(help.stateRefs).anyMatch(v -> v == ref));
    }
  }

  @Test
  public void worldScreensShareTheGridAndKeepHotspotsOffTheNodes() {
    // Screens 4 to 17 share one 8 by 6 grid. Node n sits at x 18 + 20 * (n % 8) and y 70 + 18 * (n
    // / 8), so node 21 is at (118, 106). Each node has a right neighbour except in column 7, and a
    // lower neighbour except in the last row, n >= 40.
    for (int id = 4; id <= 17; id++) {
      Screen screen = load(id);
      assertEquals(48, Screen.nodeCount);
      for (int n = 0; n < 48; n++) {
        assertEquals(18 + 20 * (n % 8), Screen.nodeX[n]);
        assertEquals(70 + 18 * (n / 8), Screen.nodeY[n]);
        if (n % 8 < 7) {
          assertTrue(Screen.nodeDistances[n][n + 1] > 0);
        }
        if (n < 40) {
          assertTrue(Screen.nodeDistances[n][n + 8] > 0);
        }
      }
      for (int item = 0; item < screen.itemCount; item++) {
        // Only sprites are checked. Screen 14's items from 4 on are checked after the loop.
        if (screen.types[item] != Screen.TYPE_SPRITE || (id == 14 && item >= 4)) {
          continue;
        }
        // Script and extent ids must fall below scriptCount.
        assertTrue(screen.scriptIds[item] < MoominGame.scriptCount);
        assertTrue(screen.extents[item] < MoominGame.scriptCount);
        // No sprite box may meet the 14 by 14 box centred on any node, nor the box of an earlier
        // sprite.
        for (int n = 0; n < 48; n++) {
          assertFalse("screen " + id + " item " + item + " on node " + n, boxesMeet(screen, item,
              Screen.nodeX[n] - 7, Screen.nodeY[n] - 7, 14, 14));
        }
        for (int other = 0; other < item; other++) {
          if (screen.types[other] == Screen.TYPE_SPRITE) {
            assertFalse(boxesMeet(screen, item, screen.xs[other], screen.ys[other],
                screen.widths[other], screen.heights[other]));
          }
        }
      }
    }
    // Screen 14's items 4 and 5 are sprites without flags.
    Screen walker = load(14);
    assertEquals(Screen.TYPE_SPRITE, walker.types[4]);
    assertEquals(Screen.TYPE_SPRITE, walker.types[5]);
    assertEquals(0, walker.flags[4] | walker.flags[5]);
  }

  /**
   * Half-open overlap: boxes that only touch do not meet. A box at x 0, width 10 does not meet one
   * at x 10.
   */
  private static boolean boxesMeet(Screen screen, int item, int x, int y, int w, int h) {
    return screen.xs[item] < x + w && x < screen.xs[item] + screen.widths[item]
        && screen.ys[item] < y + h && y < screen.ys[item] + screen.heights[item];
  }

  @Test
  public void mapHoldsOneIconPerItemAndTheTravelHotspots() {
    // The map has no nodes. Its first 24 items show the item icons, with state references 300 + i.
    // Items 2 and 3 carry extents 61 and 60, and the 25th and 26th selectable entries run scripts
    // 43 and 90.
    Screen map = load(0);
    assertEquals(0, Screen.nodeCount);
    for (int i = 0; i < 24; i++) {
      assertEquals(MoominGame.itemIcons[i], map.spriteIds[i]);
      assertEquals(300 + i, map.stateRefs[i]);
    }
    assertEquals(61, map.extents[2]);
    assertEquals(60, map.extents[3]);
    assertEquals(Arrays.asList(43, 90), entries(map).subList(24, 26));
  }

  @Test
  public void minigameScreensHoldWhatTheCodeIndexes() {
    // Each of the board's 16 squares has flag 0, 1 or 2. Columns items 55 and 56 are sprites.
    // Puzzle items 11 to 18 (the stream end of 19 is exclusive) are sprites with eight distinct
    // images.
    load(18);
    assertEquals(16, Screen.nodeCount);
    for (int n = 0; n < 16; n++) {
      assertTrue(Screen.nodeFlags[n] >= 0 && Screen.nodeFlags[n] <= 2);
    }
    Screen columns = load(19);
    assertEquals(Screen.TYPE_SPRITE, columns.types[55]);
    assertEquals(Screen.TYPE_SPRITE, columns.types[56]);
    Screen puzzle = load(21);
    long distinct = Arrays.stream(puzzle.spriteIds, 11, 19).distinct().count();
    assertEquals(8, distinct);
    for (int tile = 11; tile <= 18; tile++) {
      assertEquals(Screen.TYPE_SPRITE, puzzle.types[tile]);
    }
  }
}
