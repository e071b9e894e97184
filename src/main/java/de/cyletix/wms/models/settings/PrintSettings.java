/*
 * Holds the print configuration and resolves the document-print API endpoint from it. The address
 * comes from these settings first, with the current company's address as the fallback, and host
 * and port are parsed again on every getter call, so the transient fields only cache the last
 * parse. Each document-type prefix groups a print mode, definition, layout id and free text. The
 * ZPL fields hold the target hosts, resolution, size-limit switch and TCP send buffer size.
 */
package de.cyletix.wms.models.settings;

import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.Str;

import java.util.List;

public class PrintSettings implements Model {

	public enum Method {
		PrintService,
		Zpl
	}

	/**
	 * New settings default to PrintService until a stored value overrides it.
	 */
	public Method method = Method.PrintService;
	public String docPrintApiAddress;
	public String docPrintAuthToken;
	public String igePrintMode;
	public String igePrintDef;
	public String igeLayoutId;
	public String igeFreeText;
	public String porPrintMode;
	public String porPrintDef;
	public String porLayoutId;
	public String porFreeText;
	public String ipnPrintMode;
	public String ipnPrintDef;
	public String ipnLayoutId;
	public String ipnFreeText;
	public String ipePrintMode;
	public String ipePrintDef;
	public String ipeLayoutId;
	public String ipeFreeText;
	public String wtqPrintMode;
	public String wtqPrintDef;
	public String wtqLayoutId;
	public String wtqFreeText;
	public String wtrPrintMode;
	public String wtrPrintDef;
	public String wtrLayoutId;
	public String wtrFreeText;
	public String pdnPrintMode;
	public String pdnPrintDef;
	public String pdnLayoutId;
	public String pdnFreeText;
	public String dlnPrintMode;
	public String dlnPrintDef;
	public String dlnLayoutId;
	public String dlnFreeText;
	public String rdnPrintMode;
	public String rdnPrintDef;
	public String rdnLayoutId;
	public String rdnFreeText;
	public String rpdPrintMode;
	public String rpdPrintDef;
	public String rpdLayoutId;
	public String rpdFreeText;
	public String ignPrintMode;
	public String ignPrintDef;
	public String ignLayoutId;
	public String ignFreeText;
	public String prqPrintMode;
	public String prqPrintDef;
	public String prqLayoutId;
	public String prqFreeText;
	public boolean landscapeOrientation;
	public List<String> zplHosts;
	public int zplDpi;
	public boolean zplIgnoreSizeLimit;
	public int zplTcpSendBuffer;

	/**
	 * Transient, so serializers that honor the modifier skip these; they are always recomputed by
	 * parseDocPrintApiAddress before being read.
	 */
	private transient String docPrintApiHost;
	private transient int docPrintApiPort;

	public static PrintSettings get() {
		return Settings.get().printSettings;
	}

	private void parseDocPrintApiAddress() {
		var company = Settings.get().currentCompany;
		// The settings' own address wins; the company's address is used when this one is empty.
		var address = Str.ifEmpty(docPrintApiAddress, company.docPrintApiAddress);
		if (!Str.nonempty(address)) {
			docPrintApiHost = null;
			docPrintApiPort = 0;
			return;
		}

		// Example: "printhost:9200" gives host "printhost" and port 9200, while "printhost" alone
		// gives port 9110; a non-numeric port makes parseInt throw NumberFormatException.
		var parts = address.split(":");
		docPrintApiHost = parts[0];
		docPrintApiPort = parts.length == 1 ? 9110 : Integer.parseInt(parts[1]);
	}

	/**
	 * Re-parses on each call, so a changed address or company takes effect without a reload.
	 */
	public String getDocPrintApiHost() {
		parseDocPrintApiAddress();
		return docPrintApiHost;
	}

	public int getDocPrintApiPort() {
		parseDocPrintApiAddress();
		return docPrintApiPort;
	}

	public int getZplTcpSendBuffer() {
		// Zero means unset and yields 1024 bytes.
		return zplTcpSendBuffer == 0 ? (1024 * 1) : zplTcpSendBuffer;
	}

}
