import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet once per test JVM in MicroEmulator's headless mode, with the system
 * class loader, so a test reads the game's own fields and presses its keys as the phone does.
 */
final class Phone {
    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, STAR = 42;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int MAIN = 0xffff, CHOICE = 1, PAUSED = 3;

    private static Object game;

    private Phone() {
    }

    /** Starts the MIDlet and waits until loading has ended on the title scene. */
    static synchronized Object start() throws Exception {
        if (game == null) {
            Thread emulator = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Mahjong"}));
            emulator.setDaemon(true);
            emulator.start();
            // The game's classes are read without initialising them, as MainCanvas needs the
            // emulator's device for its fonts.
            Field canvas = Class.forName("Mahjong", false, Phone.class.getClassLoader()).getDeclaredField("canvas");
            canvas.setAccessible(true);
            long end = System.currentTimeMillis() + 60000;
            // The first frame on the title applies the scene set at start, which clears the keys.
            while (canvas.get(null) == null || (Integer) get("state") != MAIN || (Integer) get("nextScene") >= 0) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the game did not start");
                }
                Thread.sleep(100);
            }
            game = canvas.get(null);
        }
        return game;
    }

    /** Presses and releases a key, then gives the game loop time to take it. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            invoke("keyPressed", key);
            Thread.sleep(120);
            invoke("keyReleased", key);
            Thread.sleep(230);
        }
    }

    private static Field field(String name) throws Exception {
        Class<?> type = Class.forName("MahjongGame", false, Phone.class.getClassLoader());
        while (true) {
            try {
                Field found = type.getDeclaredField(name);
                found.setAccessible(true);
                return found;
            } catch (NoSuchFieldException missing) {
                type = type.getSuperclass();
                if (type == null) {
                    throw missing;
                }
            }
        }
    }

    static Object get(String name) throws Exception {
        return field(name).get(game);
    }

    static int integer(String name) throws Exception {
        return (Integer) get(name);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(game, value);
    }

    /** Calls the game's method of that name that takes as many arguments. */
    static Object invoke(String name, Object... args) throws Exception {
        for (Class<?> type = Class.forName("MahjongGame"); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    try {
                        return method.invoke(game, args);
                    } catch (java.lang.reflect.InvocationTargetException error) {
                        throw (Exception) error.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Packed tile counts, in the game's form, holding these tiles. */
    static int[] tiles(int... list) {
        int[] counts = new int[4];
        for (int tile : list) {
            MahjongGame.incrementCount(counts, tile);
        }
        return counts;
    }

    /** Gives the player this concealed hand: no melds, and no tile of it discarded yet. */
    static void concealedHand(int[] counts) throws Exception {
        System.arraycopy(counts, 0, ((int[][]) get("handCounts"))[0], 0, 4);
        int[][] melds = (int[][]) get("meldSets");
        for (int i = 0; i < 4; i++) {
            melds[0][i] = 4095;
        }
        ((int[][]) get("furitenMasks"))[0] = new int[4];
    }

    /** The index of one of the game's option selectors. */
    static int option(String name) throws Exception {
        return ((OptionSelector) get(name)).getIndex();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits for the condition, pressing the key once a frame meanwhile where one is given. */
    static void await(String what, long millis, int key, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (get("errorText") != null) {
                throw new AssertionError(what + ": the game stopped on " + get("errorText") + " at " + get("errorContext"));
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            if (key != 0) {
                invoke("keyPressed", key);
                Thread.sleep(50);
                invoke("keyReleased", key);
                Thread.sleep(60);
            } else {
                Thread.sleep(50);
            }
        }
    }

    static void await(String what, Condition condition) throws Exception {
        await(what, 10000, 0, condition);
    }

    /** Shows a scene as the game's own scene change does, and waits for it. */
    static void scene(int id) throws Exception {
        invoke("setNextScene", id);
        await("scene " + id, () -> integer("sceneId") == id && integer("nextScene") < 0);
        Thread.sleep(200);
    }
}
