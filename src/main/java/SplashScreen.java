/*
 * Splash logo fade driven by two calls. update counts frames and reports when the fade is done,
 * and draw paints the logo over a filled background while that counter is inside the fade window.
 * Static helpers load per-role motion, frame, action and attack tables from the role resources by
 * index, and supply default spawn lists.
 */
import javax.microedition.lcdui.Image;

public class SplashScreen {
  private GameScreen game;
  private Image image;
  private byte fadeDuration;
  private byte fadeTimer;
  private int offsetX;
  private int offsetY;
  private int[] fadeColors = {0, 0, 0, 0, 2236962, 4473924, 6710886, 8947848, 11184810, 13421772, 16777215};
  private byte colorIndex;

  public SplashScreen(GameScreen game) {
    offsetY = 171;
    offsetX = (150 + 11);
    this.game = game;
    fadeDuration = 20;
    colorIndex = 0;
    // A failed load is printed and construction carries on.
    try {
      image = Image.createImage("/BRT/l0.png");
      Image.createImage("/BRT/sl.png");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  final void draw() {
    // Nothing is drawn before the first update, because fadeTimer starts at 0.
    if (fadeTimer > 0 && fadeTimer < fadeDuration) {
      game.graphics.setColor(0x9F1010);
      game.graphics.fillRect(0, 0, 128, 128);
      game.graphics.setColor(fadeColors[colorIndex]);
      game.graphics.fillRect((128 - image.getWidth()) / 2, (128 - image.getHeight()) / 2, image.getWidth(),image.getHeight());
      // colorIndex advances once per draw and then stays on the last fadeColors entry.
      colorIndex = (++colorIndex > fadeColors.length - 1)
          ? (byte)(fadeColors.length - 1)
          : colorIndex;
      game.drawImage(image, (128 - image.getWidth()) / 2, (128 - image.getHeight()) / 2, 20, 0);

    }
  }

  final boolean update() {
    offsetX = ++offsetX > 128 ? 128 : offsetX;
    offsetY = ++offsetY > 128 ? 128 : offsetY;
    fadeTimer++;
    // With fadeDuration 20, the 20th call lifts fadeTimer to 20, clamps it back to 19 and returns
    // true. Later calls keep returning true, and draw keeps painting because 19 stays below 20.
    if (fadeTimer > fadeDuration - 1) {
      fadeTimer = (byte)(fadeDuration - 1);
      return true;
    }
    return false;
  }

  public SplashScreen() {
  }

  static short[][] loadMotion(int index) {
    // Valid indices are 0 to 14; the table entry for the index is passed as the third loadShorts
    // argument.
    return GameScreen.loadShorts("/role/mo", 2, (new int[]{4, 810, 1556, 1930, 2208, 2210, 2680, 3090, 3092, 3094, 3096, 3098, 3100, 3510, 4052})[index])[0][0];
  }

  static short[][][] loadFrames(int index) {
    return GameScreen.loadShorts("/role/fr", 3, (new int[]{2, 4762, 6696, 7488, 8200, 8202, 9820, 11328, 11330, 11332, 11334, 11336, 11338, 12686, 14342})[index])[0];
  }

  static byte[][][] loadActions(int index) {
    return GameScreen.loadBytes("/role/act", 3, (new int[]{2, 330, 640, 742, 844, 846, 1022, 1174, 1176, 1178, 1180, 1182, 1184, 1344, 1512})[index])[0];
  }

  static byte[][][] loadAttacks(int index) {
    return GameScreen.loadBytes("/role/ats", 3, (new int[]{2, 90, 178, 198, 218, 220, 258, 296, 298, 300, 302, 304, 306, 362, 418})[index])[0];
  }

  /**
   * Index 13 gets its own single spawn entry. Every other index shares the default.
   */
  static byte[][][] defaultSpawnLists(int index) {
    byte[][][] spawnLists = new byte[][][]{{{3, 0, 0, 1, 20, 18, 0, 10, 1}}};
    switch (index) {
      case 13:
        return new byte[][][]{{{3, 0, 0, 1, 67, 0, 0, 10, 1}}};
    }
    return spawnLists;
  }
}
