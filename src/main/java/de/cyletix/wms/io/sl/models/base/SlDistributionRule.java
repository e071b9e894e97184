package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

/** Object to communicate with SAP Cost Accounting Dimension
 */
public class SlDistributionRule implements Model
{
    /**
     * FactorCode is the only field kept for a distribution rule.
     */
    public String FactorCode;
}
