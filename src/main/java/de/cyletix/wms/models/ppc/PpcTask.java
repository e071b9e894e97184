/*
 * Builds a per-resource, per-stage task view of a production document from the parent document and
 * one of its resource lines. The constructor copies the parent's header values and attribute
 * arrays, reuses its stage and line lists, then works out the stage's position, its predecessor,
 * the total, completed, discarded and open quantities, and the activity flags. Several results
 * depend on the global Profile.prof, with special rules for IZW and DOPA. The transient fields
 * hold runtime status, and statusFromUserUpdates folds per-user updates into one ExecutionStatus.
 */
package de.cyletix.wms.models.ppc;

import de.cyletix.wms.models.base.Resource;
import de.cyletix.wms.models.base.RouteStage;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.util.Fn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Production Task View */
public class PpcTask extends PpcDoc {
   public transient StatusUpdate lastStatusUpdate;

   public transient ExecutionStatus executionStatus;
   public transient Map<String, StatusUpdate> activeUserStatusUpdates;

   public final int stageIndex;
   public final double taskTotalQty; // prevStage completedQty (or quantity in first stage)
   public final double taskCompletedQty; // quantity completed on this stage
   public final double taskDiscardedQty;
   public final double taskOpenQty;
   public final boolean stageActive;
   public final boolean isFirstStage;
   public final boolean isLastStage;
   public final double dopaTotalOpenQty;
   public final PpcDocStage stage;
   public final PpcDocStage prevStage;
   public final PpcLine resourceLine;
   public final Resource resource;
   public final RouteStage routeStage;

   public PpcTask(PpcDoc prot, PpcLine ppcResourceLine) {
      super(prot.docId, prot.docNum, prot.type, prot.dueDate, prot.startDate, prot.businessPartner, prot.comments, prot.item, prot.warehouse, prot.quantity, prot.completedQty, prot.status, prot.baseDocId);

      this.producibleQuantity = prot.producibleQuantity;
      this.stages = prot.stages;
      this.lines = prot.lines;
      this.resourceLines = prot.resourceLines;

      // n comes from this task's own overviewAttributes and is used for all three copies, so the
      // parent's arrays and this task's detail and step arrays must each hold at least n elements,
      // or arraycopy throws.
      final int n = overviewAttributes.length;
      System.arraycopy(prot.overviewAttributes, 0, overviewAttributes, 0, n);
      System.arraycopy(prot.detailAttributes, 0, detailAttributes, 0, n);
      System.arraycopy(prot.stepAttributes, 0, stepAttributes, 0, n);

      this.resourceLine = ppcResourceLine;
      this.resource = ppcResourceLine.resource;
      this.stage = ppcResourceLine.stage;
      // -1 when the resource line has no stage, and also when indexOf finds no equal stage in the
      // list.
      this.stageIndex = stage == null ? -1 : stages.indexOf(stage);
      // stageIndex < 1 covers both the first stage and a line without a stage, so neither has a
      // predecessor.
      this.prevStage = stageIndex < 1 ? null : stages.get(stageIndex - 1);
      this.routeStage = stage == null ? null : stage.routeStage;
      // The first stage, a stage-less line or the IZW profile use the document quantity; other
      // stages take what the previous stage completed, e.g. quantity 100 with the previous stage
      // at 60 gives 60.
      this.taskTotalQty = stageIndex < 1 || Profile.prof == Profile.IZW ? quantity : prevStage.completedQty;
      this.taskCompletedQty = stage == null ? completedQty : stage.completedQty;
      this.taskDiscardedQty = stage != null ? stage.discardedQty : 0d;
      // DOPA also subtracts discards: total 60, completed 40, discarded 5 gives 15, where other
      // profiles give 20; both are clamped at 0.
      if (Profile.prof == Profile.DOPA && stage != null)
         this.taskOpenQty = Math.max(0d, taskTotalQty - stage.completedQty - stage.discardedQty);
      else
         this.taskOpenQty = Math.max(0d, taskTotalQty - taskCompletedQty);

      // && binds tighter than ||, so the first stage and stage-less lines are always active; a
      // later stage needs to be unfinished, and under any profile but IZW its predecessor must
      // have completed more, e.g. 60 against 60 is inactive.
      this.stageActive = stageIndex < 1 || !stage.finished && (Profile.IZW == Profile.prof || prevStage.completedQty > stage.completedQty);
      this.isFirstStage = stageIndex == 0;
      // A line without a stage is never the last stage.
      this.isLastStage = stageIndex == -1 ? false : stageIndex == stages.size() - 1;

      // With a stage: quantity minus this stage's completed quantity minus the discards of every
      // stage up to and including it, e.g. 100 - 30 - (5 + 2) = 63.
      if (stage == null)
         this.dopaTotalOpenQty = openQuantity;
      else
         this.dopaTotalOpenQty = this.quantity - stage.completedQty - Fn.sum(stagesUpToHere(), s -> s.discardedQty);
   }

   /**
    * Collects the stages from the first up to and including the task's stage, matched by equals;
    * if none matches, all stages are returned.
    */
   private List<PpcDocStage> stagesUpToHere() {
      List<PpcDocStage> res = new ArrayList<>(stages.size());
      for (var s : stages) {
         res.add(s);
         if (s.equals(stage)) break;
      }
      return res;
   }

   /**
    * A null or empty map gives None and a single update returns its own status. With several, any
    * Fault wins, then any Preparation; otherwise the result is Started, whatever the remaining
    * statuses are.
    */
   public static ExecutionStatus statusFromUserUpdates(Map<String, StatusUpdate> updates) {
      if (updates == null) return ExecutionStatus.None;
      switch (updates.size()) {
         case 0:
            return ExecutionStatus.None;

         case 1:
            return updates.values().iterator().next().status;

         default:
            final Collection<StatusUpdate> x = updates.values();
            if (Fn.exists(x, u -> u.status == ExecutionStatus.Fault))
               return ExecutionStatus.Fault;
            else if (Fn.exists(x, u -> u.status == ExecutionStatus.Preparation))
               return ExecutionStatus.Preparation;
            else
               return ExecutionStatus.Started;
      }
   }
}
