/*
 * Converts a StatusUpdate into an immutable request body and back. The constructor builds the body
 * from a domain update, writing the timestamp as yyMMddHHmmss text and both statuses as enum
 * names. toStatusUpdate rebuilds the domain object from a row that has been read back, for example
 * through SlPpcStatusUpdatesResponse. The two directions share one date format, which holds the
 * only shared state.
 */
package de.cyletix.wms.io.sl.models.ppc;

import de.cyletix.wms.io.sl.models.base.RequestBody;
import de.cyletix.wms.models.ppc.ExecutionStatus;
import de.cyletix.wms.models.ppc.StatusUpdate;
import de.cyletix.wms.util.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SlPpcWorStatus implements RequestBody {
    /**
     * SimpleDateFormat keeps internal state between calls, so every format and parse on this
     * shared instance is synchronized on it. The pattern keeps two year digits and no zone or
     * milliseconds.
     */
    private static final DateFormat TSFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.US);

    public final String     U_Timestamp;
    public final String     U_PrevStatus;
    public final String     U_Status;
    public final Integer    U_RDRDocEntry;
    public final Integer    U_WORDocEntry;
    public final Integer    U_WORDocLine;
    public final String     U_Resource;
    public final String     U_ResourceGroup;
    public final String     U_RouteStage;
    public final Integer    U_EmployeeId;
    public final String     U_UserInfo;
    public final String     U_ButtonId;
    public final String     U_Comment;


    /**
     * update.oldStatus and update.status must be non-null, because name() is called on both. Every
     * other field is copied as it is, including nulls.
     */
    public SlPpcWorStatus(StatusUpdate update) {
        synchronized (TSFormat) {
            U_Timestamp = TSFormat.format(update.timestamp);
        }
        U_EmployeeId = update.employeeId;
        U_ResourceGroup = update.resourceGroup;
        U_RouteStage = update.routeStage;
        U_Resource = update.resourceCode;
        U_WORDocEntry = update.ppcDocId;
        U_WORDocLine = update.ppcLineId;
        U_RDRDocEntry = update.rdrDocId;
        U_PrevStatus = update.oldStatus.name();
        U_Status = update.status.name();
        U_ButtonId = update.buttonId;
        U_UserInfo = update.userInfo;
        U_Comment = update.comment;
    }


    public StatusUpdate toStatusUpdate() {
        StatusUpdate upd = new StatusUpdate();
        try {
            synchronized (TSFormat) {
                // Formatting and parsing both use the JVM default time zone, so a round trip
                // within one JVM returns the same instant truncated to whole seconds.
                upd.timestamp = TSFormat.parse(U_Timestamp);
            }
        } catch (ParseException e) {
            // A malformed timestamp surfaces as an unchecked RuntimeException that wraps the
            // ParseException.
            throw new RuntimeException(e);
        }
        upd.employeeId = U_EmployeeId;
        upd.resourceGroup = U_ResourceGroup;
        upd.routeStage = U_RouteStage;
        upd.resourceCode = U_Resource;
        upd.ppcDocId = U_WORDocEntry;
        // A missing line number becomes 0, while the other Integer fields stay null.
        upd.ppcLineId = Util.ifNull(U_WORDocLine, 0);
        upd.rdrDocId = U_RDRDocEntry;
        // valueOf throws IllegalArgumentException for a name that is not an ExecutionStatus
        // constant and NullPointerException for null.
        upd.oldStatus = ExecutionStatus.valueOf(U_PrevStatus);
        upd.status = ExecutionStatus.valueOf(U_Status);
        upd.buttonId = U_ButtonId;
        upd.userInfo = U_UserInfo;
        upd.comment = U_Comment;
        return upd;
    }
}
