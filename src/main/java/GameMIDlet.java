/*
 * MIDlet that shows a GameScreen created along with it, starts that screen from startApp only
 * while it is not running, and disposes it on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
  private GameScreen screen = new GameScreen(this);

  public GameMIDlet() {
    Display.getDisplay(this).setCurrent(screen);
  }

  protected void destroyApp(boolean unconditional) {
    if (screen != null)
      screen.dispose();
  }

  protected void pauseApp() {
  }

  protected void startApp() {
    if (screen != null)
      if (!screen.running)
        screen.start();
  }
}
