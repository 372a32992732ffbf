import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Runs the MIDlet on MicroEmulator's headless phone at 240x320, and presses its keys through
 * MainCanvas. Each start loads the emulator and the game in a class loader of its own, so that the
 * game's statics start fresh, as on a phone; record stores are files under the home folder given,
 * which a test keeps across starts.
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private static Phone running;
    private final ClassLoader loader;
    private final File home;

    private Phone(ClassLoader loader, File home) {
        this.loader = loader;
        this.home = home;
    }

    /**
     * Starts the phone on a new home folder; the one that a test before started is ended first.
     */
    static Phone start() throws Exception {
        return start(Files.createTempDirectory("ludo").toFile());
    }

    private static Phone start(File home) throws Exception {
        if (running != null) {
            running.set("MainCanvas", "stopped", (byte) 1);
            ((Thread) running.get("MainCanvas", "gameThread")).join(5000);
        }
        System.setProperty("user.home", home.getPath());
        List<URL> urls = new ArrayList<URL>();
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(path).toURI().toURL());
        }
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null, (Object) new String[]{
                "--rms", "file", "--resizableDevice", "240", "320", "--appclassloader", "system", "Init"});
        Phone phone = new Phone(loader, home);
        phone.waitFor("MainCanvas", "loaded", (byte) 1);
        running = phone;
        return phone;
    }

    /**
     * The game's classes as the tests load them, for calls that need no phone.
     */
    static Phone local() {
        return new Phone(Phone.class.getClassLoader(), null);
    }

    Object get(String type, String name) throws Exception {
        Field field = loader.loadClass(type).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    int getInt(String type, String name) throws Exception {
        return ((Number) get(type, name)).intValue();
    }

    void set(String type, String name, Object value) throws Exception {
        Field field = loader.loadClass(type).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    Object call(String type, String name, Object... args) throws Exception {
        for (Method method : loader.loadClass(type).getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * The lines of the game's text box (help, rule hints, player stats), one a line.
     */
    String boxText() throws Exception {
        Object box = get("LudoGame", "dialogBox");
        Field lines = box.getClass().getDeclaredField("lines");
        lines.setAccessible(true);
        return String.join("\n", (Vector<String>) lines.get(box));
    }

    int screen() throws Exception {
        return getInt("MainCanvas", "screen");
    }

    /**
     * Presses and releases a key, then waits until the game loop has taken it and drawn a frame.
     */
    void press(int key) throws Exception {
        Object canvas = get("MainCanvas", "instance");
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, key);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, key);
        long end = System.currentTimeMillis() + 5000;
        while (getInt("MainCanvas", "lastKey") != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(20);
        while (Boolean.TRUE.equals(get("MainCanvas", "keyBusy")) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
    }

    void press(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    /**
     * Waits up to 20 s until a static field holds the value.
     */
    void waitFor(String type, String name, Object value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!value.equals(get(type, name))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(type + "." + name + " is " + get(type, name) + ", not " + value);
            }
            Thread.sleep(20);
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Waits up to 60 s until the check holds.
     */
    void await(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what);
            }
            Thread.sleep(10);
        }
    }

    void waitForScreen(int screen) throws Exception {
        waitFor("MainCanvas", "screen", screen);
    }

    /**
     * From the start to the main menu: the intro skipped with a key, and on a first start the
     * language at that index chosen from the list.
     */
    Phone toMenu(int language) throws Exception {
        waitForScreen(11);
        press(FIRE);
        await("the list or the menu", () -> screen() == 12 || screen() == 1);
        if (screen() == 12) {
            for (int i = 0; i < language; i++) {
                press(DOWN);
            }
            press(FIRE);
        }
        waitForScreen(1);
        return this;
    }

    /**
     * After Quit: waits until the MIDlet has saved and ended, starts the phone again on the same
     * record stores, and skips the intro to the main menu, which must come without the list.
     */
    Phone restart() throws Exception {
        waitFor("MainCanvas", "stopped", (byte) 1);
        Thread gameThread = (Thread) get("MainCanvas", "gameThread");
        gameThread.join(5000);
        if (gameThread.isAlive()) {
            throw new AssertionError("the MIDlet did not end");
        }
        Phone again = start(home);
        again.waitForScreen(11);
        again.press(FIRE);
        again.waitForScreen(1);
        return again;
    }
}
