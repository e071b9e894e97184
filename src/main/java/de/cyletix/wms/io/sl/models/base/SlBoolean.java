/*
 * Yes/no enum with conversions to and from boolean.
 */
package de.cyletix.wms.io.sl.models.base;

public enum SlBoolean
{
    tYES,
    tNO;

    public static SlBoolean of(boolean bool)
    {
        return bool ? tYES : tNO;
    }

    public static boolean value(SlBoolean b)
    {
        // A null argument yields false, just as tNO does.
        return b == tYES;
    }
}
