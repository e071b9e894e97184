/*
 * Intent key under which step activities read their StepData model.
 */
package de.cyletix.wms.ui.ppc.steps;

public interface PpcExecutionStep {

    String PPC_STEP_DATA = "ppc step data";

}
