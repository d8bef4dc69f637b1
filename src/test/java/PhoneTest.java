import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet headless in MicroEmulator, one per JVM (Surefire forks a JVM for each
 * test class), and drives its canvas as the phone does: keys, pointer, commands, notifications.
 */
public abstract class PhoneTest
{
    protected static final int FIVE = GameScreen.KEY_NUM5;
    protected static AquaBlastLiteMidlet midlet;
    protected static GameScreen game;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        if (game != null)
            return;
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "640", "360",
                "--appclassloader", "system", "AquaBlastLiteMidlet"});
        await("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof AquaBlastLiteMidlet);
        midlet = (AquaBlastLiteMidlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.canvas;
    }

    protected interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Polls, for at most 40 seconds, until the condition holds; the game thread runs meanwhile. */
    protected static void await(String what, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 40000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(1);
        }
    }

    private static boolean holds(Condition condition) throws Exception
    {
        try {
            return condition.holds();
        } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
            return false; // read while the game thread rebuilt an array
        }
    }

    protected static void key(int keyCode)
    {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
    }

    protected static void tap(int x, int y)
    {
        game.pointerPressed(x, y);
        game.pointerReleased(x, y);
    }

    /** From the logo or the title to the main menu, with 5. */
    protected static void toMenu() throws Exception
    {
        await("the title or the menu", () -> game.gameState == 7 || game.gameState == 6);
        if (game.gameState == 7)
            key(FIVE);
        await("the main menu", () -> game.gameState == 6 && game.subState == 0);
    }

    /** New game from the main menu, then 5 on the level map: play until the chain has rolled in. */
    protected static void startLevel() throws Exception
    {
        toMenu();
        int newGame = game.menuItemCount == 5 ? 0 : 1;
        while (game.selectedIndex != newGame)
            key(GameScreen.KEY_NUM2);
        key(FIVE);
        await("the level map", () -> game.gameState == 2);
        key(FIVE);
        await("the chain to roll in", () -> game.gameState == 0 && game.playState == 1);
    }

    /** A fresh chain: the left soft key in play skips to the next level. */
    protected static void freshLevel() throws Exception
    {
        if (game.gameState != 0) {
            startLevel();
            return;
        }
        key(-6);
        await("the next level", () -> game.playState == 0);
        await("the chain to roll in", () -> game.playState == 1);
    }

    /** Until the tail is a ball and more past the run-in, where a shot can meet it. */
    protected static void awaitWholeChainOnPath() throws Exception
    {
        await("the whole chain on the path", () -> game.playState == 1
                && progress(game.ballCount - 1) > game.segmentLengths[0] + game.ballSize + 8);
    }

    /** Stops the game thread after its current frame, so that fields can be arranged. */
    protected static void freeze() throws InterruptedException
    {
        Thread thread = game.gameThread;
        game.gameThread = null;
        thread.join();
    }

    /** Starts the game thread again, as the game's constructor does. */
    protected static void resume()
    {
        game.gameThread = new Thread(game);
        game.gameThread.start();
    }

    /** What the Stop power-up sets: the chain stands still for 64 frames. */
    protected static void stopChain()
    {
        game.stopActive = true;
        game.bonusTimer = 0;
    }

    /** Path steps from the start of the path to ball i. */
    protected static int progress(int i)
    {
        Point ball = game.balls[i];
        int steps = ball.step;
        for (int s = 0; s < ball.segment; s++)
            steps += game.segmentLengths[s];
        return steps;
    }

    protected interface Arrangement
    {
        void at(int target);
    }

    /**
     * Fires at the lowest ball from index first to last that no other ball covers from below: the
     * shooter is put under it and 5 is pressed while the game thread stands, after the
     * arrangement for that ball. Returns the ball's index.
     */
    protected static int fireAt(int first, int last, Arrangement arrangement) throws Exception
    {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            await("a loaded shot", () -> !game.shotFired);
            freeze();
            int target = -1;
            int aim = 0;
            for (int h = Math.max(first, 0); h <= Math.min(last, game.ballCount - 1); h++) {
                int x = clearAim(h);
                if (x != Integer.MIN_VALUE && (target < 0 || game.balls[h].y > game.balls[target].y)) {
                    target = h;
                    aim = x;
                }
            }
            if (target >= 0) {
                arrangement.at(target);
                game.shooterX = aim - 22;
                key(FIVE);
                resume();
                return target;
            }
            resume();
            Thread.sleep(20);
        }
        fail("no clear shot at a ball from " + first + " to " + last);
        return -1;
    }

    /** An x for the shot that meets ball h and no ball beside or below it, or MIN_VALUE. */
    protected static int clearAim(int h)
    {
        Point target = game.balls[h];
        if (target.segment <= 0 || game.ballColors[h] < 0)
            return Integer.MIN_VALUE;
        for (int aim = target.x - 10; aim <= target.x + 10; aim++) {
            boolean clear = true;
            for (int i = 0; i < game.ballCount && clear; i++) {
                Point other = game.balls[i];
                clear = i == h || other.segment <= 0 || other.y < target.y - 60 || Math.abs(other.x - aim) > 14;
            }
            if (clear)
                return aim;
        }
        return Integer.MIN_VALUE;
    }

    /** Colours the chain 0, 1, 2, 0 … (or 0, 1, 2, 3, 0 …): no three of one colour together. */
    protected static void colourChain(int colours)
    {
        for (int i = 0; i < game.ballCount; i++)
            game.ballColors[i] = i % colours;
    }

    protected static int colourCount(int colour)
    {
        int n = 0;
        for (int i = 0; i < game.ballCount; i++)
            n += game.ballColors[i] == colour ? 1 : 0;
        return n;
    }

    /**
     * A block of seven balls of colour 4 about ball h, in a chain of three colours, and a 4 loaded:
     * a shot that lands within two balls of h makes a run.
     */
    protected static void runAround(int h)
    {
        colourChain(3);
        for (int i = Math.max(0, h - 3); i <= Math.min(h + 3, game.ballCount - 1); i++)
            game.ballColors[i] = 4;
        game.loadedBallColor = 4;
    }

    /** Colours the whole chain as the loaded ball and fires into it: the chain goes, the level is won. */
    protected static void winLevel() throws Exception
    {
        awaitWholeChainOnPath();
        fireAt(0, game.ballCount - 1, h -> {
            for (int i = 0; i < game.ballCount; i++)
                game.ballColors[i] = game.loadedBallColor;
            stopChain();
        });
        await("the level won", () -> game.gameState == 1);
    }

    /** Paints one frame into an image and returns the colour of a pixel of the 640×360 area. */
    protected static int pixel(Image frame, int x, int y)
    {
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x + GameScreen.offsetX, y + GameScreen.offsetY, 1, 1);
        return rgb[0] & 0xffffff;
    }

    protected static Image paint()
    {
        Image frame = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        game.paint(frame.getGraphics());
        return frame;
    }

    /** Paints frames until the pixel has the colour: the moving sprites are drawn over the menus. */
    protected static void awaitPixel(String what, int x, int y, int rgb) throws Exception
    {
        await(what, () -> pixel(paint(), x, y) == rgb);
    }
}
