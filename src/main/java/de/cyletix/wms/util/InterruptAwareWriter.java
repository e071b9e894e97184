/*
 * Wraps another Writer and checks the current thread's interrupt status before each write, flush
 * and close, throwing InterruptedIOException when it is set so that an interrupted thread stops
 * writing.
 */
package de.cyletix.wms.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;

/**
 * Allows interrupting writers.
 */
public class InterruptAwareWriter extends Writer {
    private final Writer writer;

    public InterruptAwareWriter(Writer writer) {
        this.writer = writer;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        // Thread.interrupted clears the flag, so only the first call after an interrupt throws;
        // Writer's other write methods route into this one.
        if (Thread.interrupted())
            throw new InterruptedIOException();
        writer.write(cbuf, off, len);
    }

    @Override
    public void flush() throws IOException {
        if (Thread.interrupted())
            throw new InterruptedIOException();
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        // The finally closes the wrapped writer even when the thread was interrupted.
        try {
            if (Thread.interrupted())
                throw new InterruptedIOException();
        } finally {
            writer.close();
        }
    }
}
