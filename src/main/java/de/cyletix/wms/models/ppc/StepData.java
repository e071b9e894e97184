/*
 * Bundles what one step works with: its index, the task, resource, lines, a suggested batch
 * number, attribute configs, the step config and user info.
 */
package de.cyletix.wms.models.ppc;

import de.cyletix.wms.models.base.Resource;
import de.cyletix.wms.util.Model;

import java.util.List;

public class StepData implements Model {
   public int index;
   public PpcTask task;
   public Resource resource;
   public List<PpcLine> lines;
   public String suggestedBatchNumber;
   public List<AttrConfig> attrConfig;
   public StepConfig config;
   public String userInfo;
}
