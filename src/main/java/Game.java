import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game screen and its loop: reads the modes and animation sets, maps the phone's keys onto
 * InputState, runs SpriteManager a tick at a time and acts on the screen changeMode asks for.
 */
public final class Game extends Canvas implements Runnable {
    /**
     * About 15 ticks a second.
     */
    public static final int TICK_MILLIS = 66;

    public static AnimSet[] anims;
    /**
     * Sets 0 to 20, the numbers kindAnim refers to; each reads /aN.txt at startup.
     */
    public static int animCount = 21;
    // kind -> animation set; slot 44 is the HUD
    public static byte[] kindAnim = { 0, 1, 2, 3, 2, 4, -1, 5, 6, 7, 8, -1, 9, -1, 10, -1, -1, -1, -1, 11, -1,
            -1, 12, -1, 13, 14, 15, 16, 14, 17, 18, 19, -1, -1, -1, 11, -1, -1, -1, -1, -1, -1, -1, -1, 20 };
    // draw order; a negative group is not drawn
    public static int[] kindGroup = { 4, 3, 3, 3, 3, 3, -1, 1, 5, 1, 2, -1, 5, -1, 5, -1, -1, -1, -1, 1, -1, -1,
            2, -1, 2, 2, 5, 5, 2, 3, 3, 2, -1, -1, -1, 1 };
    // 4: the actor is made current before its update, as every kind that moves through tiles
    public static int[] kindFlags = { 4, 4, 4, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0,
            0, 4, 0, 0, 4, 4, 0, 0, 0, 0, 0 };
    // 2: a body that blocks the player and that shots hit
    public static int[] kindMask = { 0, 2, 2, 2, 2, 2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            2, 0, 0, 2, 2, 2, 0, 0, 0, 0, 0 };
    // per mode, a bit for each animation set it uses
    public static long[] masks;
    // 0 the tileset, 1 the health bar
    public static Image[] images;

    public static int mode;
    public static int modeCount;
    public static int stage;
    /**
     * -1 until the first loadMode completes.
     */
    public static int loadedMode = -1;
    public static int nextMode;
    public static int respawnTimer;
    public static int returnX;
    public static int returnY;
    public static int returnMode;
    public static boolean levelDone;
    public static boolean paused;
    public static boolean pauseRequested;
    public static int stageTimer;
    public static int stageCounter;
    public static int tickCount;
    // the screen changeMode asked for during this tick, or -1
    public static int pendingScreen = -1;

    public static MIDlet midlet;
    public SpriteManager sprites;
    public boolean running;

    public Game(MIDlet owner) throws IOException {
        midlet = owner;
        setFullScreenMode(true);
        sprites = new SpriteManager(this);
        images = new Image[] { loadImage("/tiles.png"), loadImage("/health.png") };
        anims = new AnimSet[animCount];
        for (int anim = 0; anim < animCount; anim++) {
            // Every set's text is read here; only the sheets wait until first drawn.
            anims[anim] = new AnimSet(anim, open("/a" + anim + ".txt"));
        }
        InputStream in = open("/modes.txt");
        modeCount = readInt(in);
        masks = new long[modeCount];
        // Starts at 1, so masks[0] stays 0 and the file holds no line for mode 0. A set number of
        // 64 or more wraps, since a long shift uses only its low six bits.
        for (int index = 1; index < modeCount; index++) {
            for (int count = readInt(in); count > 0; count--) {
                masks[index] |= 1L << readInt(in);
            }
        }
        // Play starts in mode 1, with the player where its record puts it.
        loadMode(1, -1, -1);
    }

    public static InputStream open(String name) throws IOException {
        InputStream in = Game.class.getResourceAsStream(name);
        // getResourceAsStream gives null for a missing resource; this turns it into an IOException
        // naming the file.
        if (in == null) {
            throw new IOException(name);
        }
        return in;
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage(open(name));
        } catch (IOException e) {
            // Unchecked so AnimSet.draw needs no throws; a missing image still names itself.
            throw new RuntimeException(name);
        }
    }

    // the next whole number in the stream; '#' starts a comment that runs to the end of the line
    public static int readInt(InputStream in) throws IOException {
        int c = in.read();
        // Blanks, line breaks and comment lines before the number are skipped. At the end of the
        // stream c stays -1, and the number reads as 0.
        while (c == '#' || c == ' ' || c == '\n' || c == '\r' || c == '\t') {
            if (c == '#') {
                while (c != '\n' && c != -1) {
                    c = in.read();
                }
            }
            c = in.read();
        }
        boolean negative = c == '-';
        if (negative) {
            c = in.read();
        }
        int value = 0;
        // Stops at the first non-digit, which is consumed. A stream with no digits gives 0.
        while (c >= '0' && c <= '9') {
            value = value * 10 + c - '0';
            c = in.read();
        }
        return negative ? -value : value;
    }

    /**
     * Reads mode n (stage, map, records), makes it the checkpoint and starts play; a player x of
     * 0 or more replaces the player record's place.
     */
    public static void loadMode(int n, int playerX, int playerY) throws IOException {
        nextMode = n;
        SpriteManager.unload(false);
        InputStream in = open("/m" + n + ".txt");
        stage = readInt(in);
        TileMap.columns = readInt(in);
        TileMap.mapRows = readInt(in);
        TileMap.pixelWidth = TileMap.columns * TileMap.tileWidth;
        TileMap.pixelHeight = TileMap.mapRows * TileMap.tileHeight;
        TileMap.tiles = new byte[TileMap.columns * TileMap.mapRows];
        for (int cell = 0; cell < TileMap.tiles.length; cell++) {
            int c;
            // Every byte up to and including a space is skipped, so line breaks and blanks may sit
            // between cells.
            do {
                c = in.read();
            } while (c <= ' ');
            // '.' is empty, and hex digits give codes 0 to 15: 'a' gives 10, 'e' gives 14.
            TileMap.tiles[cell] = (byte) (c == '.' ? 0 : Character.digit((char) c, 16));
        }
        int count = readInt(in);
        // 18 shorts a record; record r starts at r * 18.
        short[] buffer = new short[count * 18];
        SpriteManager.bufferOffsets = new short[count];
        for (int record = 0; record < count; record++) {
            SpriteManager.bufferOffsets[record] = (short) (record * 18);
            for (int field = 0; field < 18; field++) {
                buffer[record * 18 + field] = (short) readInt(in);
            }
        }
        // Record 0 is the player; fields 8 and 9 are its x and y.
        if (playerX >= 0) {
            buffer[8] = (short) playerX;
            buffer[9] = (short) playerY;
        }
        SpriteManager.slotCount = count;
        SpriteManager.spriteIndex = new short[count];
        SpriteManager.slotMasks = new long[count];
        SpriteManager.buffer = buffer;
        // Copied after the player override, so the checkpoint holds the place it was moved to.
        System.arraycopy(buffer, 0, SpriteManager.backupBuffer, 0, buffer.length);
        mode = n;
        SpriteManager.restore(1);
        SpriteManager.reset();
        loadedMode = n;
        // Only modes 3 and 5 restart the actor timer.
        if (mode == 3 || mode == 5) {
            Actor.startedAt = System.currentTimeMillis();
        }
    }

    // only records the screen; tick acts on it after the update that asked
    public static void changeMode(int screen) {
        // A second call in the same tick replaces the first.
        pendingScreen = screen;
    }

    // a tick of play; a pause asked for stops it until a key is pressed
    public static void tick() throws IOException {
        // A pause takes effect only at the start of a tick, so a request from the UI thread never
        // stops an update midway.
        if (pauseRequested) {
            paused = true;
            pauseRequested = false;
        }
        if (paused) {
            return;
        }
        SpriteManager.update();
        // Cleared after the update, so each press is seen by exactly one update.
        InputState.pressedBits = 0;
        int screen = pendingScreen;
        // Cleared before acting, so each request is handled once.
        pendingScreen = -1;
        switch (screen) {
            // 10 loads the next mode. 13 goes back to the checkpoint with a 40-tick respawn timer.
            // 14 returns to returnMode at returnX, returnY. 16 quits.
            case 10:
                loadMode(mode + 1, -1, -1);
                break;
            case 13:
                respawnTimer = 40;
                SpriteManager.restore(0);
                SpriteManager.reset();
                break;
            case 14:
                // In the same mode, only the player record moves; the map and other records are
                // not read again.
                if (returnMode != mode) {
                    loadMode(returnMode, returnX, returnY);
                } else {
                    SpriteManager.buffer[SpriteManager.bufferOffsets[0] + 8] = (short) returnX;
                    SpriteManager.buffer[SpriteManager.bufferOffsets[0] + 9] = (short) returnY;
                    SpriteManager.reset();
                }
                break;
            case 16:
                // Unloads before the MIDlet ends.
                SpriteManager.unload(true);
                midlet.notifyDestroyed();
                break;
        }
    }

    public void start() {
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    public void run() {
        // The loop also ends when no mode is loaded.
        while (running && SpriteManager.buffer != null) {
            long started = System.currentTimeMillis();
            try {
                tick();
            } catch (IOException e) {
                e.printStackTrace();
                running = false;
            }
            repaint();
            // Blocks until the paint is done, so paint and the next tick never overlap.
            serviceRepaints();
            // Sleeps out the rest of the 66 ms; 50 ms of work leaves 16. A tick that runs over
            // still sleeps 1 ms.
            long left = TICK_MILLIS - (System.currentTimeMillis() - started);
            try {
                Thread.sleep(left > 1 ? left : 1);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    protected void paint(Graphics g) {
        // Nothing is drawn until a mode is loaded.
        if (SpriteManager.buffer != null) {
            sprites.render(g);
        }
    }

    protected void hideNotify() {
        pauseRequested = true;
    }

    // the InputState bits of a phone key: arrows or 2/4/6/8, 1 and 3 up-left and up-right, 5 or FIRE
    public int keyBits(int keyCode) {
        // Number keys are checked first; 1 and 3 have no game action, so they work only here.
        switch (keyCode) {
            case KEY_NUM2:
                return 1;
            case KEY_NUM8:
                return 2;
            case KEY_NUM4:
                return 4;
            case KEY_NUM6:
                return 8;
            case KEY_NUM1:
                return 32;
            case KEY_NUM3:
                return 64;
            case KEY_NUM5:
                return 0x4000;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 0x4000;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        // The press that ends a pause is swallowed; its release still reaches keyUp, clearing bits
        // that were never set.
        if (paused) {
            paused = false;
            return;
        }
        InputState.keyDown(keyBits(keyCode));
    }

    protected void keyReleased(int keyCode) {
        InputState.keyUp(keyBits(keyCode));
    }
}
