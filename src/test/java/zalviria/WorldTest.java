/*
 * Plays the world jobs in name order on one game: from the main menu to a new game, then a save, a
 * load, and a new game started over that save. Each test starts where the previous one stopped.
 * After s01 that is screen 4 with character 0, and from s11 on it is the main menu. Checks read
 * MoominGame's static fields. For the message scroll they read BitmapFont's private scrollOffset
 * through reflection.
 */
package zalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 8, 9 and 11 to 17, played in order from a new game on one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

  @Test
  public void s01_job08aNewGameWithoutSaveEntersScreen4AndSaves() {
    Game.toMainMenu();
    // the sound question was answered No
    assertEquals(0, MoominGame.scriptVars[1]);
    // Variable 3 is 0 before New game and 1 after it, and hasSave then reports a record.
    assertEquals(1, MoominGame.scriptVars[201]);
    assertEquals(0, MoominGame.scriptVars[3]);
    Game.pressAndSettle(Game.FIRE);
    assertEquals(3, MoominGame.gameState);
    assertEquals(4, MoominGame.currentScreen);
    // All four characters start on screen 4 at nodes 0 to 3. Positions are pixels shifted left by
    // 8, so node 0's x of 18 is stored as 4608.
    for (int c = 0; c < 4; c++) {
      assertEquals(4, MoominGame.charScreens[c]);
      assertEquals(Screen.nodeX[c] << 8, MoominGame.charX[c]);
      assertEquals(Screen.nodeY[c] << 8, MoominGame.charY[c]);
    }
    assertEquals(1, MoominGame.scriptVars[3]);
    assertTrue(MoominGame.hasSave());
  }

  @Test
  public void s02_job13aMessagesShowInTurnScrollAndPlayResumesAfterTheLast() throws Exception {
    // the first visit of screen 4 queues three messages
    assertEquals(3, MoominGame.msgCount);
    assertEquals(0, MoominGame.messageIndex);
    assertEquals(MoominGame.getText(165), MoominGame.msgTitleText);
    // text 166 wraps past the 14 lines shown: down scrolls it line by line and stops at its end
    Field offset = BitmapFont.class.getDeclaredField("scrollOffset");
    offset.setAccessible(true);
    // end is the farthest the body can scroll: its line count minus the 14 lines shown.
    int end = MoominGame.msgBodyText.split("\n").length - 14;
    assertTrue(end >= 6);
    // One Down moves less than 4 lines. end + 1 Downs in all leave the offset at end, so the
    // scroll stops at the last line, and end Ups bring it back to 0.
    Game.press(Game.DOWN);
    assertTrue(offset.getInt(MoominGame.fontRenderer) < 4);
    for (int i = 0; i < end; i++) {
      Game.press(Game.DOWN);
    }
    assertEquals(end, offset.getInt(MoominGame.fontRenderer));
    for (int i = 0; i < end; i++) {
      Game.press(Game.UP);
    }
    assertEquals(0, offset.getInt(MoominGame.fontRenderer));
    // While a message shows, Right must not move the cursor. Fire moves to message 1, whose body
    // is text 167, and after the last message Right moves the cursor again.
    int x = MoominGame.cursorPixelX;
    Game.press(Game.RIGHT);
    assertEquals("the world waits while a message shows", x, MoominGame.cursorPixelX);
    Game.press(Game.FIRE);
    assertEquals(1, MoominGame.messageIndex);
    assertEquals(MoominGame.getText(167), MoominGame.msgBodyText);
    Game.dismissMessages();
    assertEquals(0, MoominGame.msgCount);
    Game.press(Game.RIGHT);
    assertTrue(MoominGame.cursorPixelX > x);
  }

  @Test
  public void s03_job11aTheCursorSpeedsUpWhileHeld() {
    // pointAt stores pixels times 16, so x 20 becomes 320. After 5 frames with Right held,
    // pressRepeat is at least 8, and it grows over the next 5 frames. The release resets it to 0.
    Game.pointAt(20, 120);
    MoominGame.instance.keyPressed(Game.RIGHT);
    Game.frames(5);
    int repeat = MoominGame.pressRepeat;
    Game.frames(5);
    assertTrue(MoominGame.pressRepeat > repeat && repeat >= 8);
    MoominGame.instance.keyReleased(Game.RIGHT);
    assertEquals(0, MoominGame.pressRepeat);
  }

  @Test
  public void s04_job11bFireOverANodeWalksThereNodeByNode() {
    int node = 21;
    // Node 21 sits at (118, 106) on the shared grid. Fire sets the node as the target, and the
    // wait accepts a walk animation (1 or 2) or an arrival already made. The walk ends on
    // animation 0.
    Game.pointAt(Screen.nodeX[node], Screen.nodeY[node]);
    Game.waitFor("the node's text", () -> "5 to Move here.".equals(MoominGame.messageText));
    Game.press(Game.FIRE);
    assertEquals(node, MoominGame.targetNode);
    Game.waitFor("a walk animation", () -> MoominGame.heroes[0].animationId == 1
        || MoominGame.heroes[0].animationId == 2 || MoominGame.currentNode == node);
    Game.arrive();
    assertEquals(node, MoominGame.currentNode);
    // steps are rounded, so the character ends within a pixel of the node
    assertEquals(Screen.nodeX[node] << 8, MoominGame.charX[0], 255);
    assertEquals(Screen.nodeY[node] << 8, MoominGame.charY[0], 255);
    assertEquals(0, MoominGame.heroes[0].animationId);
  }

  @Test
  public void s05_job12aHotspotShowsItsTextWalksAndPicksUp() {
    // screen 4, item 2: node 4, script 5 picks up item 1
    Screen screen = MoominGame.level;
    // The point is 4 px inside item 2's box. Fire triggers the walk to node 4 and the pick-up,
    // which sets 301 to 3, clears 25, and puts item 1 and its icon in the hand.
    Game.pointAt(screen.xs[2] + 4, screen.ys[2] + 4);
    Game.waitFor("the hotspot's text",
        () -> MoominGame.getText(screen.textIds[2]).equals(MoominGame.messageText));
    Game.press(Game.FIRE);
    Game.waitFor("the pick-up", () -> MoominGame.scriptVars[301] == 3);
    Game.frames(2);
    assertEquals(4, MoominGame.currentNode);
    assertEquals(0, MoominGame.scriptVars[25]);
    assertEquals(1, MoominGame.heldItem);
    assertEquals(MoominGame.itemIcons[1], MoominGame.instance.heldItemIcon.animationId);
    assertEquals(0, MoominGame.messageIndex);
    Game.dismissMessages();
  }

  @Test
  public void s06_job14aKey9UsesTheHeldItemOnAHotspot() {
    // item 5 (script 10) picks up item 6; item 0 takes item 6 with key 9 (script 6)
    Game.useItem(5, Game.FIRE);
    // Variable 12 holds 6 after the pick-up and -1 once key 9 has used it on item 0, which sets 21
    // to 1 and 22 to 3.
    Game.waitFor("item 6", () -> MoominGame.scriptVars[12] == 6);
    Game.arrive();
    Game.useItem(0, '9');
    Game.waitFor("item 6 used", () -> MoominGame.scriptVars[12] == -1);
    assertEquals(0, MoominGame.scriptVars[20]);
    assertEquals(1, MoominGame.scriptVars[21]);
    assertEquals(3, MoominGame.scriptVars[22]);
    Game.arrive();
  }

  @Test
  public void s07_job15aSwitchOnTheSameScreenWalksTheOldOneHomeFirst() {
    int node = MoominGame.currentNode;
    // Key 1 opens the character menu, and Down selects the entry whose text is 376. Fire sets
    // pendingChar to 1. Character 0 goes back to node 0's position, and character 1 walks to the
    // node character 0 left.
    Game.press('1');
    assertTrue(MoominGame.charMenuOpen);
    Game.press(Game.DOWN);
    assertEquals(MoominGame.getText(376), MoominGame.messageText);
    Game.press(Game.FIRE);
    assertEquals(1, MoominGame.pendingChar);
    Game.waitFor("the switch", () -> MoominGame.activeChar == 1);
    assertEquals(Screen.nodeX[0] << 8, MoominGame.charX[0]);
    Game.waitFor("the new one at the old node", () -> MoominGame.currentNode == node);
  }

  @Test
  public void s08_job16aMapShowsPickedItemsHoldsAndJoins() {
    // Key 3 opens the map in state 8 on screen 0. Item 1 shows flags 3 because s05 set 301 to 3,
    // item 0 shows 0, and Fire on item 1 puts 1 in variable 12.
    Game.press('3');
    Game.waitForScreen(8, 0);
    Screen map = MoominGame.level;
    Game.waitFor("the picked item", () -> map.flags[1] == 3);
    assertEquals(0, map.flags[0]);
    Game.useItem(1, Game.FIRE);
    assertEquals(1, MoominGame.scriptVars[12]);
    // as if items 2 and 3 had been picked; the join is character 2's
    MoominGame.scriptVars[302] = 3;
    MoominGame.scriptVars[303] = 3;
    MoominGame.activeChar = 2;
    Game.waitFor("items 2 and 3", () -> map.flags[2] == 3 && map.flags[3] == 3);
    Game.useItem(2, Game.FIRE);
    assertEquals(2, MoominGame.scriptVars[12]);
    // Key 9 on item 3, with item 2 in hand, joins them: 304 becomes 3, 302 becomes 0 and the hand
    // becomes -1.
    Game.useItem(3, '9');
    assertEquals(3, MoominGame.scriptVars[304]);
    assertEquals(0, MoominGame.scriptVars[302]);
    assertEquals(-1, MoominGame.scriptVars[12]);
    // Character 1 is made active again before Soft Left returns to screen 4.
    MoominGame.activeChar = 1;
    Game.press(Game.SOFT_LEFT);
    Game.waitForScreen(3, 4);
  }

  @Test
  public void s09_job16bTravelHotspotLeadsToAnotherScreen() {
    Game.pressAndSettle('3');
    // The map's item 25 moves character 1 to screen 10, starting at node 0.
    Game.useItem(25, Game.FIRE);
    Game.waitForScreen(3, 10);
    assertEquals(10, MoominGame.charScreens[1]);
    assertEquals(0, MoominGame.currentNode);
  }

  @Test
  public void s10_job15bSwitchToACharacterOnAnotherScreenLoadsIt() {
    // Up in the character menu picks character 0. Its screen 4 is loaded, and it is found at node
    // 0.
    Game.press('1');
    Game.press(Game.UP);
    Game.press(Game.FIRE);
    Game.waitForScreen(3, 4);
    assertEquals(0, MoominGame.activeChar);
    assertEquals(0, MoominGame.currentNode);
  }

  @Test
  public void s11_job17aKey0SavesAndReturnsToTheMainMenu() {
    // Key 0 leads to state 2 on screen 1, the main menu.
    Game.pressAndSettle('0');
    assertEquals(2, MoominGame.gameState);
    assertEquals(1, MoominGame.currentScreen);
  }

  @Test
  public void s12_job17bContinueLoadsTheSave() {
    // Clearing 301 first shows that Continue brings back the saved 3, along with character 0 and
    // character 1's screen 10.
    MoominGame.scriptVars[301] = 0;
    Game.pressAndSettle(Game.DOWN, Game.FIRE);
    assertEquals(3, MoominGame.gameState);
    assertEquals(4, MoominGame.currentScreen);
    assertEquals(0, MoominGame.activeChar);
    assertEquals(10, MoominGame.charScreens[1]);
    assertEquals(3, MoominGame.scriptVars[301]);
    // Returns to the main menu for s13.
    Game.pressAndSettle('0');
  }

  @Test
  public void s13_job08bNewGameWithASaveAsksFirst() {
    // New game over an existing save opens screen 22. Down and Fire return to screen 1. Fire on
    // New game and then Fire on screen 22 start over: 301 is back at 0, and character 1 is on
    // screen 4.
    Game.pressAndSettle(Game.FIRE);
    assertEquals(22, MoominGame.currentScreen);
    Game.pressAndSettle(Game.DOWN, Game.FIRE);
    assertEquals(1, MoominGame.currentScreen);
    Game.pressAndSettle(Game.FIRE);
    assertEquals(22, MoominGame.currentScreen);
    Game.pressAndSettle(Game.FIRE);
    assertEquals(4, MoominGame.currentScreen);
    assertEquals(0, MoominGame.scriptVars[301]);
    assertEquals(4, MoominGame.charScreens[1]);
  }
}
