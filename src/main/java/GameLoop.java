/**
 * Runs the frame loop on its own thread while canvas.running stays true. Each pass reads input and
 * updates unless paused, advances the shared tick, repaints and waits for the paint to finish,
 * then sleeps out the rest of the frame budget.
 */
final class GameLoop extends Thread {
    private final GameScreen canvas;

    GameLoop(GameScreen canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        while (canvas.running) {
            canvas.frameStart = System.currentTimeMillis();
            if (!canvas.paused) {
                GameScreen.handleInput(canvas);
                GameScreen.update(canvas);
            }
            // The tick counts up and goes back to 0 once it passes 10000. Screens use it mod 2 to
            // blink and jitter sprites.
            GameScreen.frameTick = ++GameScreen.frameTick > 10000 ? 0 : GameScreen.frameTick;
            canvas.repaint();
            canvas.serviceRepaints();
            canvas.frameTime = System.currentTimeMillis() - canvas.frameStart;
            // Sleeps for whatever is left of the frame's budget in frameDelay ms. A slower frame
            // does not sleep.
            if (canvas.frameTime < canvas.frameDelay) {
                try {
                    Thread.sleep(canvas.frameDelay - canvas.frameTime);
                } catch (Exception e) {
                }
            }
        }
    }
}
