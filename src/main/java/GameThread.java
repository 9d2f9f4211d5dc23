/**
 * Runs the game once per period on a thread that the constructor starts, until stop clears the
 * volatile flag checked before each frame.
 */
public final class GameThread implements Runnable {
    private final Runnable game;
    private final int period;
    private volatile boolean running = true;

    // Runs the game's frame rate times a second until stop()
    public GameThread(Runnable game, int rate) {
        this.game = game;
        this.period = 1000 / rate;
        new Thread(this).start();
    }

    public void stop() {
        this.running = false;
    }

    public void run() {
        while (this.running) {
            long start = System.currentTimeMillis();
            this.game.run();
            long wait = this.period - (System.currentTimeMillis() - start);
            try {
                // At rate 20 the period is 50 ms, so a 30 ms frame sleeps 20; a frame that
                // overruns still sleeps 1 ms.
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
