/*
 * Configuration of one displayed attribute: its title, positions in the overview, details and step
 * views, the source field and origin, and its route stage.
 */
package de.cyletix.wms.models.ppc;

import de.cyletix.wms.util.Model;

public class AttrConfig implements Model {
    public int positionInOverview;
    public int positionInDetails;
    public int positionInSteps;
    public String title;

    public String field;
    public String origin;

    public String routeStage;
}
