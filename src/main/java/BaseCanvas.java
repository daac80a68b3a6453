/*
 * Provides the game canvas's shared services. Key events become bits in keyState and codes in a
 * ring queue, which nextKey drains on the game thread: it routes menu keys, info-screen keys and
 * cheat codes to handleCommand and returns the rest. A menu (setupMenu) or info screen
 * (prepareInfo) stays open until closeMenu or soft-right, and while open it takes every key. Text
 * is wrapped once by measureText into an int array that drawText and drawTrackFrame read back.
 * Resources are read whole into memory by openStream, which counts loadedBytes; sounds, the record
 * store and a shared Random make up the rest.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas base: frames, keys, menus, text screens, resources, sound, records and
 * random numbers.
 */
public abstract class BaseCanvas extends Canvas {
    // key bits: digit key n is bit n
    private static final int KEY_UP = 1 << 10;
    private static final int KEY_DOWN = 1 << 11;
    private static final int KEY_LEFT = 1 << 12;
    private static final int KEY_RIGHT = 1 << 13;
    private static final int KEY_SOFT_LEFT = 1 << 14;
    private static final int KEY_SOFT_RIGHT = 1 << 15;
    private static final int KEY_FIRE = 1 << 16;
    /**
     * the keypad keys: digits, * (bit 17) and # (bit 18)
     */
    private static final int KEYPAD = 0x603ff;

    /**
     * marks a keypad key typed, with its key bit
     */
    private static final int TYPED = 1 << 19;
    /**
     * marks an action, with the bits of all keys that share it
     */
    private static final int ACTION = 1 << 20;
    /**
     * marks a cheat code, with its number
     */
    private static final int CHEAT = 1 << 21;

    /**
     * Each entry holds the bits of every key that triggers one action: index 0 is up or 2, 1 is
     * down or 8, 2 is left or 4, 3 is right or 6, 4 is fire or 5, 5 is soft-left and 6 is
     * soft-right. The order matters: heldKeys turns indexes 0 to 4 into bits 1 to 16, and menuKey
     * and infoKey compare queued codes with ACTION | actions[i].
     */
    private static final int[] actions = {
            KEY_UP | 1 << 2,
            KEY_DOWN | 1 << 8,
            KEY_LEFT | 1 << 4,
            KEY_RIGHT | 1 << 6,
            KEY_FIRE | 1 << 5,
            KEY_SOFT_LEFT,
            KEY_SOFT_RIGHT
    };

    /**
     * keypad sequences: finish the race, end the tournament after this race, unlock all tracks
     */
    private static final String[] cheatCodes = {"*#1", "*#3", "*#7"};

    /**
     * Name of the record store that loadRecord and saveRecord open, creating it when it is absent.
     */
    private static final String STORE_NAME = "racegame";

    /**
     * Shared by all instances; random and shuffle both draw from it.
     */
    private static Random randomizer = new Random();

    protected long lastFrameTime;
    /**
     * Bits of the keys held now: keyPressed sets them, keyReleased clears them and heldKeys reads
     * them.
     */
    protected int keyState;
    /**
     * Running total of the resource bytes read by openStream.
     */
    protected int loadedBytes;
    protected int loadOffset;
    /**
     * Volume from 0 to 255, scaled to the 0 to 100 range of playTone.
     */
    protected int soundVolume = 255;
    protected boolean soundEnabled = true;

    private int[][] keyMap;
    /**
     * Ring buffer of pending key codes. queueStart is the oldest slot and queueLength the count,
     * so a new code goes to (queueStart + queueLength) % 32.
     */
    private int[] keyQueue = new int[32];
    private int queueStart;
    private int queueLength;
    /**
     * Keypad characters typed recently, matched against cheatCodes; emptied once typedTimer runs
     * out.
     */
    private String typedKeys = "";
    private int typedTimer;

    // menu
    protected int menuType;
    /**
     * Index of the selected item, kept within 0 to menuItems.length - 1 by menuKey.
     */
    protected int menuCursor;
    /**
     * Widest item and total height in pixels, both computed by setupMenu.
     */
    protected int menuWidth;
    protected int menuHeight;
    /**
     * Non-null only while a menu is open; for as long as it is set, nextKey sends keys to menuKey.
     */
    private String[] menuItems;
    private ImageFont menuItemFont;
    private int menuGap;
    private boolean menuWraps;

    // info screen
    protected int infoType;
    /**
     * While this is true and no menu is open, nextKey sends keys to infoKey.
     */
    private boolean infoOpen;
    private String infoText;
    /**
     * Layout from measureText: the height, the line count, then the start and end of each line.
     */
    private int[] infoData;
    private ImageFont infoFont;
    private int infoScroll;
    /**
     * Largest useful scroll. drawTrackFrame sets it on each draw, so infoKey clamps against the
     * value from the last frame drawn.
     */
    private int infoScrollMax;
    private int infoStep;

    // text area
    private int areaX;
    private int areaY;
    private int areaWidth;
    private int areaHeight;
    /**
     * Pixels by which the text is moved up inside the area; drawText skips lines that end up above
     * or below it.
     */
    private int areaScroll;

    /**
     * Empty until loadSounds runs, so stopSound and playSound work before any sound is loaded. A
     * slot stays null when its player could not be made.
     */
    private Player[] sounds = new Player[0];

    public BaseCanvas(MIDlet midlet) {
        // Uses the whole display, with no title or command area.
        setFullScreenMode(true);
    }

    public abstract void handleCommand(int command, int state, int value);

    public abstract void onTouch(int x, int y);

    protected abstract void handleInput();

    /**
     * Keeps the key map. Its rows don't fit the key handling here: the keys are mapped by
     * getGameAction and the digit characters.
     */
    protected void setKeyMap(int[][] map) {
        keyMap = map;
    }

    /**
     * Shows the frame.
     */
    protected void update() {
        repaint();
        // serviceRepaints blocks until paint has run, so the frame is on screen before the game
        // loop goes on.
        serviceRepaints();
    }

    /**
     * Redraws the whole screen with the next paint: update() repaints the whole canvas each
     * frame, on the game thread.
     */
    protected void refresh() {
    }

    protected void updateTimers(int ms) {
        // Called with the elapsed milliseconds. Once 2000 ms pass without a keypad key, the typed
        // sequence is dropped, so each key of a cheat code must follow the last within two
        // seconds.
        typedTimer -= ms;

        if (typedTimer <= 0) {
            typedKeys = "";
        }
    }

    protected void pointerPressed(int x, int y) {
        onTouch(x, y);
    }

    private int keyBit(int keyCode) {
        // Digits map to bits 0 to 9; for example, '7' gives 1 << 7 = 128.
        if (keyCode >= '0' && keyCode <= '9') {
            return 1 << (keyCode - '0');
        }

        switch (keyCode) {
            case '*':
                return 1 << 17;
            case '#':
                return 1 << 18;
            // Codes -6 and -7 are taken as the left and right soft keys before getGameAction is
            // asked.
            case -6:
                return KEY_SOFT_LEFT;
            case -7:
                return KEY_SOFT_RIGHT;
        }

        // getGameAction throws IllegalArgumentException for a code that is not a valid key. Such
        // keys, like unmapped ones, give 0 and leave keyState and the queue untouched.
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return KEY_UP;
                case DOWN:
                    return KEY_DOWN;
                case LEFT:
                    return KEY_LEFT;
                case RIGHT:
                    return KEY_RIGHT;
                case FIRE:
                    return KEY_FIRE;
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        keyState |= bit;

        // Keypad keys are queued as typed keys and added to the cheat buffer. The same press may
        // also be queued as an action below; for example, '2' gives both TYPED | 4 and the up
        // action.
        if ((bit & KEYPAD) != 0) {
            queueKey(TYPED | bit);

            typedKeys += (char) keyCode;
            typedTimer = 2000;

            // Each code that ends the buffer is queued with its index, and the buffer is then
            // emptied so the same keys can't match again.
            for (int n = cheatCodes.length; --n >= 0;) {
                if (typedKeys.endsWith(cheatCodes[n])) {
                    queueKey(CHEAT | n);
                    typedKeys = "";
                }
            }
        }

        // One press queues every action whose key set has this bit. Each is queued with the
        // action's whole key set, so a listener can compare it with ACTION | actions[i].
        for (int i = 0; i < actions.length; i++) {
            if ((actions[i] & bit) != 0) {
                queueKey(ACTION | actions[i]);
            }
        }
    }

    protected void keyReleased(int keyCode) {
        // Clears only this key's bit; a 0 from keyBit clears nothing.
        keyState &= ~keyBit(keyCode);
    }

    private synchronized void queueKey(int code) {
        // When 32 codes are pending, further codes are dropped. This method and takeKey are both
        // synchronized, so filling and draining can happen on different threads.
        if (queueLength < keyQueue.length) {
            keyQueue[(queueStart + queueLength) % keyQueue.length] = code;
            queueLength++;
        }
    }

    private synchronized int takeKey() {
        // 0 means the queue is empty. No queued code is 0, because each carries TYPED, ACTION or
        // CHEAT.
        if (queueLength == 0) {
            return 0;
        }
        int code = keyQueue[queueStart];
        queueStart = (queueStart + 1) % keyQueue.length;
        queueLength--;
        return code;
    }

    /**
     * Returns the next key code for the game, 0 when none. Keys of an open menu or info screen
     * and cheat codes are handled here and reported through handleCommand.
     */
    protected int nextKey() {
        int code;

        // Keeps draining until it finds a code the game must see, so menu keys, info keys and
        // cheats are all consumed in one call.
        while ((code = takeKey()) != 0) {
            if ((code & CHEAT) != 0) {
                // The code is CHEAT | n with n from 0 to 2; its low two bits pass the cheat index
                // to command 3.
                handleCommand(3, code & 3, 0);
            } else if (menuItems != null) {
                menuKey(code);
            } else if (infoOpen) {
                infoKey(code);
            } else {
                // Reached only when no menu or info screen is open. Typed-key codes sent to a menu
                // or info screen are ignored there.
                return code;
            }
        }
        return 0;
    }

    /**
     * Held keys: 1 up, 2 down, 4 left, 8 right, 16 fire.
     */
    protected int heldKeys() {
        int held = 0;

        // Counts down from index 4 to 0; for example, holding up and fire gives 1 | 16 = 17. Digit
        // keys count too, since actions[i] includes them.
        for (int i = 5; --i >= 0;) {
            if ((keyState & actions[i]) != 0) {
                held |= 1 << i;
            }
        }
        return held;
    }

    private void menuKey(int code) {
        int count = menuItems.length;

        if (code == (ACTION | actions[0]) || code == (ACTION | actions[1])) {
            // Up moves by -1 and down by +1. With wrapping, (cursor + count) % count turns -1 into
            // count - 1 and count into 0; with 4 items, -1 becomes 3. Without wrapping, an
            // out-of-range cursor is rejected and the cursor stays at the end.
            int cursor = menuCursor + (code == (ACTION | actions[0]) ? -1 : 1);

            if (menuWraps) {
                cursor = (cursor + count) % count;
            }
            if (cursor >= 0 && cursor < count) {
                menuCursor = cursor;
            }
            // Command 0 is sent on every up or down, whether the cursor moved or not, with the
            // cursor as its value.
            handleCommand(0, menuType, menuCursor);
        } else if (code == (ACTION | actions[4]) || code == (ACTION | actions[5])) {
            // Fire or soft-left selects, sending command 1 with the cursor; soft-right sends
            // command 2.
            handleCommand(1, menuType, menuCursor);
        } else if (code == (ACTION | actions[6])) {
            handleCommand(2, menuType, 0);
        }
    }

    private void infoKey(int code) {
        if (code == (ACTION | actions[0])) {
            // Scrolls by infoStep within 0 and infoScrollMax; for example, step 12 at scroll 5
            // gives 0. Command 0 follows each scroll.
            infoScroll = Math.max(0, infoScroll - infoStep);
            handleCommand(0, infoType, 0);
        } else if (code == (ACTION | actions[1])) {
            infoScroll = Math.min(infoScrollMax, infoScroll + infoStep);
            handleCommand(0, infoType, 0);
        } else if (code == (ACTION | actions[6])) {
            // Closes before the command is sent, so the handler sees the info screen closed and
            // may open another.
            infoOpen = false;
            handleCommand(6, infoType, 0);
        }
    }

    /**
     * Opens a menu of the given items, gap pixels apart; the cursor wraps round when asked.
     */
    protected void setupMenu(int type, String[] items, ImageFont font, int gap, boolean wraps) {
        menuType = type;
        menuItems = items;
        menuItemFont = font;
        menuGap = gap;
        menuWraps = wraps;
        // The cursor starts on the first item for every new menu.
        menuCursor = 0;

        menuWidth = 0;
        for (int i = items.length; --i >= 0;) {
            menuWidth = Math.max(menuWidth, font.stringWidth(items[i]));
        }
        // Gaps come only between items: 3 items of height 10 with gap 4 give 3 * 14 - 4 = 38.
        menuHeight = items.length * (font.height + gap) - gap;
    }

    protected void closeMenu() {
        menuItems = null;
    }

    /**
     * Returns {x, y, width, height} of an item relative to the menu's origin.
     */
    protected int[] getItemBounds(int item, int anchor) {
        int width = menuItemFont.stringWidth(menuItems[item]);
        int x = 0;

        if ((anchor & Graphics.HCENTER) != 0) {
            // Centred within the widest item's width; for example, an item 60 wide in a 100-wide
            // menu starts at 20. Otherwise items align left at 0.
            x = (menuWidth - width) >> 1;
        }
        return new int[]{x, item * (menuItemFont.height + menuGap), width, menuItemFont.height};
    }

    protected void drawMenu(Graphics g, int x, int y, int anchor) {
        for (int i = 0; i < menuItems.length; i++) {
            int[] bounds = getItemBounds(i, anchor);
            // Bounds are relative to the menu origin, so x and y are its top-left corner and each
            // item is drawn top-left at its offset.
            menuItemFont.drawString(g, menuItems[i], x + bounds[0], y + bounds[1], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Opens the info screen with the text wrapped to width, scrolled by step pixels.
     */
    protected void prepareInfo(int type, String text, int[] data, ImageFont font,
                               ImageFont boldFont, int width, int step) {
        infoType = type;
        infoText = text;
        infoData = data;
        infoFont = font;
        infoStep = step;
        infoScroll = 0;
        // Fills data now, so the caller's array must hold 2 + 2 * lines ints for the wrapped text.
        // infoOpen is set last, once the layout is ready.
        measureText(font, text, boldFont, width, data);
        infoOpen = true;
    }

    /**
     * Draws the info text in the box at its scroll.
     */
    protected void drawTrackFrame(Graphics g, int x, int y, int width, int height) {
        // The scroll limit is text height minus box height, or 0 when the text fits, and the
        // scroll used is clamped to it. For example, 120 px of text in an 80 px box allows at most
        // 40.
        infoScrollMax = Math.max(0, infoData[0] - height);
        setTextArea(x, y, width, height, Math.min(infoScroll, infoScrollMax));
        drawText(g, infoFont, infoText, null, infoData, 0);
    }

    /**
     * Wraps text to width. data[0] is the height, data[1] the line count, then each line's start
     * and end.
     */
    protected void measureText(ImageFont font, String text, ImageFont boldFont, int width, int[] data) {
        // Each pass finds one line from start. It stops at a newline or the end of the text, or
        // earlier: once a space after start has been seen and the text through the current
        // character is wider than width, the line ends at that last space. For "ab cd" with room
        // for three characters, the space is seen at 2 and "ab c" is too wide, so the line runs
        // from 0 to 2 and the next starts at 3.
        int length = text.length();
        int lines = 0;
        int start = 0;

        while (true) {
            int end = start;
            int space = -1;

            while (end < length && text.charAt(end) != '\n') {
                if (text.charAt(end) == ' ') {
                    space = end;
                }
                // A word with no space before it on its line is never split, so a line may be
                // wider than width.
                if (space > start && font.stringWidth(text.substring(start, end + 1)) > width) {
                    end = space;
                    break;
                }
                end++;
            }
            data[2 + 2 * lines] = start;
            data[3 + 2 * lines] = end;
            lines++;
            // Skips the space or newline that ended the line. When the line ended at the end of
            // the text, the loop stops below, so empty text still gives one empty line (0, 0).
            start = end + 1;

            // A text ending in a newline stops with end below length, so it gets one more, empty,
            // line.
            if (end >= length) {
                break;
            }
        }
        // Height is lines times lineHeight, the same spacing drawText uses to place lines.
        data[0] = lines * font.lineHeight;
        data[1] = lines;
    }

    protected void setTextArea(int x, int y, int width, int height, int scroll) {
        areaX = x;
        areaY = y;
        areaWidth = width;
        areaHeight = height;
        areaScroll = scroll;
    }

    /**
     * Draws text measured by measureText in the text area.
     */
    protected void drawText(Graphics g, ImageFont font, String text, ImageFont boldFont,
                            int[] data, int anchor) {
        // The clip keeps partly visible lines inside the area, and it is left set for the caller.
        g.setClip(areaX, areaY, areaWidth, areaHeight);

        for (int i = 0; i < data[1]; i++) {
            int start = data[2 + 2 * i];
            int y = areaY - areaScroll + i * font.lineHeight;

            if (y + font.lineHeight > areaY && y < areaY + areaHeight) {
                font.drawSubstring(g, text, start, data[3 + 2 * i] - start, areaX, y, anchor);
            }
        }
    }

    protected static String replacePlaceholder(String text, String key, String value) {
        int i;

        // Replaces every occurrence, searching from the start each time.
        while ((i = text.indexOf(key)) >= 0) {
            text = text.substring(0, i) + value + text.substring(i + key.length());
        }
        return text;
    }

    protected static String formatPlaceholder(String text, String key, int value) {
        return replacePlaceholder(text, key, Integer.toString(value));
    }

    /**
     * Opens a resource of the jar; its bytes count as loaded.
     */
    protected DataInputStream openStream(String path) throws IOException {
        // Reads the whole resource into memory and adds its size to loadedBytes, so callers read
        // from a byte array and the resource is closed at once.
        InputStream in = getClass().getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;

        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        loadedBytes += out.size();
        return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * Reads one entry: its length, then that many bytes.
     */
    private static byte[] readEntry(DataInputStream in) throws IOException {
        // An entry is an int length followed by that many bytes; readFully throws EOFException
        // when fewer remain.
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    protected static Image readImage(DataInputStream in) throws IOException {
        byte[] data = readEntry(in);
        return Image.createImage(data, 0, data.length);
    }

    protected static void skipEntries(DataInputStream in, int count) throws IOException {
        while (--count >= 0) {
            // Each skipped entry is its int length, then that many bytes.
            in.skipBytes(in.readInt());
        }
    }

    protected static void readBytes(DataInputStream in, byte[] buffer, int offset, int length)
            throws IOException {
        in.readFully(buffer, offset, length);
    }

    /**
     * Reads a string table: the count, then each string.
     */
    protected String[] loadStrings(String path) throws IOException {
        DataInputStream in = openStream(path);
        // A short count, then each string in readUTF's length-prefixed form.
        String[] strings = new String[in.readShort()];

        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        in.close();
        return strings;
    }

    protected static void collectGarbage() {
        System.gc();
    }

    /**
     * Loads count wave sounds, each an entry of the resource.
     */
    protected void loadSounds(String path, int count) throws IOException {
        DataInputStream in = openStream(path);
        sounds = new Player[count];

        for (int i = 0; i < count; i++) {
            byte[] data = readEntry(in);

            try {
                // Each entry is a whole WAV file, played from its own copy. realize prepares the
                // player now, so playSound can start it at once.
                sounds[i] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
                sounds[i].realize();
            } catch (Exception e) {
                // no audio line: the sound stays silent
            }
        }
        in.close();
    }

    /**
     * Plays sound id, loops times (0: until stopSound), or a short beep for id -1.
     */
    protected void playSound(int id, int loops) {
        if (!soundEnabled) {
            return;
        }

        try {
            if (id < 0) {
                // Id -1 plays tone 84 for 80 ms, with the volume scaled from 0..255 to 0..100; 255
                // gives 100 and 128 gives 50.
                Manager.playTone(84, 80, soundVolume * 100 / 255);
            } else if (sounds[id] != null) {
                // Stops every sound first, so only one plays at a time; the rewind makes it start
                // from the beginning.
                stopSound();
                sounds[id].setMediaTime(0);
                // A loop count of -1 means play until stopped, so loops 0 keeps the sound going
                // until stopSound.
                sounds[id].setLoopCount(loops == 0 ? -1 : loops);
                sounds[id].start();
            }
        } catch (Exception e) {
            // no audio line
        }
    }

    protected void stopSound() {
        // Each stop is tried on its own, so one failing player doesn't keep the others playing.
        for (int i = sounds.length; --i >= 0;) {
            try {
                if (sounds[i] != null) {
                    sounds[i].stop();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns record index of the game's record store, or null.
     */
    protected byte[] loadRecord(int index) {
        try {
            // Creates the store when it is missing. Record IDs start at 1, so index n is record n
            // + 1, as long as records are only ever added in order, as saveRecord does.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            byte[] data = null;

            if (store.getNumRecords() > index) {
                data = store.getRecord(index + 1);
            }
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            // Any record store failure reads as no record.
            return null;
        }
    }

    protected boolean saveRecord(int index, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);

            // Pads with empty records until record index + 1 exists. For example, index 2 on an
            // empty store adds records 1 to 3, then overwrites record 3.
            while (store.getNumRecords() <= index) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(index + 1, data, 0, data.length);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            // Failure is reported as false and never thrown.
            return false;
        }
    }

    public static int random(int n) {
        // Returns 0 to n - 1; n must be positive.
        return randomizer.nextInt(n);
    }

    protected void shuffle(int[] array, int times) {
        // Makes times random swaps rather than a full shuffle. A swap where i equals j leaves the
        // array unchanged.
        while (--times >= 0) {
            int i = random(array.length);
            int j = random(array.length);
            int swap = array[i];
            array[i] = array[j];
            array[j] = swap;
        }
    }
}
