/*
 * Launches the MIDlet, waits for the splash (state 13 on screen 25) and then for the sound
 * question. It checks the elapsed time and what init loaded: the font's 62 glyphs, both animation
 * banks, text 375 and the cursor image.
 */
package zalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: CMIDlet starts the game thread, init loads the data, the splash leads to screen 24. */
public class StartTest {

  @Test
  public void initLoadsTheDataAndTheSplashLeadsToTheSoundQuestion() {
    long started = System.currentTimeMillis();
    Game.launch();
    Game.waitFor("the splash", () -> MoominGame.instance != null && MoominGame.gameState == 13);
    assertEquals(25, MoominGame.currentScreen);
    MoominGame game = Game.start();
    // The clock starts before the launch, so the 4500 ms bound leaves slack below the 5 s splash.
    assertTrue("the splash lasts 5 s", System.currentTimeMillis() - started >= 4500);
    assertEquals(12, MoominGame.gameState);
    assertEquals(62, MoominGame.fontRenderer.glyphCount);
    assertTrue(game.uiAnims.animationCount >= 144);
    assertEquals(19, game.charAnims.animationCount);
    assertEquals("Red", MoominGame.getText(375));
    assertTrue(MoominGame.cursor.image != null);
  }
}
