package zalviria;

import static org.junit.Assert.fail;

import org.microemu.app.Headless;

/**
 * Test helper: starts zalviria.CMIDlet in MicroEmulator's headless mode, as the host does, and
 * drives the running game with the key codes that the emulator sends.
 */
final class Game {
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int FIRE = -5;
  static final int SOFT_LEFT = -6;

  interface Condition {
    boolean holds();
  }

  /** Starts the MIDlet once per test JVM. */
  static void launch() {
    if (CMIDlet.instance == null) {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "zalviria.CMIDlet"});
    }
  }

  /** Starts the MIDlet and waits for the sound question. */
  static MoominGame start() {
    launch();
    waitFor("the sound question", () -> MoominGame.gameState == 12);
    return MoominGame.instance;
  }

  static void waitFor(String what, Condition condition) {
    long deadline = System.currentTimeMillis() + 20000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > deadline) {
        fail("timed out waiting for " + what);
      }
      try {
        Thread.sleep(2);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /** Waits until the game loop has run this many more frames. */
  static void frames(int count) {
    for (int i = 0; i < count; i++) {
      final long seen = MoominGame.frameCount;
      waitFor("a frame", () -> MoominGame.frameCount != seen);
    }
  }

  static void press(int key) {
    MoominGame.instance.keyPressed(key);
    frames(2);
    MoominGame.instance.keyReleased(key);
    frames(2);
  }

  /** Presses the keys in turn, then waits for the state change (through state 7) to finish. */
  static void pressAndSettle(int... keys) {
    for (int key : keys) {
      press(key);
    }
    waitFor("the next state", () -> MoominGame.gameState != 7);
    // state 7 sets the new state before it loads the screen, in the same frame
    frames(2);
  }

  /** Waits for a state on a screen, and for that screen to be loaded. */
  static void waitForScreen(int state, int screen) {
    waitFor("state " + state + " on screen " + screen,
        () -> MoominGame.gameState == state && MoominGame.currentScreen == screen);
    frames(2);
  }

  /** Answers the sound question with No and opens the main menu from the title. */
  static void toMainMenu() {
    start();
    pressAndSettle(DOWN, FIRE);
    pressAndSettle(FIRE);
  }

  /** From the main menu: New game (no save yet), then dismisses the first-visit messages. */
  static void newGame() {
    toMainMenu();
    pressAndSettle(FIRE);
    dismissMessages();
  }

  static void dismissMessages() {
    while (MoominGame.messageIndex != -1) {
      press(FIRE);
    }
  }

  /** Puts the cursor on a point of the screen, in pixels. */
  static void pointAt(int x, int y) {
    MoominGame.cursorPixelX = x << 4;
    MoominGame.cursorPixelY = y << 4;
  }

  /** Points at an item of the current screen and presses a key on it. */
  static void useItem(int item, int key) {
    pointAt(MoominGame.level.xs[item] + 4, MoominGame.level.ys[item] + 4);
    press(key);
  }

  /**
   * Puts a character, made the active one, on a node of a world screen and loads that screen, as
   * the screen-change scripts do (ops 312, 202, 203 and 6).
   */
  static void enter(int character, int screen, int node) {
    MoominGame.activeChar = character;
    MoominGame.currentNode = node;
    MoominGame.targetNode = node;
    MoominGame.charScreens[character] = screen;
    MoominGame.nextScreen = screen;
    MoominGame.nextState = 3;
    MoominGame.gameState = 7;
    waitForScreen(3, screen);
  }

  /** Waits until the active character stands on its target node. */
  static void arrive() {
    waitFor("the walk to end", () -> MoominGame.currentNode == MoominGame.targetNode
        && MoominGame.moveState == 0);
  }
}
