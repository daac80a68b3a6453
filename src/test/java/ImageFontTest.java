/*
 * Checks the image font the game builds for its menus: which characters have glyphs, how widths
 * add up with spacing and with the fixed-cell effect mode, and where drawString puts text for each
 * anchor. The shared font is read from a game started with its loop stopped. The spacing test
 * builds its own font from /font_11x16.cf, so changing its fields leaves the shared font alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu font as the game loads it: glyph lookup, widths and anchors.
 */
public class ImageFontTest {
    private static GameDriver driver;
    private static ImageFont font;

    @BeforeClass
    public static void startGame() throws Exception {
        driver = GameDriver.startStopped();
        font = (ImageFont) driver.get("menuFont");
    }

    @Test
    public void everyCharOfTheGamesStringsIsFoundAndOthersAreNot() {
        for (String table : new String[]{"miscStrings", "menuStrings", "trackNames", "carNames"}) {
            for (String text : (String[]) driver.get(table)) {
                for (char c : text.toCharArray()) {
                    // Newlines break lines in these tables rather than drawing glyphs, so they are
                    // the only char allowed a width of zero.
                    assertTrue("char " + c, c == '\n' || font.charWidth(c) > 0);
                }
            }
        }
        // A char the font lacks, such as é, measures zero, and a space must measure exactly
        // spaceWidth.
        assertEquals(0, font.charWidth('\u00e9'));
        assertEquals(font.spaceWidth, font.charWidth(' '));
    }

    @Test
    public void widthsPutSpacingBetweenCharsOnlyAndEffectModeUsesTheCell() {
        ImageFont spaced = new ImageFont("/font_11x16.cf");
        spaced.charSpacing = 2;
        int a = spaced.charWidth('A');
        int b = spaced.charWidth('B');
        // Spacing goes only between chars: with widths a and b, "AB" is a + 2 + b, with nothing
        // added after the last char.
        assertEquals(a + b + 2, spaced.stringWidth("AB"));
        // The unknown é adds neither width nor a second spacing, so the total is unchanged.
        assertEquals(a + b + 2, spaced.stringWidth("A\u00e9B"));

        spaced.effectMode = 2;
        // Effect mode 2 measures each char as an 11-pixel cell: 11 + 2 + 11 = 24.
        assertEquals(11 + 11 + 2, spaced.stringWidth("AB"));
        spaced.specialChars = new char[]{'B'};
        // Once specialChars holds only B, B alone takes the 11-pixel cell and A falls back to its
        // own width a.
        assertEquals(a + 11 + 2, spaced.stringWidth("AB"));
    }

    /**
     * Returns {left, top, right, bottom} of what the text drew on a white image.
     */
    private static int[] drawnBounds(String text, int x, int y, int anchor) {
        Image image = Image.createImage(120, 60);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 120, 60);
        font.drawString(g, text, x, y, anchor);

        int[] pixels = new int[120 * 60];
        image.getRGB(pixels, 0, 120, 0, 0, 120, 60);
        // Starts inverted at {width, height, -1, -1} so that any drawn pixel narrows it; an empty
        // drawing returns these values unchanged.
        int[] bounds = {120, 60, -1, -1};
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is masked off so only the colour decides; for example, index 245 is column 245
            // % 120 = 5, row 245 / 120 = 2.
            if ((pixels[i] & 0xffffff) != 0xffffff) {
                bounds[0] = Math.min(bounds[0], i % 120);
                bounds[1] = Math.min(bounds[1], i / 120);
                bounds[2] = Math.max(bounds[2], i % 120);
                bounds[3] = Math.max(bounds[3], i / 120);
            }
        }
        return bounds;
    }

    @Test
    public void anchorsShiftTheTextByItsWidthAndHeight() {
        int width = font.stringWidth("Play");
        int[] left = drawnBounds("Play", 10, 30, Graphics.TOP | Graphics.LEFT);
        // Glyphs may start up to two pixels right of the anchor x, so the left edge may fall
        // anywhere from 10 to 12.
        assertTrue(left[0] >= 10 && left[0] <= 12);
        assertTrue(left[1] >= 30);

        int[] right = drawnBounds("Play", 100, 30, Graphics.TOP | Graphics.RIGHT);
        // A RIGHT anchor at 100 is 90 past the LEFT case at 10, less the text width; with a width
        // of 30 the left edge lands 60 further right.
        assertEquals(left[0] + 90 - width, right[0]);

        int[] centre = drawnBounds("Play", 60, 30, Graphics.TOP | Graphics.HCENTER);
        // An HCENTER anchor at 60 is 50 past 10, less half the width by integer division, so an
        // odd width of 31 shifts the text back by 15.
        assertEquals(left[0] + 50 - width / 2, centre[0]);

        int[] bottom = drawnBounds("Play", 10, 30, Graphics.BOTTOM | Graphics.LEFT);
        // BOTTOM lifts the text by exactly the font height, and nothing may be drawn on or below
        // the anchor row 30.
        assertEquals(left[1] - font.height, bottom[1]);
        assertTrue(bottom[3] < 30);
    }
}
