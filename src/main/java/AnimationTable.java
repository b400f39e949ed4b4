/**
 * Holds a fixed public array of 52 ints, stored as thirteen runs of four values.
 */
public final class AnimationTable
{
    public static final int[] entries = { 247, 161, 0, 1, 308, 124, 0, 0, 328, 197, 0, 0, 114, 218, 1, 0, 127, 45, 1, 0, 384, 168, 1, 0, 388, 31, 1, 0, 150, 156, 2, 0, 91, 154, 2, 0, 140, 101, 2, 0, 200, 86, 2, 0, 450, 116, 2, 0, 298, 227, 3, 0 };
}
