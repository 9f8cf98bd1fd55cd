package zalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 2 to 7 and 10, played in order on one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

  @Test
  public void job02SoundYesTurnsSoundOnAndShowsTheTitle() {
    Game.start();
    // screen 24 is loaded in place of the splash: Yes is its active entry
    assertEquals(144, MoominGame.level.scriptIds[MoominGame.level.activeIndex]);
    // Fire on Yes sets variables 1 and 200 and clears 201. After the state change the game is in
    // state 1 on screen 20.
    Game.pressAndSettle(Game.FIRE);
    assertEquals(1, MoominGame.scriptVars[1]);
    assertEquals(1, MoominGame.scriptVars[200]);
    assertEquals(0, MoominGame.scriptVars[201]);
    assertEquals(1, MoominGame.gameState);
    assertEquals(20, MoominGame.currentScreen);
  }

  @Test
  public void job03FireOnTheTitleOpensTheMainMenu() {
    Game.pressAndSettle(Game.FIRE);
    assertEquals(2, MoominGame.gameState);
    assertEquals(1, MoominGame.currentScreen);
  }

  @Test
  public void job04UpAndDownMoveTheActiveEntryAndOnlyItIsDrawn() {
    // Down moves the active index forward. Only the new entry gains FLAG_VISIBLE, the entry left
    // behind keeps just FLAG_SELECTABLE, and the status text becomes the new entry's text.
    Screen menu = MoominGame.level;
    int first = menu.activeIndex;
    Game.press(Game.DOWN);
    int second = menu.activeIndex;
    assertTrue(second > first);
    assertEquals(Screen.FLAG_SELECTABLE | Screen.FLAG_VISIBLE, menu.flags[second]);
    assertEquals(Screen.FLAG_SELECTABLE, menu.flags[first]);
    assertEquals(MoominGame.getText(menu.textIds[second]), MoominGame.messageText);
    // Two presses of Up from the second entry pass the first and wrap to the last entry, script
    // 128. One Down then brings the index back to the first entry.
    Game.press(Game.UP);
    Game.press(Game.UP);
    assertEquals("up from the first entry wraps to Exit", 128, menu.scriptIds[menu.activeIndex]);
    Game.press(Game.DOWN);
    assertEquals(first, menu.activeIndex);
  }

  @Test
  public void job05OptionsToggleSoundAndVibrationAndTheirTexts() {
    // Two presses of Down and then Fire open options on screen 2. Fire on the first entry turns
    // sound off: 1 and 200 become 0 and 201 becomes 1.
    Game.pressAndSettle(Game.DOWN, Game.DOWN, Game.FIRE);
    assertEquals(2, MoominGame.currentScreen);
    Game.press(Game.FIRE);
    assertEquals(0, MoominGame.scriptVars[1]);
    assertEquals(0, MoominGame.scriptVars[200]);
    assertEquals(1, MoominGame.scriptVars[201]);
    // The second entry toggles vibration: the first Fire clears 2 and sets 203, and the second
    // sets 2 and 202 again.
    Game.press(Game.DOWN);
    Game.press(Game.FIRE);
    assertEquals(0, MoominGame.scriptVars[2]);
    assertEquals(1, MoominGame.scriptVars[203]);
    Game.press(Game.FIRE);
    assertEquals(1, MoominGame.scriptVars[2]);
    assertEquals(1, MoominGame.scriptVars[202]);
    Game.frames(2);
    // the indicator items follow their variables
    Screen options = MoominGame.level;
    // Waits two frames first, then checks that every item with a state reference shows the flags
    // held in that variable.
    for (int item = 0; item < options.itemCount; item++) {
      if (options.stateRefs[item] != 0) {
        assertEquals(MoominGame.scriptVars[options.stateRefs[item]], options.flags[item]);
      }
    }
    // The third entry, script 131, returns to screen 1.
    Game.pressAndSettle(Game.DOWN, Game.FIRE);
    assertEquals(1, MoominGame.currentScreen);
  }

  @Test
  public void job06HelpShowsThreePagesThenReturns() {
    // Each help page sets its own variable, 120, 121 and 122, and clears the one before. Fire on
    // the third page goes back to screen 1.
    Game.pressAndSettle(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
    assertEquals(3, MoominGame.currentScreen);
    assertEquals(1, MoominGame.scriptVars[120]);
    Game.press(Game.FIRE);
    assertEquals(0, MoominGame.scriptVars[120]);
    assertEquals(1, MoominGame.scriptVars[121]);
    Game.press(Game.FIRE);
    assertEquals(1, MoominGame.scriptVars[122]);
    Game.pressAndSettle(Game.FIRE);
    assertEquals(1, MoominGame.currentScreen);
  }

  @Test
  public void job07AboutShowsItsTextsAndGoesBack() {
    // Screen 23's first 13 items are text, and the active entry is item 13, so Fire leaves at
    // once.
    Game.pressAndSettle(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
    assertEquals(23, MoominGame.currentScreen);
    Screen about = MoominGame.level;
    for (int item = 0; item < 13; item++) {
      assertEquals(Screen.TYPE_TEXT, about.types[item]);
    }
    assertEquals(13, about.activeIndex);
    Game.pressAndSettle(Game.FIRE);
    assertEquals(1, MoominGame.currentScreen);
  }

  @Test
  public void job10ExitEndsTheLoopAndDestroysTheMidlet() throws Exception {
    // The thread is found before Exit is pressed, so that join has a live thread to wait on. Up
    // from the first entry wraps to Exit.
    Thread loop = findGameThread();
    Game.press(Game.UP);
    // the last frame: the loop ends after this key
    MoominGame.instance.keyPressed(Game.FIRE);
    // Waits at most 5 s. The assertions then require state 0 and a finished thread.
    loop.join(5000);
    assertEquals(0, MoominGame.gameState);
    assertFalse(loop.isAlive());
  }

  private static Thread findGameThread() {
    // Scans the stack of every live thread and returns the first one inside MoominGame.run.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      for (StackTraceElement frame : thread.getStackTrace()) {
        if (frame.getMethodName().equals("run") && frame.getClassName().equals("zalviria.MoominGame")) {
          return thread;
        }
      }
    }
    throw new AssertionError("no game thread");
  }
}
