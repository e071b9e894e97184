/*
 * Implements B1OutputClient by turning each outgoing operation (log messages, attachments,
 * documents with their lines, maintenance executions and cheese production data) into one XML
 * envelope and POSTing it to the configured endpoint. Each public method supplies a BodyWriter
 * lambda, and the postXmlRequest overloads either run it on a background task through Async or,
 * for updateCheeseAlloc, run it on the calling thread. The core postXmlRequest writes a cobiwms
 * document with a head of device and user data and the operation's body. It then parses the reply
 * into a Response of typed ProcessingError entries and either returns the COBIFullResult element
 * or throws. When Settings enables the demo system, no request is sent and the result is null, so
 * result handling must allow for that. The static date formatter is shared by all instances and is
 * only used under its own lock.
 */
package de.cyletix.wms.io.b1if;

import android.net.TrafficStats;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;

import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.io.B1OutputClient;
import de.cyletix.wms.io.sl.models.base.Attachments2;
import de.cyletix.wms.io.sql.B1SqlInputClient;
import de.cyletix.wms.io.util.B1Attachment;
import de.cyletix.wms.io.util.B1Writable;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.HasAttachments;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.models.cheese.form.FormQuantity;
import de.cyletix.wms.models.cheese.form.FormWeighting;
import de.cyletix.wms.models.cheese.plan.PlanQuantity;
import de.cyletix.wms.models.inc.IncDoc;
import de.cyletix.wms.models.inc.IncLine;
import de.cyletix.wms.models.mtpn.Execution;
import de.cyletix.wms.models.pkl.PklDoc;
import de.cyletix.wms.models.pkl.PklLine;
import de.cyletix.wms.models.rdr.RdrDoc;
import de.cyletix.wms.models.rdr.RdrLine;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.models.wor.WorDoc;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.util.App;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Logger;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.Xml;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.async.AsyncHandle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * This class communicates with the B1 Integration Framework server.
 */
public class B1IFOutputClient implements B1OutputClient {
    /**
     * Endpoint URL. It always ends with the "?bpm.pltype=xml" query, which the constructor
     * guarantees.
     */
    private final String apiUrl;
    /**
     * Sent as the sysId element in the head of every request.
     */
    private final String apiId;

    /**
     * Shared by all threads and instances. SimpleDateFormat keeps mutable state, so formatDate
     * synchronizes on it before formatting.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

    public B1IFOutputClient(String apiUrl, String apiId) {
        // Appends the payload-type query only when it is missing, so passing a URL that already
        // ends with the suffix leaves it unchanged rather than doubling it.
        if (!apiUrl.endsWith("?bpm.pltype=xml"))
            apiUrl += "?bpm.pltype=xml";

        this.apiUrl = apiUrl;
        this.apiId = apiId;
    }

    /**
     * Formats a date as eight digits in year, month, day order using the shared formatter. A null
     * date is reported through Util.error, and null is returned instead of a string.
     */
    private static String formatDate(Date date) {
        if (date == null) {
            Util.error("Date must not be null.");
            return null;
        }
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }

    /**
     * Posts a message of type "log" asynchronously. It passes false as the flag that the core
     * postXmlRequest hands to Logger.error when the request fails.
     */
    @Override
    public void sendLogMessage(String message, Runnable onSuccess, ExceptionHandler onFailed) {
        postXmlRequest(s -> {
            s.attribute("", "type", "log");
            s.startTag("", "message");
            s.text(message);
            s.endTag("", "message");
        }, onSuccess, onFailed, false);
    }

    /**
     * Runs two requests in sequence inside one background task. The second starts only after the
     * first returned without throwing, and an exception from either ends the task through
     * onFailed. The files are sent first as base64 under their names, then a request that links
     * those same names to the document's type and docId.
     */
    @Override
    public AsyncHandle<Void> addAttachments(HasAttachments source, Collection<? extends B1Attachment> attachments, Runnable onSuccess, ExceptionHandler onFailed) {
        return Async.run(() -> {
            postXmlRequest(s -> {
                // 1. upload files (as base64)
                s.attribute("", "type", "file");
                s.startTag("", "files");
                for (B1Attachment attachment : attachments) {
                    s.startTag("", "file");
                    writeText(s, "name", attachment.getName());
                    writeText(s, "data", getBase64(attachment));
                    s.endTag("", "file");
                }
                s.endTag("", "files");
            }, true);
            // Only Document sources are supported here. For any other HasAttachments the exception
            // is thrown while this body is being serialized, after the file upload request has
            // already completed.
            postXmlRequest(s -> {
                // 2. create attachment key
                s.attribute("", "type", "atc");
                if (!(source instanceof Document))
                    throw new UnsupportedOperationException(); // not implemented!
                Document doc = (Document) source;
                writeText(s, "docType", doc.type());
                writeText(s, "docId", String.valueOf(doc.docId));
                s.startTag("", "fileNames");
                for (B1Attachment attachment : attachments) {
                    writeText(s, "fileName", attachment.getName());
                }
                s.endTag("", "fileNames");
            }, true);
        }, onSuccess, onFailed);
    }

    /**
     * Streams the attachment bytes through a Base64 encoder into memory and returns the encoded
     * text. The whole encoded file is held as one String, and its size grows by about a third over
     * the raw bytes.
     */
    private String getBase64(B1Attachment attachment) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             OutputStream out = new Base64OutputStream(baos, Base64.DEFAULT)) {
            attachment.writeBytes(out);
            // The encoder writes its final partial group and padding only on close, so the buffer
            // is read after this explicit close. The try-with-resources close that follows
            // afterwards has no further effect on the result.
            out.close(); // necessary for correct base64 ending
            return baos.toString();
        }
    }

    /**
     * Sends the document and its lines, then uses the reply to fill in docId and docNum on the
     * passed document object before onSuccess runs. The textLines and attachments arguments are
     * not written into the request.
     */
    @Override
    public <D extends Document, L extends Line<D>> AsyncHandle<Void> createDocument(D document, Collection<? extends L> lines, Collection<TextLine> textLines, Attachments2 attachments, Runnable onSuccess, ExceptionHandler onFailed) {
        return sendDocument(document, lines, result -> {
            // 1. get and store DI key
            if (Settings.get().useDemoSystem) {
                document.docId = 12345;
                document.docNum = "12345";
            } else {
                XPathFactory xPathFactory = XPathFactory.newInstance();
                XPath xpath = xPathFactory.newXPath();
                // Reads the DImsg attribute of the Payload element whose Role is "C" anywhere in
                // the result. That attribute's text becomes the new docId.
                String resultDocIdString = xpath.evaluate("//Payload[@Role='C']/@DImsg", result);
                document.docId = NF.parseInt(resultDocIdString);

                // 2. get and store DocNum
                B1SqlInputClient sql = (B1SqlInputClient)B1IO.in();
                document.docNum = sql.getDocNum(document);
            }
            return null;
        }, v -> Util.run(onSuccess), onFailed);
    }

    @Override
    public AsyncHandle<Void> closeWorDoc(WorDoc doc, Runnable onSuccess, ExceptionHandler onFailed) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AsyncHandle<Void> updateIncDoc(IncDoc doc, Collection<IncLine> lines, Runnable onSuccess, ExceptionHandler onFailed) {
        return sendDocument(doc, lines, onSuccess, onFailed);
    }

    @Override
    public AsyncHandle<Void> updateIncDocWithTeams(IncDoc doc, Collection<IncLine> incExpenseLines, Collection<IncLine> incOffsetLines, Runnable onSuccess, ExceptionHandler onFailed) {
        return sendDocument(doc, incExpenseLines, onSuccess, onFailed);
    }

    @Override
    public AsyncHandle<Void> updatePklDoc(PklDoc doc, Collection<PklLine> lines, Runnable onSuccess, ExceptionHandler onFailed) {
        return sendDocument(doc, lines, onSuccess, onFailed);
    }

    @Override
    public AsyncHandle<Boolean> updateReleasedAllocation(PklDoc doc, Collection<PklLine> lines, ResultHandler<Boolean> onSuccess, ExceptionHandler onFailed) {
        return Async.runOnMainLoop(onSuccess, null);
    }

    /**
     * Convenience overload for callers that don't need anything from the reply. The result builder
     * ignores the element and returns null, and onSuccess is invoked through Util.run.
     */
    private <D extends Document, L extends Line<D>> AsyncHandle<Void> sendDocument(D document, Collection<? extends L> lines, Runnable onSuccess, ExceptionHandler onFailed) {
        return sendDocument(document, lines, input -> null, v -> Util.run(onSuccess), onFailed);
    }

    /**
     * Writes the document's type as the request type, then a "document" element. If lines are
     * given, a "lines" element follows with one "line" child per entry. The resultBuilder turns
     * the reply's full result into the value passed to onSuccess.
     */
    private <D extends Document, L extends Line<D>, R, C extends Exception> AsyncHandle<R> sendDocument(D document, Collection<? extends L> lines, ResultBuilder<R, C> resultBuilder, ResultHandler<R> onSuccess, ExceptionHandler onFailed) {
        return postXmlRequest(s -> {
            s.attribute("", "type", document.type());
            writeObject(s, document, "document");
            // A null collection omits the lines element entirely, while an empty collection
            // produces an empty lines element.
            if (lines != null) {
                s.startTag("", "lines");
                for (Line line : lines) {
                    writeObject(s, line, "line");
                }
                s.endTag("", "lines");
            }
        }, resultBuilder, onSuccess, onFailed, true);
    }

    @Override
    public AsyncHandle<Void> sendMtpnExecution(Execution execution, Runnable onSuccess, ExceptionHandler onFailed) {
        return postXmlRequest(s -> {
            s.attribute("", "type", "mtpn");
            writeObject(s, execution, "execution");
        }, onSuccess, onFailed, true);
    }

    @Override
    public AsyncHandle<Void> updateCheeseRdrDeliveryDate(int rdrDocId, Date deliveryDate, Runnable onSuccess,
                                                         ExceptionHandler onFailed) {
        return postXmlRequest(s -> {
            s.attribute("", "type", "updRdrDelDat");

            writeText(s, "rdrDocId", Integer.toString(rdrDocId));
            writeText(s, "date", formatDate(deliveryDate));
        }, onSuccess, onFailed, true);
    }

    @Override
    public AsyncHandle<Void> updateCheeseProductionPlan(Collection<PlanQuantity> plan, Runnable onSuccess,
                                                        ExceptionHandler onFailed) {
        return postXmlRequest(s -> {
            s.attribute("", "type", "cheesePlan");

            s.startTag("", "entries");

            for (PlanQuantity entry : plan) {
                writeObject(s, entry, "entry");
            }

            s.endTag("", "entries");
        }, onSuccess, onFailed, true);
    }

    /**
     * Shares the "cheesePlan" request type with updateCheeseProductionPlan. The two requests
     * differ only in the wrapper element, which is "close" here and "entries" there.
     */
    @Override
    public AsyncHandle<Void> closeCheesePackagingPlan(Collection<PlanQuantity> plan, Runnable onSuccess, ExceptionHandler onFailed) {
        return postXmlRequest(s -> {
            s.attribute("", "type", "cheesePlan");

            s.startTag("", "close");

            for (PlanQuantity entry : plan) {
                writeObject(s, entry, "entry");
            }

            s.endTag("", "close");
        }, onSuccess, onFailed, true);
    }

    @Override
    public AsyncHandle<Void> updateCheeseProduction(Collection<FormQuantity> quantities, Runnable onSuccess, ExceptionHandler onFailed) {
        return postXmlRequest(s -> {
            s.attribute("", "type", "cheeseProd");

            s.startTag("", "entries");

            for (FormQuantity quantity : quantities) {
                writeObject(s, quantity, "entry");
            }

            s.endTag("", "entries");
        }, onSuccess, onFailed, true);
    }

    @Override
    public AsyncHandle<Void> submitCheeseFormProductionWeight(FormWeighting weighting, Runnable onSuccess,
                                                              ExceptionHandler onFailed) {
        return postXmlRequest(s -> {
            s.attribute("", "type", "cheeseWeight");

            writeObject(s, weighting, "weighting");
        }, onSuccess, onFailed, true);
    }

    /**
     * Runs synchronously on the calling thread and reports failure by throwing IOException, unlike
     * the asynchronous methods. Each line carries its lineId and only those allocation fields that
     * are non-null.
     */
    @Override
    public void updateCheeseAlloc(RdrDoc doc, List<RdrLine> lines) throws IOException {
        postXmlRequest(s -> {
            s.attribute("", "type", "cheeseAlloc");

            writeText(s, "docType", "17");
            writeText(s, "docKey", "DocEntry");
            writeText(s, "docId", Integer.toString(doc.docId));

            s.startTag("", "lines");

            for (RdrLine l : lines) {
                s.startTag("", "line");

                writeText(s, "lineNumber", Integer.toString(l.lineId));
                // Batch, expiry and employee are optional. A null field leaves its element out
                // instead of writing an empty one.
                if (l.cheeseAllocBatch != null)
                    writeText(s, "batch", l.cheeseAllocBatch);
                if (l.cheeseAllocExpiry != null)
                    writeText(s, "expiry", formatDate(l.cheeseAllocExpiry));
                if (l.cheeseAllocEmployee != null)
                    writeText(s, "employee", l.cheeseAllocEmployee);

                s.endTag("", "line");
            }

            s.endTag("", "lines");
        }, true);
    }

    /**
     * Asynchronous form without a result. Any exception from the core request reaches onFailed,
     * and a normal return runs onSuccess.
     */
    private AsyncHandle<Void> postXmlRequest(BodyWriter bw, Runnable onSuccess, ExceptionHandler onFailed, boolean reportErrorToServer) {
        return Async.run(() -> postXmlRequest(bw, reportErrorToServer), onSuccess, onFailed);
    }

    /**
     * Asynchronous form with a result. The reply element is mapped by resultBuilder on the same
     * background task. In demo mode the builder receives null.
     */
    private <T, C extends Exception> AsyncHandle<T> postXmlRequest(BodyWriter bw,
                                                                   ResultBuilder<T, C> resultBuilder,
                                                                   ResultHandler<T> onSuccess,
                                                                   ExceptionHandler onFailed,
                                                                   boolean reportErrorToServer) {
        return Async.run(() -> {
            Element result = postXmlRequest(bw, reportErrorToServer);
            return resultBuilder.apply(result);
        }, onSuccess, onFailed);
    }

    /**
     * Performs the request on the current thread. It returns the COBIFullResult element of the
     * reply, which is null when the reply has no such element. It throws IOException for transport
     * failures, HTTP error codes, unparseable replies and replies that list processing errors.
     */
    private Element postXmlRequest(BodyWriter xw, boolean reportErrorToServer) throws IOException {
        // Tags this thread's socket traffic with the thread id, so Android's traffic statistics
        // can attribute the request's bytes to it.
        TrafficStats.setThreadStatsTag((int)Thread.currentThread().getId());

        // Demo mode only simulates latency and sends nothing, so every demo request succeeds with
        // a null result.
        if (Settings.get().useDemoSystem) {
            // demo version
            try {
                Thread.sleep(900);
            } catch (InterruptedException e) {
                // The interrupt is converted to InterruptedIOException so that cancellation
                // reaches callers as the IOException this method declares.
                throw new InterruptedIOException();
            }
            return null;
        } else {
            // regular version
            Response response = null;
            int responseCode = 0;
            String responseBody = null;
            try {
                URL url = new URL(apiUrl);

                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);
                // A chunk length of 0 selects the default chunk size. The body is streamed as it
                // is serialized instead of being buffered to learn its length first.
                con.setChunkedStreamingMode(0);

                // create body
                try(OutputStream out = new BufferedOutputStream(con.getOutputStream())) {
                    writeXml(out, xw);
                }

                responseCode = con.getResponseCode();

                // Codes from 400 through 599 are treated as failures. Their body comes from the
                // error stream and is kept for the log below. Any other code, for example 200, is
                // read and parsed as a normal reply.
                if (400 <= responseCode && responseCode <= 599) {
                    // HTTP error
                    try (InputStream in = new BufferedInputStream(con.getErrorStream())) {
                        responseBody = Util.drainStream(in);
                    }
                    // Thrown inside the try on purpose, so the catch below logs the response code
                    // and error body before rethrowing.
                    throw new IOException("B1IF returned HTTP error " + responseCode);
                } else {
                    // regular response
                    try (InputStream in = new BufferedInputStream(con.getInputStream())) {
                        responseBody = Util.drainStream(in);
                    }
                    Logger.debug("Response:\n" + responseBody);
                    // response is assigned only after parsing succeeds. If parsing throws, the
                    // catch logs the raw responseBody instead of parsed errors.
                    response = parseResponse(responseBody);
                    if (response.errors.size() > 0)
                        throw new B1IFErrorException(response.errors);
                    return response.fullResult;
                }
            } catch (IOException e) {
                // checked B1IF error or general error, print details:
                StringBuilder b = new StringBuilder();
                String st = Logger.fullTraceMessage(e);
                b.append("Stack trace:\n");
                b.append(st);
                b.append("\n\n");

                // A code of 0 means the failure happened before any reply was received, for
                // example while connecting or writing the body, so no code line is logged.
                if (responseCode != 0) {
                    b.append("Response code: ");
                    b.append(responseCode);
                    b.append('\n');
                }

                // A non-null response means the reply was parsed but listed errors, which is the
                // B1IFErrorException case. Each error and the full result are logged in place of
                // the raw body.
                if (response != null) {
                    for (ProcessingError error : response.errors) {
                        b.append("Error:\n");
                        b.append(error.toString());
                        b.append("\n\n");
                    }
                    if (response.fullResult != null) {
                        String resultText = Xml.nodeToString(response.fullResult);
                        b.append("Full result:\n");
                        b.append(resultText);
                    }
                } else if (responseBody != null) {
                    b.append("Response body:\n");
                    b.append(responseBody);
                }

                Logger.error(b.toString(), reportErrorToServer);

                // The original exception is rethrown unchanged after logging. Runtime exceptions
                // from body writers, such as the argument checks in writeObject, are not caught
                // here and are not logged by this block.
                throw e;
            }
        }
    }

    /**
     * Writes the envelope, a cobiwms root holding a head element and a body element, around
     * whatever the BodyWriter emits. Output is UTF-8 with indentation.
     */
    private void writeXml(OutputStream out, BodyWriter bodyWriter) throws IOException {
        XmlSerializer s = Xml.newSerializer();
        // Turns on indentation through the XmlPull indent-output feature, so the request body is
        // pretty-printed.
        s.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        s.setOutput(out, "UTF-8");

        s.startDocument("UTF-8", true);

        // endDocument below closes any open tags and flushes the serializer, so the caller's
        // stream receives the complete document before it is closed.
        s.startTag("", "cobiwms"); // root tag
        writeHead(s);
        s.startTag("", "body");

        bodyWriter.writeBody(s);

        s.endTag("", "body");
        s.endTag("", "cobiwms");
        s.endDocument();
    }

    /**
     * Fills the head with the app version, active profile name and this client's apiId, plus the
     * device and user identifiers when they are available.
     */
    private void writeHead(XmlSerializer s) throws IOException {
        s.startTag("", "head");

        writeText(s, "appVersion", App.getFriendlyVersion());
        writeText(s, "profile", Profile.prof.name());
        // deviceId and the logged-in userId are optional. Before login, or without a configured
        // device, those elements are left out.
        if (Settings.get().deviceId != null)
            writeText(s, "deviceId", Settings.get().deviceId);
        writeText(s, "sysId", apiId);
        if (RuntimeStorage.get().getLogin() != null)
            writeText(s, "userId", RuntimeStorage.get().getLogin().userId);

        s.endTag("", "head");
    }

    /**
     * Serializes a B1Writable from its key and value pairs. Each pair becomes an element named by
     * the key, and a value that is itself B1Writable recurses with the key as its wrapper tag.
     * With a null tagName the pairs are written directly into the current element without a
     * wrapper.
     */
    private void writeObject(XmlSerializer s, B1Writable obj, String tagName) throws IOException {
        // Checking and clearing the interrupt flag here lets a cancelled task stop
        // mid-serialization. The resulting InterruptedIOException ends the request before anything
        // is read from the server.
        if (Thread.interrupted())
            throw new InterruptedIOException();

        // A null tagName writes the object's pairs into the enclosing element, without a wrapper
        // element of its own.
        if (tagName != null)
            s.startTag("", tagName);

        for (Object[] node : obj.writableNodes()) {
            if (node.length != 2)
                throw new IllegalArgumentException("writableNodes() entries must be length 2 (key, value).");

            Object keyObj = node[0];
            if (!(keyObj instanceof String))
                throw new IllegalArgumentException("First element of each writableNodes() entry must be a String (key).");
            String key = (String) keyObj;

            Object value = node[1];
            // Null values are skipped, so the element is absent rather than empty.
            if (value == null)
                continue;
            // Nested objects recurse with the key as their element name. For example, a pair
            // ("item", writable) yields an item element containing the writable's own pairs.
            if (value instanceof B1Writable) {        // nested elements
                writeObject(s, (B1Writable) value, key);
            } else {
                String valueAsString;
                if (value instanceof String) {
                    valueAsString = (String) value;
                } else if (value instanceof Number) {
                    valueAsString = value.toString();
                } else if (value instanceof Date) {
                    valueAsString = formatDate((Date) value);
                } else if (value instanceof Boolean) {
                    valueAsString = value.toString();
                } else {
                    valueAsString = null;
                }
                // Values of a type outside String, Number, Date and Boolean are reported through
                // Util.error and left out. For example, a pair ("qty", 5) becomes a qty element
                // with text 5, and a Date is written as eight digits by formatDate.
                if (valueAsString == null) {
                    Util.error("Unhandled type in writeObject(). Key: " + key + "; Value: " + value);
                } else {
                    s.startTag("", key);
                    s.text(valueAsString);
                    s.endTag("", key);
                }
            }
        }

        if (tagName != null)
            s.endTag("", tagName);
    }

    /**
     * Writes one element holding text content. It shares writeObject's interrupt check, so long
     * hand-written bodies can also be cancelled between elements.
     */
    private void writeText(XmlSerializer s, String tag, String content) throws IOException {
        if (Thread.interrupted())
            throw new InterruptedIOException();

        s.startTag("", tag);
        s.text(content);
        s.endTag("", tag);
    }

    /**
     * Callback that emits the request-specific part of the body. It receives a serializer already
     * positioned inside the body element and may add the request's type attribute to that element
     * before writing any children.
     */
    private interface BodyWriter {
        void writeBody(XmlSerializer s) throws IOException;
    }

    /**
     * Maps the reply's full-result element to the value handed to onSuccess. It may throw the
     * checked exception type C, which ends the task through onFailed.
     */
    private interface ResultBuilder<T, C extends Exception> extends Fn.Mapper<Element, T, C> {}

    /**
     * Parses the reply XML. It requires an element found by the ID COBIError; if none is found, a
     * BadResponseException is thrown, which is an IOException. Every Error element under it
     * becomes a ProcessingError subclass chosen by its type attribute. The element with ID
     * COBIFullResult is kept as the result, or null if absent.
     */
    private Response parseResponse(String xmlString) throws IOException {
        try {
            try (InputStream is = new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8))) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();

                org.w3c.dom.Document document = builder.parse(is);
                // The error container must exist even on success. A reply without any Error
                // elements yields an empty errors list, which the caller treats as success.
                Element errorElement = document.getElementById("COBIError");

                if (errorElement == null)
                    throw new BadResponseException("COBIError element not found.");

                NodeList errorNodes = errorElement.getElementsByTagName("Error");

                Response response = new Response();
                if (errorNodes != null) {
                    for (int i = 0; i < errorNodes.getLength(); i++) {
                        Element e = (Element) errorNodes.item(i);
                        String type = e.getAttribute("type");
                        ProcessingError err;
                        // Maps type attributes to error classes. "COBI" keeps the message
                        // attribute, "API" and "IF" share B1IFError, "DI" keeps the DImsg
                        // attribute, and "SQL" collects the text of each Exception child. Any
                        // other type is reported and stored as a plain ProcessingError.
                        switch (type) {
                            case "COBI":
                                COBIError e2 = new COBIError();
                                err = e2;
                                e2.message = e.getAttribute("message");
                                break;

                            case "API":
                            case "IF":
                                B1IFError e4 = new B1IFError();
                                err = e4;
                                break;

                            case "DI":
                                DIError e5 = new DIError();
                                err = e5;
                                e5.DIMessage = e.getAttribute("DImsg");
                                break;

                            case "SQL":
                                SQLError e6 = new SQLError();
                                err = e6;
                                NodeList exceptionNodes = e.getElementsByTagName("Exception");
                                for (int j = 0; j < exceptionNodes.getLength(); j++) {
                                    Node n = exceptionNodes.item(j);
                                    e6.exceptions.add(n.getTextContent());
                                }
                                break;

                            default:
                                Util.error("Unhandled error type in B1IF response.");
                                err = new ProcessingError();
                                break;
                        }

                        // Exactly one FullPayload is expected per error. If there are several,
                        // only the first is kept; if there are none, fullPayload stays null.
                        NodeList fullPayloads = e.getElementsByTagName("FullPayload");
                        Util.ensure(fullPayloads.getLength() == 1, "Bad response XML/FullPayload.");
                        if (fullPayloads.getLength() > 0)
                            err.fullPayload = Xml.nodeToString(fullPayloads.item(0));

                        response.errors.add(err);
                    }
                }
                response.fullResult = document.getElementById("COBIFullResult");
                return response;
            }
        } catch (ParserConfigurationException | SAXException e) {
            throw new BadResponseException("Parser exception.", e);
        }
    }

    /**
     * Base of all parsed server errors. fullPayload holds the serialized FullPayload element and
     * is included in every toString so the logs show the payload that failed.
     */
    private static class ProcessingError {
        String fullPayload;

        @Override
        public String toString() {
            return String.format(Locale.US, "[ProcessingError | payload: %s]", fullPayload);
        }
    }

    /**
     * Error whose details are the text contents of the reply's Exception elements, kept in
     * document order.
     */
    private static class SQLError extends ProcessingError {
        final List<String> exceptions = new ArrayList<>();

        @Override
        public String toString() {
            StringBuilder exceptionsMerged = new StringBuilder();
            boolean sep = false;
            // Joins the exception texts with ", ". For example, ["a", "b"] becomes "a, b", a
            // single entry has no separator, and an empty list gives an empty string.
            for (String exc : exceptions) {
                if (sep) {
                    exceptionsMerged.append(", ");
                    exceptionsMerged.append(exc);
                } else {
                    exceptionsMerged.append(exc);
                    sep = true;
                }
            }
            return String.format(Locale.US, "[SQLError | exceptions: %s | payload: %s]", exceptionsMerged, fullPayload);
        }
    }

    private static class DIError extends ProcessingError {
        String DIMessage;

        @Override
        public String toString() {
            return String.format(Locale.US, "[DIError: %s | payload: %s]", DIMessage, fullPayload);
        }
    }

    private static class COBIError extends ProcessingError {
        String message;

        @Override
        public String toString() {
            return String.format(Locale.US, "[COBIError | message: %s | payload: %s]", message, fullPayload);
        }
    }

    private static class B1IFError extends ProcessingError {
        @Override
        public String toString() {
            return String.format(Locale.US, "[B1IFError | payload: %s]", fullPayload);
        }
    }

    /**
     * Raised when the reply can't be parsed or lacks the COBIError container. Because it is an
     * IOException, the catch in postXmlRequest logs it with the raw response body.
     */
    private static class BadResponseException extends IOException {
        BadResponseException(String message) {
            super(message);
        }

        BadResponseException(String message, Exception cause) {
            super(message, cause);
        }
    }

    /**
     * Parsed reply. The errors list is empty on success, and fullResult is the COBIFullResult
     * element, which may be null.
     */
    private static class Response {
        final List<ProcessingError> errors = new ArrayList<>();
        Element fullResult;
    }

    /**
     * Thrown when a parsed reply lists one or more errors. The list is kept so the message can
     * show every error, not just the first.
     */
    private static class B1IFErrorException extends IOException {
        private String message;
        final List<ProcessingError> errors;

        B1IFErrorException(List<ProcessingError> errors) {
            this.errors = errors;
        }

        @Override
        public String getMessage() {
            // Builds the message on first access by joining each error's toString with ",\n", then
            // reuses the cached string on later calls.
            if (message == null) {
                message = TextUtils.join(",\n",
                        Fn.map(errors, ProcessingError::toString));
            }
            return message;
        }
    }
}
