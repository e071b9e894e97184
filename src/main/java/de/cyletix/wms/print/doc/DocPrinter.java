/*
 * Sends print jobs to an external print API: each call opens a TCP connection to the host and port
 * in PrintSettings and writes one Command as UTF-8 JSON, without reading a reply. Most public
 * methods read four per-type settings (mode, layout id, print definition, free text) and send one
 * CoresuitePrint command with the document id. Under the FOOD and HEC profiles some types bypass
 * those settings and use fixed layout ids. FOOD deliveries also branch on transport type into
 * delivery notes, labels and a WriteDpdPrintFile command per package. Any socket failure reaches
 * the caller as IOException.
 */
package de.cyletix.wms.print.doc;

import com.google.gson.Gson;

import de.cyletix.wms.models.base.Address;
import de.cyletix.wms.models.dln.DlnDoc;
import de.cyletix.wms.models.dln.DlnLine;
import de.cyletix.wms.models.dln.DlnPackage;
import de.cyletix.wms.models.ige.IgeDoc;
import de.cyletix.wms.models.ign.IgnDoc;
import de.cyletix.wms.models.pdn.PdnDoc;
import de.cyletix.wms.models.por.PorDoc;
import de.cyletix.wms.models.prq.PrqDoc;
import de.cyletix.wms.models.rdn.RdnDoc;
import de.cyletix.wms.models.rdr.RdrDoc;
import de.cyletix.wms.models.rpd.RpdDoc;
import de.cyletix.wms.models.settings.PrintSettings;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.wtq.WtqDoc;
import de.cyletix.wms.models.wtr.WtrDoc;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class DocPrinter {
    private static final Gson gson = new Gson();

    /**
     * Object ids sent as the objId parameter of CoresuitePrint; for WTQ and WTR they differ from
     * the sapObjId values WtqDoc and WtrDoc return, so take them from here rather than from the
     * models.
     */
    private static final int PRQ = 1470000200;
    private static final int POR = 142;
    private static final int WTQ = 1250000940;
    private static final int WTR = 940;
    private static final int RDR = 139;
    private static final int PDN = 143;
    private static final int IGN = 721;
    private static final int IGE = 720;
    private static final int DLN = 140;
    private static final int RPD = 182;
    private static final int RDN = 180;
    private static final int IPE = 65213;
    private static final int IPN = 65214;

    /**
     * Settings are read on every call, so a changed host or port applies to the next command;
     * nothing is retried.
     */
    private static void sendCommand(Command command) throws IOException {
        PrintSettings printSettings = PrintSettings.get();
        String host = printSettings.getDocPrintApiHost();
        int port = printSettings.getDocPrintApiPort();

        // Each command gets its own connection, so methods that send several commands connect
        // several times in sequence; the resources close in reverse order, writer first.
        try (Socket socket = new Socket(host, port)) {
            try (OutputStream stream = socket.getOutputStream()) {
                try (Writer writer = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8))) {
                    gson.toJson(command, writer);
                    // Pushes the buffered JSON into the socket stream before the resources close.
                    writer.flush();
                }
            }
        }
    }

    /**
     * Pattern shared by the plain print methods: four PrintSettings fields for the type, a fixed
     * type label, the matching objId constant and doc.docId; null settings reach the API as empty
     * strings through Command.
     */
    public static void printIgnDoc(IgnDoc doc) throws IOException {
        PrintSettings printSettings = PrintSettings.get();
        String ignPrintMode = printSettings.ignPrintMode;
        String ignLayoutId = printSettings.ignLayoutId;
        String ignPrintDef = printSettings.ignPrintDef;
        String ignFreeText = printSettings.ignFreeText;

        sendCommand(Command.CoresuitePrint("IGN", ignPrintMode, IGN, ignLayoutId, ignPrintDef, doc.docId, ignFreeText));
    }

    public static void printIgeDoc(IgeDoc doc) throws IOException {
        PrintSettings printSettings = PrintSettings.get();
        String igePrintMode = printSettings.igePrintMode;
        String igeLayoutId = printSettings.igeLayoutId;
        String igePrintDef = printSettings.igePrintDef;
        String igeFreeText = printSettings.igeFreeText;

        sendCommand(Command.CoresuitePrint("IGE", igePrintMode, IGE, igeLayoutId, igePrintDef, doc.docId, igeFreeText));
    }

    public static void printWtrDoc(WtrDoc doc) throws IOException {
        PrintSettings printSettings = PrintSettings.get();
        String wtrPrintMode = printSettings.wtrPrintMode;
        String wtrLayoutId = printSettings.wtrLayoutId;
        String wtrPrintDef = printSettings.wtrPrintDef;
        String wtrFreeText = printSettings.wtrFreeText;

        sendCommand(Command.CoresuitePrint("WTR", wtrPrintMode, WTR, wtrLayoutId, wtrPrintDef, doc.docId, wtrFreeText));
    }

    /**
     * FOOD uses fixed layout values and ignores the pdn settings; every other profile uses them.
     */
    public static void printPdnDoc(PdnDoc doc) throws IOException {
        if (Profile.prof == Profile.FOOD) {
            printFoodPdnDoc(doc);
        } else {
            PrintSettings printSettings = PrintSettings.get();
            String pdnPrintMode = printSettings.pdnPrintMode;
            String pdnLayoutId = printSettings.pdnLayoutId;
            String pdnPrintDef = printSettings.pdnPrintDef;
            String pdnFreeText = printSettings.pdnFreeText;

            sendCommand(Command.CoresuitePrint("PDN", pdnPrintMode, PDN, pdnLayoutId, pdnPrintDef, doc.docId, pdnFreeText));
        }
    }

    /**
     * rdr and dlnLines are used only on the FOOD path; other profiles send a single
     * settings-driven command.
     */
    public static void printDlnDoc(DlnDoc doc, RdrDoc rdr, List<DlnLine> dlnLines) throws IOException {
        if (Profile.prof == Profile.FOOD) {
            printFoodDlnDoc(doc, rdr, dlnLines);
        } else {
            PrintSettings printSettings = PrintSettings.get();
            String dlnLayoutId = printSettings.dlnLayoutId;
            String dlnPrintDef = printSettings.dlnPrintDef;
            String dlnPrintMode = printSettings.dlnPrintMode;
            String dlnFreeText = printSettings.dlnFreeText;

            sendCommand(Command.CoresuitePrint("DLN", dlnPrintMode, DLN, dlnLayoutId, dlnPrintDef, doc.docId, dlnFreeText));
        }
    }

    public static void printRpdDoc(RpdDoc doc) throws IOException {
        PrintSettings printSettings = PrintSettings.get();
        String rpdPrintMode = printSettings.rpdPrintMode;
        String rpdLayoutId = printSettings.rpdLayoutId;
        String rpdPrintDef = printSettings.rpdPrintDef;
        String rpdFreeText = printSettings.rpdFreeText;

        sendCommand(Command.CoresuitePrint("RPD", rpdPrintMode, RPD, rpdLayoutId, rpdPrintDef, doc.docId, rpdFreeText));
    }

    public static void printRdnDoc(RdnDoc doc) throws IOException {
        PrintSettings printSettings = PrintSettings.get();
        String rdnPrintMode = printSettings.rdnPrintMode;
        String rdnLayoutId = printSettings.rdnLayoutId;
        String rdnPrintDef = printSettings.rdnPrintDef;
        String rdnFreeText = printSettings.rdnFreeText;

        sendCommand(Command.CoresuitePrint("RDN", rdnPrintMode, RDN, rdnLayoutId, rdnPrintDef, doc.docId, rdnFreeText));
    }

    /**
     * Takes an IgeDoc but uses the ipe settings, the IPE objId and the label "IPE".
     */
    public static void printIpeDoc(IgeDoc doc) throws IOException {
        PrintSettings printSettings = PrintSettings.get();
        String ipePrintMode = printSettings.ipePrintMode;
        String ipeLayoutId = printSettings.ipeLayoutId;
        String ipePrintDef = printSettings.ipePrintDef;
        String ipeFreeText = printSettings.ipeFreeText;

        sendCommand(Command.CoresuitePrint("IPE", ipePrintMode, IPE, ipeLayoutId, ipePrintDef, doc.docId, ipeFreeText));
    }

    /**
     * Takes an IgnDoc; HEC sends fixed layout values with the document's comments as free text,
     * while other profiles use the ipn settings.
     */
    public static void printIpnDoc(IgnDoc doc) throws IOException {
        if (Profile.prof == Profile.HEC) {
            printHecIpnDoc(doc);
        } else {
            PrintSettings printSettings = PrintSettings.get();
            String ipnPrintMode = printSettings.ipnPrintMode;
            String ipnLayoutId = printSettings.ipnLayoutId;
            String ipnPrintDef = printSettings.ipnPrintDef;
            String ipnFreeText = printSettings.ipnFreeText;

            sendCommand(Command.CoresuitePrint("IPN", ipnPrintMode, IPN, ipnLayoutId, ipnPrintDef, doc.docId, ipnFreeText));
        }
    }

    public static void printPrqDoc(PrqDoc doc) throws IOException {
        PrintSettings printSettings = PrintSettings.get();
        String prqPrintMode = printSettings.prqPrintMode;
        String prqLayoutId = printSettings.prqLayoutId;
        String prqPrintDef = printSettings.prqPrintDef;
        String prqFreeText = printSettings.prqFreeText;

        sendCommand(Command.CoresuitePrint("PRQ", prqPrintMode, PRQ, prqLayoutId, prqPrintDef, doc.docId, prqFreeText));
    }

    public static void printPorDoc(PorDoc doc) throws IOException {
        PrintSettings printSettings = PrintSettings.get();
        String porPrintMode = printSettings.porPrintMode;
        String porLayoutId = printSettings.porLayoutId;
        String porPrintDef = printSettings.porPrintDef;
        String porFreeText = printSettings.porFreeText;

        sendCommand(Command.CoresuitePrint("POR", porPrintMode, POR, porLayoutId, porPrintDef, doc.docId, porFreeText));
    }

    public static void printWtqDoc(WtqDoc doc) throws IOException {
        PrintSettings printSettings = PrintSettings.get();
        String wtqPrintMode = printSettings.wtqPrintMode;
        String wtqLayoutId = printSettings.wtqLayoutId;
        String wtqPrintDef = printSettings.wtqPrintDef;
        String wtqFreeText = printSettings.wtqFreeText;

        sendCommand(Command.CoresuitePrint("WTQ", wtqPrintMode, WTQ, wtqLayoutId, wtqPrintDef, doc.docId, wtqFreeText));
    }

    //region Methods for Profile.FOOD
    private static void printFoodPdnDoc(PdnDoc doc) throws IOException {
        // Fixed layout and print definition ids replace the pdn settings; the null free text is
        // sent as an empty string.
        sendCommand(Command.CoresuitePrint("PDN", "Print", PDN, "T0000008", "T0000014", doc.docId, null));
    }

    /**
     * Sends one command per order in list order; an empty list sends nothing, and an IOException
     * stops the orders not yet sent.
     */
    public static void printFoodRdrDocs(List<RdrDoc> rdrs) throws IOException {
        for (RdrDoc rdr : rdrs) {
            sendCommand(Command.CoresuitePrint("RDR", "Print", RDR, "T0000008", "U0000064", rdr.docId, ""));
        }
    }

    private static void printFoodDlnDoc(DlnDoc doc, RdrDoc rdr, List<DlnLine> dlnLines) throws IOException {
        // A null transport type becomes "" and, like any value not listed, matches no case, so
        // nothing is printed; matching is exact and case-sensitive.
        switch (Util.ifNull(doc.transportType, "")) {
            case "Palettenversand":
            case "LKW":
                printFoodPalletDelivery(doc);
                break;
            case "Paketversand":
            case "DPD":
                printFoodPackageDelivery(doc, rdr, dlnLines);
                break;
        }
    }

    private static void printFoodPalletDelivery(DlnDoc doc) throws IOException {
        // Two copies of the delivery note, then one label job: three commands in total.
        printFoodDeliveryNote(doc, 2);
        printFoodDeliveryLabels(doc);
    }

    private static void printFoodDeliveryNote(DlnDoc doc, int numCopies) throws IOException {
        for (int i = 0; i < numCopies; i++) {
            // Each copy is its own command, labeled by index, e.g. two copies send "DLN0" and
            // "DLN1"; numCopies 0 sends nothing.
            sendCommand(Command.CoresuitePrint("DLN" + i, "Print", DLN, "T0000008", "T0000011", doc.docId, ""));
        }
    }

    private static void printFoodDeliveryLabels(DlnDoc doc) throws IOException {
        sendCommand(Command.CoresuitePrint("DLN-Labels", "Print", DLN, "U0000072", "U0000065", doc.docId, ""));
    }

    private static void printFoodPackageDelivery(DlnDoc doc, RdrDoc rdr, List<DlnLine> dlnLines) throws IOException {
        // The address is taken from the first line's base line, so dlnLines must not be empty or
        // get(0) throws IndexOutOfBoundsException.
        Address address = dlnLines.get(0).baseLine.address;

        // Each package yields one delivery note and one DPD file command, so three packages send
        // six commands.
        for (DlnPackage dlnPackage : doc.packingSlip.packages) {
            printFoodDeliveryPackage(doc, address, dlnPackage, rdr);
        }
    }

    private static void printFoodDeliveryPackage(DlnDoc doc, Address address, DlnPackage dlnPackage, RdrDoc rdr) throws IOException {
        printFoodDeliveryNote(doc, 1);
        printFoodDpdPrintFile(address, dlnPackage, rdr, doc);
    }

    private static void printFoodDpdPrintFile(Address address, DlnPackage dlnPackage, RdrDoc rdr, DlnDoc delivery) throws IOException {
        String addressName = address.name;
        String addressStreet = address.street;
        String addressCountry = address.country;
        String addressZipCode = address.zipCode;
        String addressCity = address.city;
        String dlnPackageSscc = dlnPackage.sscc;
        // The measured weight is sent as text formatted by NF.
        String dlnPackageWeight = NF.format(dlnPackage.measuredWeight);
        String rdrForeignDocNum = rdr.foreignDocNum;
        String dlnDocNum = delivery.docNum;

        // Parameters are positional, so the receiver gets them in exactly this order; null fields
        // become empty strings.
        sendCommand(new Command("WriteDpdPrintFile",
                addressName, addressStreet, addressCountry, addressZipCode, addressCity,
                dlnPackageSscc, dlnPackageWeight, rdrForeignDocNum, dlnDocNum));
    }
    //endregion

    //region Methods for Profile.HEC

    private static void printHecIpnDoc(IgnDoc doc) throws IOException {
        // HEC passes doc.comments as the free text instead of a setting value.
        sendCommand(Command.CoresuitePrint("IPN", "Print", IPN, "U0000072", "U0000071", doc.docId, doc.comments));
    }

    //endregion


    private static class Command {
        /**
         * Gson writes the field names as JSON keys, so renaming Method, Parameters or AuthToken
         * changes the message format.
         */
        public final String Method;
        public final List<String> Parameters;
        /**
         * Read from settings once per Command; Str.ifEmpty turns an empty token into null, which
         * Gson leaves out of the JSON by default.
         */
        public final String AuthToken = Str.ifEmpty(PrintSettings.get().docPrintAuthToken, null);

        /**
         * Every parameter is turned into a string, null as "" and any other value through
         * toString, e.g. docId 42 becomes "42".
         */
        private Command(String method, Object... parameters) {
            Method = method;
            Parameters = Fn.map(Arrays.asList(parameters), param -> param == null ? "" : param.toString());
        }

        /**
         * Fixes the CoresuitePrint parameter order: label, mode, objId, layout, print definition,
         * docId, free text.
         */
        public static Command CoresuitePrint(String docType, String printMode, int objId, String layoutId, String printDef, int docId, String comments) {
            return new Command("CoresuitePrint", docType, printMode, objId, layoutId, printDef, docId, comments);
        }
    }
}
