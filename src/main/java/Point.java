public final class Point
{
    public int x, y;
    /**
     * The path segment and the step along it are not set by the constructor and start at zero.
     */
    public int segment, step;

    public Point(int X, int Y)
    {
        this.x = X;
        this.y = Y;
    }
}
