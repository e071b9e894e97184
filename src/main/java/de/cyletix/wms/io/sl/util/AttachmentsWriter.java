/*
 * Streams a multipart/form-data request body for a collection of attachments. For each attachment
 * it writes a boundary line and the part headers as UTF-8 text through a buffered, interrupt-aware
 * writer. It then flushes and lets the attachment copy its raw bytes straight to the underlying
 * stream. After the last part it writes the closing boundary.
 */
package de.cyletix.wms.io.sl.util;

import de.cyletix.wms.io.rest.BodyWriter;
import de.cyletix.wms.io.util.B1Attachment;
import de.cyletix.wms.util.InterruptAwareWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class AttachmentsWriter implements BodyWriter {

    /**
     * Must not occur inside any attachment's bytes, or the receiver would end the part early.
     */
    public static final String FormBoundary = "COBIWMSFormBoundary739027563739";

    private final Collection<? extends B1Attachment> attachments;

    public AttachmentsWriter(Collection<? extends B1Attachment> attachments) {
        this.attachments = attachments;
    }

    @Override
    public void write(OutputStream stream) throws IOException {
        try (
            final Writer streamWriter = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
            final Writer interruptAwareWriter = new InterruptAwareWriter(streamWriter);
            final Writer writer = new BufferedWriter(interruptAwareWriter)
        ) {
            for (final B1Attachment attachment : attachments) {
                writer.append("--").append(FormBoundary).append("\r\n");
                writer.append("Content-Disposition: form-data;");
                // Every part uses the name files, so the receiver sees the attachments as one
                // repeated field.
                writer.append("name=\"files\";");
                writer.append("filename=\"").append(attachment.getName()).append("\"\r\n");
                writer.append("Content-Type: ").append(attachment.getMimeType()).append("\r\n\r\n");
                // headers must be on the stream before the raw attachment bytes
                writer.flush();
                attachment.writeBytes(stream);
                // This CRLF ends the part body before the next boundary line.
                writer.append("\r\n");
            }
            // The trailing double dash marks the final boundary; an empty collection yields only
            // this line.
            writer.append("--").append(FormBoundary).append("--");
            writer.flush();
        }
    }
}
