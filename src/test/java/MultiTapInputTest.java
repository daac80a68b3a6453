/*
 * Tests MultiTapInput, which turns repeated key presses into text: each key cycles through its
 * chars until another key or a timeout commits the char, and the text is capped at a length. The
 * fixture maps three key codes to ABC, DEF and a single 1, with a 1000 ms timeout and a cap of
 * three chars. JUnit builds a fresh input for each test, so no state passes between tests. The
 * anchor is the position of the char still open to cycling, or the text length once every char is
 * committed.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MultiTapInputTest {
    private static final int KEY_2 = 0x80004;
    private static final int KEY_3 = 0x80008;
    private static final int KEY_1 = 0x80002;

    private final MultiTapInput input = new MultiTapInput(
            new char[][]{{'A', 'B', 'C'}, {'D', 'E', 'F'}, {'1'}}, new int[]{KEY_2, KEY_3, KEY_1}, 1000, 3);

    @Test
    public void repeatedPressesCycleTheKeysCharsUntilAnotherKeyOrTheTimeout() {
        input.typeKey(KEY_2);
        input.typeKey(KEY_2);
        assertEquals("B", input.getText());
        // The anchor stays on the char still cycling, at 0.
        assertEquals(0, input.getAnchor());
        input.typeKey(KEY_2);
        input.typeKey(KEY_2);
        // Four presses wrap past C back to A.
        assertEquals("A", input.getText());

        input.typeKey(KEY_3);
        assertEquals("AD", input.getText());
        // Another key commits A and opens D at position 1.
        assertEquals(1, input.getAnchor());

        input.tickTimeout(1001);
        // 1001 ms is past the 1000 ms timeout, so D is committed and the anchor moves to the end,
        // 2.
        assertEquals(2, input.getAnchor());
        input.typeKey(KEY_3);
        assertEquals("ADD", input.getText());
    }

    @Test
    public void aSingleCharKeyAndUnknownKeysDoNotCycle() {
        input.typeKey(KEY_2);
        // A key with a single char commits each press at once, so repeated presses append rather
        // than cycle.
        input.typeKey(KEY_1);
        input.typeKey(KEY_1);
        assertEquals("A11", input.getText());
        // A key code missing from the table changes nothing.
        input.typeKey(0x80010);
        assertEquals("A11", input.getText());
    }

    @Test
    public void aFullInputTakesNoNewCharAndStopsCycling() {
        input.typeKey(KEY_2);
        input.typeKey(KEY_3);
        input.typeKey(KEY_2);
        assertEquals("ADA", input.getText());

        input.typeKey(KEY_3);
        // At the cap of three, another key adds nothing, and the same key no longer cycles the
        // last A to B.
        assertEquals("ADA", input.getText());
        input.typeKey(KEY_2);
        assertEquals("ADA", input.getText());
        assertEquals(3, input.getLength());
    }

    @Test
    public void backspaceRemovesTheLastCharAndKeepsTheAnchorInside() {
        input.typeKey(KEY_2);
        input.typeKey(KEY_3);
        input.backspace();
        assertEquals("A", input.getText());
        // After D is removed the anchor is at the end, 1, so the next KEY_3 appends a new D rather
        // than cycling.
        assertEquals(1, input.getAnchor());
        input.typeKey(KEY_3);
        assertEquals("AD", input.getText());

        input.backspace();
        input.backspace();
        input.backspace();
        // Extra backspaces on empty text leave it empty with the anchor at 0.
        assertEquals("", input.getText());
        assertEquals(0, input.getLength());
        assertEquals(0, input.getAnchor());
    }
}
