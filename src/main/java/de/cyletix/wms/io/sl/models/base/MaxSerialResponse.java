/*
 * Response body listing entries, each holding one MaxSerial string.
 */
package de.cyletix.wms.io.sl.models.base;

import java.util.List;

public class MaxSerialResponse extends SlResponseBody
{
    public List<Entry> value;

    public static class Entry
    {
        public String MaxSerial;
    }

}
