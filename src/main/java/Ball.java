/**
 * Mutable holder of seven public int fields, with no behaviour of its own.
 */
public final class Ball
{
    public int type, x, y, width, height, frame, frameCount;
}
