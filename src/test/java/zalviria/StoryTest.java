/*
 * Runs in name order on one game that starts with a new game: the pause when the canvas is hidden,
 * the walker on screen 14 and the ending on screen 17. Tests after the first place the character
 * with Game.enter.
 */
package zalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 23, 21 and 22: pause, the walker on screen 14 and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

  @Test
  public void s1_job23HidingTheCanvasPausesTheLoopAndClearsKeys() throws Exception {
    Game.newGame();
    Display display = Display.getDisplay(CMIDlet.instance);
    // Right is held down while a Form replaces the canvas. The pause must clear pressedKeys and
    // keep frameCount still for 100 ms. The release is sent while the canvas is hidden, before it
    // comes back.
    MoominGame.instance.keyPressed(Game.RIGHT);
    display.setCurrent(new Form("elsewhere"));
    Game.waitFor("the pause", () -> MoominGame.isPaused);
    assertEquals(0, MoominGame.pressedKeys);
    long frame = MoominGame.frameCount;
    Thread.sleep(100);
    assertEquals(frame, MoominGame.frameCount);
    MoominGame.instance.keyReleased(Game.RIGHT);
    display.setCurrent(MoominGame.instance);
    Game.waitFor("the loop again", () -> !MoominGame.isPaused && MoominGame.frameCount != frame);
  }

  @Test
  public void s2_job21TheWalkerWandersAndMeetingItRunsScript120() throws Exception {
    // Character 3 starts on screen 14 at node 0. The walker's path point must change, and 20
    // frames later the screen must still be 14.
    Game.enter(3, 14, 0);
    int x = MoominGame.pathX;
    int y = MoominGame.pathY;
    Game.waitFor("the walker to move", () -> MoominGame.pathX != x || MoominGame.pathY != y);
    Game.frames(20);
    assertEquals("far from the character it only wanders", 14, MoominGame.currentScreen);
    // the character steps next to the walker, which is within 19 px of the node it left last
    MoominGame.isPaused = true;
    Thread.sleep(50);
    MoominGame.instance.placeAtNode(MoominGame.grookNode, 3);
    MoominGame.isPaused = false;
    Game.waitForScreen(3, 13);
    assertEquals(289, MoominGame.msgBody[0]);
    assertEquals(7, MoominGame.currentNode);
    Game.dismissMessages();
  }

  @Test
  public void s3_job22TheEndingLeadsToScreen26() {
    // Item 1 queues a message at once. Once all messages are dismissed the game reaches state 14
    // on screen 26, and Fire returns to the main menu.
    Game.enter(0, 17, 20);
    Game.useItem(1, Game.FIRE);
    assertTrue(MoominGame.messageIndex == 0);
    Game.dismissMessages();
    Game.waitForScreen(14, 26);
    Game.pressAndSettle(Game.FIRE);
    assertEquals(1, MoominGame.currentScreen);
  }
}
