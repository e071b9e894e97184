/*
 * Response body listing entries, each holding one MaxBatch string.
 */
package de.cyletix.wms.io.sl.models.base;

import java.util.List;

public class MaxBatchResponse extends SlResponseBody
{
    public List<Entry> value;

    public static class Entry
    {
        public String MaxBatch;
    }
}
