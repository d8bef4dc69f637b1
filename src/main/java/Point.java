public final class Point
{
    public int x, y;
    /**
     * Velocity is not set by the constructor and starts at zero.
     */
    public int vx, vy;

    public Point(int X, int Y)
    {
        this.x = X;
        this.y = Y;
    }
}
