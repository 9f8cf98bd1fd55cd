package zalviria;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the canvas becomes the current Displayable and its run loop gets a thread.
 */
public class CMIDlet extends MIDlet {
  public static CMIDlet instance;
  public MoominGame game;

  public CMIDlet() {
    instance = this;
  }

  /**
   * The host calls this again after a pause, so the game is created and started only once.
   */
  protected void startApp() {
    if (game == null) {
      game = new MoominGame();
      Display.getDisplay(this).setCurrent(game);
      new Thread(game).start();
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }
}
