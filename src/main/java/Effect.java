/*
 * Holds a timed effect that draws frames from a shared sequencer, either at a fixed point or
 * offset by a car's position. init resets it for reuse, and update reports when its lifetime is
 * spent.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One animated effect on the track, pooled by RaceGame.
 */
public class Effect {
    private CarSprite sprite;
    private FrameSequencer sequencer;
    private int frameOffset;
    private int lifetime;
    private int x;
    private int y;
    /**
     * when set, the position is relative to this car
     */
    private Car car;

    public void init(CarSprite sprite, FrameSequencer sequencer, int frameOffset, int lifetime) {
        this.sprite = sprite;
        this.sequencer = sequencer;
        this.frameOffset = frameOffset;
        this.lifetime = lifetime;
        // Clears any earlier car, so a reused effect starts unattached.
        car = null;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void attach(Car car) {
        this.car = car;
    }

    /**
     * Returns true once the lifetime has run out.
     */
    public boolean update(int ms) {
        lifetime -= ms;
        // For example, lifetime 100 with steps of 40 leaves 60, then 20, then -20, which returns
        // true.
        return lifetime <= 0;
    }

    public void draw(Graphics g) {
        int drawX = x;
        int drawY = y;

        if (car != null) {
            // The car's position is scaled by 3/32: posX 320 gives 30.
            drawX += (car.posX * 3) >> 5;
            drawY += (car.posY * 3) >> 5;
        }
        sprite.draw(g, drawX, drawY, sequencer.frameAt(frameOffset));
        // Starting the sequencer after each draw lets it step, at most one frame per start as
        // FrameSequencerTest shows, so it advances only while something draws it.
        sequencer.start();
    }
}
