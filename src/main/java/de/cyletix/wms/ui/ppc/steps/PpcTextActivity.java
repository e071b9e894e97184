/*
 * Shows a step's action parameter as plain text and, if the step config asks for it, the task's
 * step attributes. It does not book anything: continuing simply closes the screen, and going back
 * opens the shared step-cancellation prompt.
 */
package de.cyletix.wms.ui.ppc.steps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.models.ppc.AttrValue;
import de.cyletix.wms.models.ppc.StepData;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.ppc.PpcUiUtil;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.intents.IntentDecoder;

/**
 * Just show text from action parameter and some attributes.
 */
public class PpcTextActivity extends BaseActivity<BaseActivity.State>
    implements PpcExecutionStep {

  private static class Views extends ViewsDeclarator {
    private TextView textView;
    private ViewGroup attrTableLayout;
  }

  @Override
  protected void onCreate(IntentDecoder decoder) {
    super.onCreate(decoder);
    setContentView(R.layout.activity_ppc_step_text);

    StepData stepData = decoder.getModel("ppc step data");

    setTitle(stepData.config.title);

    Views views = new Views().init(this);

    // The action parameter is shown as-is as the step's text.
    views.textView.setText(stepData.config.actionParameter);

    setAllEditTexts(views.getEditTexts());

    // Attributes are positioned by their step position and filled from the task's step attribute
    // values. Otherwise the table is hidden.
    if (stepData.config.showAttributes) {
      PpcUiUtil.PositionGetter stepPos = c -> c.positionInSteps;
      AttrValue[] stepVals = stepData.task.stepAttributes;
      PpcUiUtil.fillAttrTitles(this, stepData.attrConfig, stepPos, stepVals);
      PpcUiUtil.fillAttrs(this, stepData.attrConfig, stepPos, stepVals, stepData.task);
    } else {
      views.attrTableLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Continuing just closes the step and records nothing.
   */
  public void onClickContinueButton(View v) {
    finish();
  }

  @Override
  protected void navigateBack() {
    PpcUiUtil.promptForStepCancellation(this);
  }
}
