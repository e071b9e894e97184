/*
 * Plain record of one execution-status change, holding the line, order and document ids, employee,
 * time, old and new status, comment, resource, button and route stage.
 */
package de.cyletix.wms.models.ppc;

import de.cyletix.wms.util.Model;

import java.util.Date;

public class StatusUpdate implements Model {
   public int ppcLineId;
   public int rdrDocId;
   public Date timestamp;
   public int ppcDocId;
   public int employeeId;
   public ExecutionStatus status;
   public ExecutionStatus oldStatus;
   public String comment;
   public String userInfo;
   public String resourceCode;
   public String buttonId;
   public String resourceGroup;
   public String routeStage;

}
