/*
 * Configures one step button: its action type and parameter string, state, route stage, department
 * and first- or last-stage limits. Parameters are split lazily from that string and matched
 * case-insensitively. getActivityClass and fillIntent turn the action type into an activity class
 * and intent extras.
 */
package de.cyletix.wms.models.ppc;

import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.intents.IntentEncoder;

public class StepConfig implements Model {

   public String buttonId;
   public String title;
   public ActionType actionType;
   public String actionParameter;
   public ButtonState buttonState;
   public String routeStage;
   public String department;
   public boolean firstStageOnly;
   public boolean lastStageOnly;
   public boolean showAttributes;

   /**
    * Cache of the split parameter string, filled on the first actionParams call.
    */
   private String[] actionParams;

   public String[] actionParams() {
      // Splits on runs of commas, semicolons, colons or spaces, e.g. "a, b;c" gives a, b and c;
      // actionParameter must not be null at that first call.
      if (actionParams == null) actionParams = actionParameter.split("[,;: ]+");
      return actionParams;
   }

   public boolean hasActionParam(String param) {
      for (var p : actionParams())
         if (p.equalsIgnoreCase(param)) return true;
      return false;
   }

   public Class<?> getActivityClass(boolean lastStage) {
      // On the last stage, a CompletedQty step whose parameters include ignIfLast uses SimpleIgn's
      // activity class instead of its own.
      if (lastStage && actionType == ActionType.CompletedQty && hasActionParam("ignIfLast"))
         return ActionType.SimpleIgn.activityClass;
      else return actionType.activityClass;
   }

   public void fillIntent(IntentEncoder destinationIntent, StepData data) {
      switch (actionType) {
         // Only Ige and Ign actions add the task under "base doc"; every other type leaves the
         // intent unchanged.
         case Ige, Ign:
            destinationIntent.put("base doc", data.task);
            break;

         default:
            break;
      }
   }

}
