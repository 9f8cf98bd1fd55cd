/*
 * Runs the three minigames in name order on one game. job18 starts a new game, and the later tests
 * place characters with Game.enter instead of walking. Each test presses Fire on a hotspot, waits
 * for the minigame's state and screen, and leaves by key 0 or by the timer. It then checks the
 * world screen and node it returns to, and the message queued on return.
 */
package zalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 18 to 20: each minigame started from its hotspot and left through its result script. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinigameTest {

  @Test
  public void job18BoardGameRollsMovesAndLeavesOn0() {
    // Character 1 starts on screen 10 at node 25. Item 4 opens state 9 on screen 18, whose board
    // has 16 nodes.
    Game.newGame();
    Game.enter(1, 10, 25);
    Game.useItem(4, Game.FIRE);
    Game.waitForScreen(9, 18);
    assertEquals(16, Screen.nodeCount);
    Game.dismissMessages();
    assertEquals(3, MoominGame.playerLives);
    assertEquals(1, MoominGame.minigameRound);
    assertTrue(MoominGame.minigameTurn);
    // The two Fires roll and move. Landing on a square with flag f leaves 3 + f - 1 lives: flag 0
    // costs a life, flag 1 keeps three, and flag 2 gives four.
    Game.press(Game.FIRE);
    Game.press(Game.FIRE);
    Game.waitFor("the player's move", () -> !MoominGame.minigameTurn);
    int pos = MoominGame.playerPos;
    assertTrue(pos >= 1 && pos <= 6);
    assertEquals(3 + Screen.nodeFlags[pos] - 1, MoominGame.playerLives);
    // Key 0 returns to screen 10 at the same node, with message 287 first in the queue.
    Game.press('0');
    Game.waitForScreen(3, 10);
    assertEquals(287, MoominGame.msgBody[0]);
    assertEquals(25, MoominGame.currentNode);
    Game.dismissMessages();
  }

  @Test
  public void job19ColumnGameEndsThroughItsResultScript() {
    Game.enter(1, 13, 14);
    // as if items 18 and 7 had been given at node 15 (script 105)
    MoominGame.scriptVars[329] = 1;
    Game.useItem(3, Game.FIRE);
    Game.waitForScreen(11, 19);
    // The timer starts at 1000. No game keys are pressed, so the game is left by its timer back to
    // screen 13.
    assertEquals(1000, MoominGame.minigameTimer);
    Game.dismissMessages();
    Game.waitForScreen(3, 13);
    short[] columns = MoominGame.columnCounts;
    // A column at 8 selects the ending that sets 341; otherwise 338 is set, the same choice
    // GameRulesTest checks.
    boolean overflow = columns[0] == 8 || columns[1] == 8 || columns[2] == 8;
    assertTrue(overflow ? MoominGame.scriptVars[341] == 1 : MoominGame.scriptVars[338] == 1);
    assertEquals(14, MoominGame.currentNode);
    Game.dismissMessages();
  }

  @Test
  public void job20PuzzleShufflesSlidesAndLeavesOn0() {
    Game.enter(0, 16, 13);
    // Item 3 sets 342 to 1 before item 2 opens the puzzle on screen 21.
    Game.useItem(3, Game.FIRE);
    assertEquals(1, MoominGame.scriptVars[342]);
    Game.dismissMessages();
    Game.useItem(2, Game.FIRE);
    Game.waitFor("the puzzle", () -> MoominGame.gameState == 10 && MoominGame.minigameStep == 2);
    assertEquals(21, MoominGame.currentScreen);
    MoominGame game = MoominGame.instance;
    short[] tiles = new short[9];
    // Copies the grid and sorts it: the shuffle must keep each of the tiles 0 to 8 exactly once.
    for (int i = 0; i < 9; i++) {
      tiles[i] = game.puzzleGrid[i / 3][i % 3];
    }
    Arrays.sort(tiles);
    assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8]", Arrays.toString(tiles));
    // Left moves the tile past the gap's first index into the gap
    if (game.puzzleGapY == 2) {
      Game.press(Game.RIGHT);
    }
    int y = game.puzzleGapY;
    int x = game.puzzleGapX;
    short tile = game.puzzleGrid[y + 1][x];
    Game.press(Game.LEFT);
    assertEquals(tile, game.puzzleGrid[y][x]);
    assertEquals(0, game.puzzleGrid[y + 1][x]);
    // Key 0 leaves to screen 16 with message 293 queued.
    Game.press('0');
    Game.waitForScreen(3, 16);
    assertEquals(293, MoominGame.msgBody[0]);
  }
}
