/*
 * Calls MoominGame's rules directly on a game that is started once for the class and then paused,
 * so the loop thread does not change the fields a test is checking. Every test shares MoominGame's
 * static state. For that reason each test first clears the message queue and the keys. Afterwards
 * it puts back the script table that install replaced and resets the script variables. Each test
 * sets the fields it reads, such as the active character, the node graph or the minigame counters,
 * before it calls the rule.
 */
package zalviria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called on the started game while its loop is paused. */
public class GameRulesTest {
  /**
   * Captured when the class initializes; restoreScripts puts this reference back after every test.
   */
  private static final short[] SCRIPTS = MoominGame.scriptCode;
  private static MoominGame game;

  @BeforeClass
  public static void startAndPause() throws Exception {
    game = Game.start();
    // With the loop paused, no more frames run. The sleep gives a frame already in progress time
    // to finish before any test writes the shared fields.
    MoominGame.isPaused = true;
    Thread.sleep(50);
  }

  @Before
  public void clearMessages() {
    // Messages left over from an earlier test would shift msgCount and the msgBody indexes that
    // later assertions read.
    MoominGame.msgCount = 0;
    MoominGame.messageIndex = -1;
    MoominGame.pressedKeys = 0;
  }

  @After
  public void restoreScripts() {
    // Runs after every test, including failed ones, so hand-written bytecode never leaks into the
    // next test.
    MoominGame.scriptCode = SCRIPTS;
    MoominGame.resetScriptVars();
  }

  /**
   * Copies the ints into a new short table, so literals such as -1 and 10000 fit the short range
   * of -32768 to 32767. The reset makes each installed script start from cleared variables.
   */
  private static void install(int... code) {
    MoominGame.scriptCode = new short[code.length];
    for (int i = 0; i < code.length; i++) {
      MoominGame.scriptCode[i] = (short) code[i];
    }
    MoominGame.resetScriptVars();
  }

  @Test
  public void scriptTestsJumpsSetAddAndExec() {
    // variables 130..136 start at 0 after a reset
    install(10000, 5, 130, 7, 2, 130, 7, 3, 5, 131, 1, 10, 130, 7, 3, 5, 132, 1, 3, 3, 5, 133, 1,
        17, 134, 5, 13, 134, 1,
        10000, 4, 2, 5, 135, 1, 1,
        10000, 5, 136, 1, 1);
    // Script 0 runs once, and the five variables it touches are compared as one array, so a wrong
    // jump shows as a value in the wrong slot.
    MoominGame.runScript(0);
    byte[] vars = MoominGame.scriptVars;
    assertArrayEquals(new byte[] {7, 0, 1, 0, 6}, new byte[] {vars[130], vars[131], vars[132], vars[133], vars[134]});
    // Script 1 is expected to leave 135 at 0 and to set 136 to 1, the variable of the third
    // script, so the exec step hands control away and does not return.
    MoominGame.runScript(1);
    assertEquals("exec does not return", 0, vars[135]);
    assertEquals(1, vars[136]);
  }

  @Test
  public void characterTestsJumpOnAMatchAndComplainOtherwise() {
    install(10000, 302, 1, 5, 3, 5, 130, 1, 1,
        10000, 303, 2, 3, 5, 131, 1, 1,
        10000, 304, -1, 3, 5, 132, 1, 1);
    MoominGame.activeChar = 1;
    MoominGame.currentNode = 5;
    // With character 1 on node 5, the first run leaves 130 at 0. Moving the same character to node
    // 6 sets 130, so matching the character alone is not enough for 302.
    MoominGame.runScript(0);
    assertEquals(0, MoominGame.scriptVars[130]);
    MoominGame.currentNode = 6;
    MoominGame.runScript(0);
    assertEquals("302 needs the node too", 1, MoominGame.scriptVars[130]);
    // Character 1 fails 303's test for character 2, so 131 is set and message 364 is queued. With
    // character 2 the same script sets nothing.
    MoominGame.runScript(1);
    assertEquals(1, MoominGame.scriptVars[131]);
    assertEquals(364, MoominGame.msgBody[0]);
    MoominGame.activeChar = 2;
    MoominGame.scriptVars[131] = 0;
    MoominGame.runScript(1);
    assertEquals(0, MoominGame.scriptVars[131]);
    MoominGame.runScript(2);
    assertEquals("-1 matches anyone", 0, MoominGame.scriptVars[132]);
    // The single queued message is the one from the 303 mismatch; the 302 mismatch at node 6
    // queued none.
    assertEquals(1, MoominGame.msgCount);
  }

  @Test
  public void aRegisteredScriptRerunsOnArrival() {
    // Screen 5 supplies the node graph. The first run registers script 0 and sends the character
    // toward node 9 without setting 130. The walk loop must then rerun the script on arrival,
    // setting 130 and clearing the registration to -1. The 1000-frame bound keeps a walk that
    // never arrives from hanging the test.
    new Screen().loadScreen(5);
    install(10000, 302, -1, 9, 4, 400, 313, 9, 1, 5, 130, 1, 1);
    MoominGame.activeChar = 0;
    game.placeAtNode(0, 0);
    MoominGame.runScript(0);
    assertEquals(0, MoominGame.registeredScript);
    assertEquals(9, MoominGame.targetNode);
    for (int frame = 0; frame < 1000 && MoominGame.currentNode != 9; frame++) {
      game.updateWalk();
    }
    assertEquals(1, MoominGame.scriptVars[130]);
    assertEquals(-1, MoominGame.registeredScript);
  }

  @Test
  public void findNextNodeTakesTheShortestPath() {
    // -1 marks a missing edge. The path 0-1-2-3 costs 30 against 100 for the direct edge, so the
    // first step from 0 is 1 and from 3 toward 1 it is 2. Once the direct edge costs 20, node 3
    // becomes the first step from 0.
    Screen.nodeCount = 4;
    Screen.nodeDistances = new int[][] {{-1, 10, -1, 100}, {10, -1, 10, -1}, {-1, 10, -1, 10},
        {100, -1, 10, -1}};
    assertEquals(1, game.findNextNode(0, 3));
    assertEquals(2, game.findNextNode(3, 1));
    Screen.nodeDistances[0][3] = Screen.nodeDistances[3][0] = 20;
    assertEquals(3, game.findNextNode(0, 3));
  }

  @Test
  public void saveRoundTripsAndBadRecordsAreRefused() throws Exception {
    // Saves, then changes the values and loads them back. Loading must restore variable 77, the
    // active character and all four screens. nextScreen must become the active character's screen,
    // which is 6 for character 2.
    MoominGame.scriptVars[77] = 5;
    MoominGame.activeChar = 2;
    int[] screens = {4, 5, 6, 7};
    System.arraycopy(screens, 0, MoominGame.charScreens, 0, 4);
    assertTrue(MoominGame.saveOrLoad(true));
    MoominGame.scriptVars[77] = 0;
    MoominGame.activeChar = 0;
    MoominGame.charScreens[2] = 9;
    assertTrue(MoominGame.saveOrLoad(false));
    assertEquals(5, MoominGame.scriptVars[77]);
    assertEquals(2, MoominGame.activeChar);
    assertArrayEquals(screens, MoominGame.charScreens);
    assertEquals(6, MoominGame.nextScreen);
    RecordStore.deleteRecordStore("MoominAdventures_S60");
    // Once the store is deleted, loading reports false. A store holding only a 50-byte record is
    // refused as well.
    assertFalse("no record", MoominGame.saveOrLoad(false));
    RecordStore store = RecordStore.openRecordStore("MoominAdventures_S60", true);
    store.addRecord(new byte[50], 0, 50);
    store.closeRecordStore();
    assertFalse("a short record", MoominGame.saveOrLoad(false));
  }

  @Test
  public void theMessageQueueHoldsTen() {
    // Twelve messages go in, but the count stops at ten. The body at index 9 is 209, so the last
    // two were dropped rather than the first two being pushed out. The first message becomes the
    // one shown, at index 0.
    for (int i = 0; i < 12; i++) {
      MoominGame.queueMessage(-2, 273, 200 + i);
    }
    assertEquals(10, MoominGame.msgCount);
    assertEquals(209, MoominGame.msgBody[9]);
    assertEquals(0, MoominGame.messageIndex);
  }

  /**
   * Prepares one board move: sets the turn, step 2 and the start square, and stores the die as
   * (die - 1) * 3. A roll of 1 stores 0 and a roll of 6 stores 15.
   */
  private static void move(boolean player, int from, int die) {
    MoominGame.minigameTurn = player;
    MoominGame.minigameStep = 2;
    MoominGame.minigameDie = (short) ((die - 1) * 3);
    if (player) {
      MoominGame.playerPos = (short) from;
    } else {
      MoominGame.enemyPos = (short) from;
    }
    MoominGame.updateBoardGame();
  }

  @Test
  public void boardSquaresChangeLivesAndLapsEndRounds() {
    // Finds the first square whose flag is 0 and starts one square before it, so a roll of 1 lands
    // on it. Landing there takes the player from 3 lives to 2 and passes the turn to the enemy.
    new Screen().loadScreen(18);
    int trap = 0;
    while (Screen.nodeFlags[trap] != 0) {
      trap++;
    }
    move(true, trap - 1, 1);
    assertEquals(2, MoominGame.playerLives);
    assertFalse(MoominGame.minigameTurn);
    MoominGame.playerLives = 1;
    // At one life, landing on the same square queues message 287 last.
    move(true, trap - 1, 1);
    assertEquals("no lives left runs 117", 287, MoominGame.msgBody[MoominGame.msgCount - 1]);
    // When the enemy lands there with one life, the round moves to 2 and its lives are reset to 3.
    MoominGame.resetBoardGame(true);
    MoominGame.enemyLives = 1;
    move(false, trap - 1, 1);
    assertEquals("the enemy out of lives ends the round", 2, MoominGame.minigameRound);
    assertEquals(3, MoominGame.enemyLives);
    MoominGame.resetBoardGame(true);
    // A 1 rolled from square 48 counts as the player's lap. In round 1 it moves the round to 2 and
    // resets the position to 0.
    move(true, 48, 1);
    assertEquals(2, MoominGame.minigameRound);
    assertEquals(0, MoominGame.playerPos);
    move(true, 48, 1);
    assertEquals("the player's laps in round 2 lead to round 3", 3, MoominGame.minigameRound);
    assertEquals(0, MoominGame.scriptVars[340]);
    // A further lap in round 3 sets variable 340 to 2, while the lap in round 2 left it at 0.
    move(true, 48, 1);
    assertEquals("the player's laps in round 3 run 116", 2, MoominGame.scriptVars[340]);
  }

  @Test
  public void aPartWhoseImageIsNotLoadedIsSkipped() {
    // The bank gets refs, frames and animations but no images. The test passes when drawing actor
    // 0 throws nothing.
    SpriteBank bank = new SpriteBank(10, "chars/");
    bank.loadRefs("chars/Anim.ref");
    bank.loadFrames("chars/Anim.chk");
    bank.loadAnimations("chars/Anim.anm");
    // no loadFrameImages: every part points at an empty slot
    new Actor(0, 20, 20).draw(Image.createImage(176, 220).getGraphics(), bank);
  }

  @Test
  public void thePuzzleIgnoresBorderMovesAndSeesItSolved() {
    // Step 0 lays out the solved grid, indexed [column][row]: [0] is {1, 4, 7}, and the gap 0 sits
    // at [2][2]. Direction 2 from that corner changes nothing. Direction 0 moves the 8 from [1][2]
    // into the gap, which leaves the gap at [1][2].
    MoominGame.minigameStep = 0;
    game.updatePuzzle();
    short[][] solved = {{1, 4, 7}, {2, 5, 8}, {3, 6, 0}};
    assertArrayEquals(solved, game.puzzleGrid);
    game.slideTile((byte) 2);
    assertArrayEquals("the gap is at the border", solved, game.puzzleGrid);
    game.slideTile((byte) 0);
    assertEquals(0, game.puzzleGrid[1][2]);
    assertEquals(8, game.puzzleGrid[2][2]);
    // At step 2 the update does not mark the shuffled grid as solved. After direction 2 slides the
    // 8 back, the next update sets 342 to 2.
    MoominGame.minigameStep = 2;
    game.updatePuzzle();
    assertEquals(0, MoominGame.scriptVars[342]);
    game.slideTile((byte) 2);
    game.updatePuzzle();
    assertEquals(2, MoominGame.scriptVars[342]);
  }

  @Test
  public void columnsStayAtLeastOneCapAtEightAndTheTimerPicksTheEnding() {
    // One update with key bit 4 held leaves column 0 at 1, the lower bound the test name states.
    MoominGame.resetColumnGame();
    MoominGame.minigameTimer = 1002;
    MoominGame.pressedKeys = 4;
    game.updateColumnGame();
    assertEquals(1, MoominGame.columnCounts[0]);
    // Each pass refills all three columns to 8 and sets the timer to 6, for at most 100 updates,
    // until 341 is set. No column may be left above 8.
    for (int i = 0; i < 100 && MoominGame.scriptVars[341] != 1; i++) {
      MoominGame.columnCounts[0] = MoominGame.columnCounts[1] = MoominGame.columnCounts[2] = 8;
      MoominGame.minigameTimer = 6;
      game.updateColumnGame();
    }
    assertEquals(1, MoominGame.scriptVars[341]);
    assertTrue(MoominGame.columnCounts[0] <= 8 && MoominGame.columnCounts[1] <= 8);
    // When the timer ends with 22 in variable 12, variable 347 is set; without it, variable 338 is
    // set instead.
    MoominGame.resetColumnGame();
    MoominGame.scriptVars[12] = 22;
    MoominGame.minigameTimer = 1;
    game.updateColumnGame();
    assertEquals("item 22 held runs 137", 1, MoominGame.scriptVars[347]);
    MoominGame.resetColumnGame();
    MoominGame.minigameTimer = 1;
    game.updateColumnGame();
    assertEquals("otherwise 118", 1, MoominGame.scriptVars[338]);
  }
}
