import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.junit.Assert;

/**
 * Runs the game in-process through MicroEmulator's headless launcher with the README's arguments and drives it
 * by reflection. The MIDlet class loader is new for every start, so each start begins with fresh static state.
 * One more argument, "--rms file", keeps record stores in files (under target/microemu-home) instead of the
 * headless default, memory, so that a save survives into the next start as on a phone.
 */
final class GameDriver {
    /**
     * Key codes passed to keyPressed/keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
    static final File HOME = new File("target/microemu-home").getAbsoluteFile();

    final Class<?> gc;
    final Object game;
    /** The game modes seen, in order, since the canvas's creation (sampled every millisecond). */
    final java.util.List<Integer> modesSeen = new java.util.concurrent.CopyOnWriteArrayList<>();

    private GameDriver(Class<?> gc, Object game) {
        this.gc = gc;
        this.game = game;
    }

    /** Starts the game and waits for the sound question (mode 13); the profile is erased first if fresh. */
    static GameDriver start(boolean freshProfile) throws Throwable {
        return start(freshProfile, "GloftTRMA.jad");
    }

    static GameDriver start(boolean freshProfile, String jad) throws Throwable {
        // meHome is set by reflection before the launch, so that the file record stores land under
        // HOME.
        Field home = Class.forName("org.microemu.app.Config").getDeclaredField("meHome");
        home.setAccessible(true);
        home.set(null, HOME);
        if (freshProfile) {
            // Erasing HOME removes every stored save, so the game starts with no profile.
            delete(HOME);
        }
        // A previous start's MIDlet may still be current. The wait below accepts only a different
        // one.
        Object previous = org.microemu.MIDletBridge.getCurrentMIDlet();
        Thread t = new Thread(() -> {
            try {
                org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "GloftTRMA",
                        "--propertiesjad", jad, "--rms", "file"});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // A daemon thread, so a hanging emulator does not keep the test JVM alive.
        t.setDaemon(true);
        t.start();
        waitFor("MIDlet started", () -> {
            Object m = org.microemu.MIDletBridge.getCurrentMIDlet();
            return m != null && m != previous && m.getClass().getName().equals("GloftTRMA");
        });
        // GameCanvas and GloftTRMA must be loaded through the MIDlet's class loader. The test's
        // own copies would hold separate static state.
        ClassLoader cl = org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Field gameField = cl.loadClass("GloftTRMA").getField("game");
        waitFor("canvas built", () -> get(gameField) != null);
        GameDriver g = new GameDriver(cl.loadClass("GameCanvas"), get(gameField));
        // Runs until this MIDlet is gone. A mode that lasts less than a millisecond may be missed.
        Thread sampler = new Thread(() -> {
            while (g.running()) {
                int m = g.i("gameMode");
                // The Integer from the list is unboxed against int m, so values are compared. Only
                // changes are recorded.
                if (g.modesSeen.isEmpty() || g.modesSeen.get(g.modesSeen.size() - 1) != m) {
                    g.modesSeen.add(m);
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        sampler.setDaemon(true);
        sampler.start();
        g.waitMode(13);
        // waitMode can see mode 13 before the sampler does. The wait makes modesSeen reliable for
        // callers.
        waitFor("mode 13 sampled", () -> g.modesSeen.contains(13));
        return g;
    }

    /**
     * Starts with a save that opens levels 1-12 (intro seen, extra fields as in saveProfile), picks the level
     * in the level select (its cursor starts on the last level played) and waits for play (mode 2).
     */
    static GameDriver playLevel(int level, Object... profile) throws Throwable {
        GameDriver g = start(true);
        // The cursor in the level select starts on lastStoryLevel, so the FIRE below picks the
        // requested level.
        g.saveProfile("bestLevel", 12, "lastStoryLevel", level, "introSeen", true);
        // Extra profile values come as name, value pairs and override the defaults before the
        // second save.
        for (int k = 0; k < profile.length; k += 2) {
            g.set((String) profile[k], profile[k + 1]);
        }
        g.call("saveGame");
        g.toMainMenu(true);
        g.choose(1);
        g.press(FIRE);
        Assert.assertEquals("level chosen", level, g.i("levelNumber"));
        g.waitMode(2);
        return g;
    }

    void waitMode(int mode) {
        waitFor("mode " + mode + " (now " + i("gameMode") + ")", () -> i("gameMode") == mode);
    }

    /** Holds a key down: play reads the held keys every frame, until the key is released. */
    void hold(int keyCode) throws Throwable {
        call("keyPressed", keyCode);
    }

    void release(int keyCode) throws Throwable {
        call("keyReleased", keyCode);
    }

    /** Holds a key until the condition holds, then releases it. */
    void holdUntil(int keyCode, String what, BooleanSupplier cond) throws Throwable {
        hold(keyCode);
        try {
            waitFor(what, cond);
        } finally {
            release(keyCode);
        }
    }

    /** Pauses play with the left soft key (held past the 100 ms tap filter) and waits for the pause menu. */
    void pause() throws Throwable {
        // -6 is the left soft key. It stays held 120 ms after the menu appears, past the 100 ms
        // tap filter.
        hold(-6);
        waitFor("pause menu", () -> i("gameMode") == 7 && i("menuScreen") == 3);
        Thread.sleep(120);
        release(-6);
    }

    /** A field of the ball (GameCanvas.ball): its own, its Sprite part's, or a BallPlayer static. */
    Object ball(String name) {
        try {
            return ballField(name).get(get("ball"));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void setBall(String name, Object value) throws Throwable {
        ballField(name).set(get("ball"), value);
    }

    private Field ballField(String name) throws NoSuchFieldException {
        // The search walks up the class chain, so Sprite fields such as position are found. For a
        // static field, get ignores the instance.
        for (Class<?> c = get("ball").getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    int bi(String name) {
        return (Integer) ball(name);
    }

    /** The ball's position (x, y, z); a cell is 256 units, cell (x, y) spans x*256 .. x*256+255. */
    int[] pos() {
        // A copy, so the caller's snapshot does not change as the ball moves.
        return ((int[]) ball("position")).clone();
    }

    /** Ends the game loop; run() then calls requestExit again, which destroys the MIDlet. */
    void stop() throws Throwable {
        game.getClass().getField("exitRequested").set(game, true);
        waitFor("MIDlet destroyed", () -> !running());
    }

    /** Whether this game's MIDlet is still the emulator's current one. */
    boolean running() {
        Object m = org.microemu.MIDletBridge.getCurrentMIDlet();
        // Comparing class loaders keeps a later start's MIDlet from counting as this one.
        return m != null && m.getClass().getClassLoader() == gc.getClassLoader();
    }

    /** Answers the sound question (OK: on, Back: off) and goes on to the main menu through the title. */
    void toMainMenu(boolean sound) throws Throwable {
        press(sound ? FIRE : BACK);
        Assert.assertEquals("title screen", 5, i("menuScreen"));
        press(FIRE);
        Assert.assertEquals("main menu", 0, i("menuScreen"));
    }

    /** From the main menu: moves the cursor down to the row and selects it. */
    void choose(int row) throws Throwable {
        // Bounded at 9 presses. The assert reports a row that cannot be reached.
        for (int n = 0; n < 9 && i("menuRow") != row; n++) {
            press(DOWN);
        }
        Assert.assertEquals("main menu row", row, i("menuRow"));
        press(FIRE);
    }

    /** Writes a saved game to record store "m" with the game's own writer; call it at the sound question. */
    void saveProfile(Object... fieldValues) throws Throwable {
        call("resetProgress");
        for (int k = 0; k < fieldValues.length; k += 2) {
            set((String) fieldValues[k], fieldValues[k + 1]);
        }
        call("saveGame");
    }

    /**
     * Presses and releases a key as the phone does. The press is held until a frame has consumed it (menus clear
     * the keys every frame after acting on them), so the effect is in place when this returns. In the main menu
     * the press waits for the row carousel to stop, as keys are read only then. The press returns after the frame
     * that consumed it has ended, as that frame may still clear the keys (the sound question, a menu frame that
     * resumes play), so that the next key is not cleared with it.
     */
    void press(int keyCode) throws Throwable {
        // In the main menu, keys are read only while the carousel stands still.
        if (i("gameMode") == 6 && i("menuScreen") == 0) {
            waitFor("carousel still", () -> ((Integer) get("carouselDirection")) == 0);
        }
        int bit = (Integer) call("keyCodeToButton", keyCode);
        call("keyPressed", keyCode);
        long end = System.currentTimeMillis() + 2000;
        // Waits up to 2 s for a frame to clear the key's bit. After that it releases anyway.
        while ((i("keysHeld") & bit) != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        call("keyReleased", keyCode);
        // Waits for the next frame to finish, up to 500 ms, so that a key clear in that frame
        // cannot swallow the next press.
        long frame = (Long) get("lastFrameMillis");
        end = System.currentTimeMillis() + 500;
        while ((Long) get("lastFrameMillis") == frame && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    Object get(String field) {
        try {
            return field(field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int i(String field) {
        return (Integer) get(field);
    }

    boolean b(String field) {
        return (Boolean) get(field);
    }

    void set(String field, Object value) throws Throwable {
        field(field).set(null, value);
    }

    private Field field(String name) throws NoSuchFieldException {
        // Only GameCanvas's own declared fields are found; inherited fields are not.
        Field f = gc.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Calls a public GameCanvas method by name (static, or on the running canvas). Method handles, not
     * Method.invoke: after a few calls the JDK generates an accessor class in the target's class loader, which
     * the MIDlet class loader cannot link.
     */
    Object call(String name, Object... args) throws Throwable {
        for (Method m : gc.getMethods()) {
            // Matched by name and argument count only. The first such method is taken.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                MethodHandle h = MethodHandles.publicLookup().unreflect(m);
                if (!Modifier.isStatic(m.getModifiers())) {
                    h = h.bindTo(game);
                }
                // invokeWithArguments boxes and unboxes the arguments to fit the handle's types.
                return h.invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void waitFor(String what, BooleanSupplier cond) {
        // Every wait gives up after 10 s with the reason in the message.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Object get(Field f) {
        try {
            return f.get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static void delete(File f) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                delete(k);
            }
        }
        f.delete();
    }
}
