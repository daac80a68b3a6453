/*
 * Tests FrameSequencer's stepping: frames advance only after start, by at most one per start, and
 * a frame map wraps round while counting cycles.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FrameSequencerTest {
    @Test
    public void stepsOnlyAfterStartAndAtMostOneFrameAStart() {
        FrameSequencer sequencer = new FrameSequencer();
        sequencer.setFrameCount(3, 100);

        // Before start, 100 ms (a full frame time) changes nothing.
        sequencer.advance(100);
        assertEquals(0, sequencer.frame);

        sequencer.start();
        // 500 ms is five frame times but gives only one step. The rest is not kept: after the next
        // start, 60 ms is not enough and 120 ms is.
        sequencer.advance(500);
        assertEquals(1, sequencer.frame);
        sequencer.advance(100);
        assertEquals(1, sequencer.frame);

        sequencer.start();
        sequencer.advance(60);
        assertEquals(1, sequencer.frame);
        sequencer.advance(60);
        assertEquals(2, sequencer.frame);
    }

    @Test
    public void wrapsRoundCountingCyclesThroughItsFrameMap() {
        FrameSequencer sequencer = new FrameSequencer();
        // The frame shows the map's values, and frameAt(1) is the one after the current frame,
        // wrapping from 7 back to 4.
        sequencer.setFrames(new byte[]{4, 7}, 10);
        assertEquals(4, sequencer.frame);
        assertEquals(7, sequencer.frameAt(1));

        sequencer.start();
        sequencer.advance(10);
        assertEquals(7, sequencer.frame);
        assertEquals(4, sequencer.frameAt(1));
        assertEquals(0, sequencer.cycles);

        sequencer.start();
        sequencer.advance(10);
        // Wrapping from the last map entry to the first counts one cycle.
        assertEquals(4, sequencer.frame);
        assertEquals(1, sequencer.cycles);
    }
}
