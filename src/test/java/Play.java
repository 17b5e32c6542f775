import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets up MicroEmulator's 240 x 320 device without a window, starts the MIDlet, stops the game
 * loop it started, and plays on a tick at a time through Game's own tick, key mapping and paint.
 */
public final class Play {
    static Game game;
    static Image screen;

    /**
     * The emulator and MIDlet are built once per JVM, so every static of the game outlives a test;
     * load() resets the ones play depends on.
     */
    static Game start() throws Exception {
        if (game == null) {
            // Headless keeps its Common in a private field, reached by reflection to set the
            // device without opening a window.
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            ((Common) emulator.get(new Headless())).initParams(
                    new ArrayList(Arrays.asList(new String[] { "--device", "org/microemu/device/large/device.xml" })),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            GameMIDlet midlet = new GameMIDlet();
            midlet.startApp();
            game = midlet.game;
            // Stops the MIDlet's own loop so only ticks() advances the game; the sleep gives that
            // thread time to see the flag.
            game.running = false;
            Thread.sleep(300);
            // Off-screen 240 x 320 target that every tick paints into, so pixel() reads the frame
            // last drawn.
            screen = Image.createImage(240, 320);
        }
        return game;
    }

    // starts mode n afresh, as a door into it does
    static PlayerController load(int n) throws Exception {
        start();
        // Clears keys, pending screen, respawn timer, level and heat left by earlier tests before
        // the mode loads.
        InputState.clear();
        Game.pendingScreen = -1;
        Game.respawnTimer = 0;
        PlayerController.level = 0;
        PlayerController.heat = 0;
        Game.loadMode(n, -1, -1);
        return SpriteManager.player;
    }

    static void ticks(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            Game.tick();
            game.paint(screen.getGraphics());
        }
    }

    static void press(int keyCode) {
        game.keyPressed(keyCode);
    }

    static void release(int keyCode) {
        game.keyReleased(keyCode);
    }

    static void tap(int keyCode) throws Exception {
        press(keyCode);
        ticks(1);
        release(keyCode);
    }

    static void hold(int keyCode, int count) throws Exception {
        press(keyCode);
        ticks(count);
        release(keyCode);
    }

    // ticks until the condition holds, at most max ticks; answers the condition
    static boolean until(BooleanSupplier condition, int max) throws Exception {
        // The condition is checked before each tick, so one already true costs no ticks; with max
        // 0 it is only checked.
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) {
            ticks(1);
        }
        return condition.getAsBoolean();
    }

    // the colour on the last painted screen
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    // the first live actor of a kind, or null
    static Actor actor(int kind) {
        // Walks the live list from head through nextIndex; a negative index ends it.
        for (int slot = SpriteManager.head; slot >= 0; slot = SpriteManager.nextIndex[slot]) {
            if (SpriteManager.sprites[slot].kind == kind) {
                return SpriteManager.sprites[slot];
            }
        }
        return null;
    }

    // starts mode n with the player placed at x, y
    static PlayerController at(int n, int x, int y) throws Exception {
        PlayerController player = load(n);
        // load() runs first for its resets, then the mode loads again with the given position.
        Game.loadMode(n, x, y);
        return player;
    }

    static int x() {
        // Positions carry 8 fraction bits: posX 10240 gives x 40.
        return SpriteManager.player.posX >> 8;
    }

    static int y() {
        return SpriteManager.player.posY >> 8;
    }
}
