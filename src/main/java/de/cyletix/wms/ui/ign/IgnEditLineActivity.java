/*
 * Edits one IGN line. The CHEESE profile adds a single generated batch, an ingredients screen and
 * a "next" label on the done button. Whether the edit ends through the done button or through
 * updateEditedLine, saveBatch stores the line's first batch in ExternalStorage, and
 * IgnLinesActivity later reads that batch's production date. Ingredient batches go to
 * IgnIngredientsActivity and replace the line's list when it returns OK.
 */
package de.cyletix.wms.ui.ign;

import android.content.Intent;
import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.ItemFilter;
import de.cyletix.wms.models.ign.IgnDoc;
import de.cyletix.wms.models.ign.IgnLine;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.storage.ExternalStorage;
import de.cyletix.wms.ui.generic.EditLineActivity;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.List;

public class IgnEditLineActivity extends EditLineActivity<EditLineActivity.State<IgnLine>, IgnDoc, IgnLine> {
	/**
	 * Request code that lets onActivityResult recognise the result of the ingredients screen.
	 */
	private final int REQUEST_INGREDIENTS = genInt();

    @Override
    protected void onCreate(IntentDecoder i) {
        super.onCreate(i);
        if (Profile.prof == Profile.CHEESE) {
            setTitle(R.string.ign_title_cheese);
            views.ingredientsButton.setVisibility(View.VISIBLE);
            views.doneButton.setText(R.string.next);
        }
    }

	@Override
    protected boolean useSingleBatch() {
		return Profile.prof == Profile.CHEESE;
	}

	@Override
    protected boolean useBatchNumberGeneration() {
		return Profile.prof == Profile.CHEESE;
	}

	@Override
    protected Class<?> getBatchesActivityClass() {
		return IgnBatchesActivity.class;
	}

	@Override
    protected Class<?> getSerialsActivityClass() {
		return IgnSerialsActivity.class;
	}

	@Override
    protected Class<?> getLocationsActivityClass() {
		return IgnLocationsActivity.class;
	}

	@Override
    protected boolean useExistingItems() {
		return false;
	};

	@Override
    protected ItemFilter getItemFilter() {
		return ItemFilter.INVENTORY;
	};

	@Override
    public void onClickDoneButton(View v) {
		super.onClickDoneButton(v);
		// Runs after the generic done handling without checking its outcome, unlike
		// updateEditedLine, which waits for the done flag.
		saveBatch();
	}

	@Override
    protected void updateEditedLine(IgnLine line, EditHandler editHandler) {
		super.updateEditedLine(line, done -> {
			// A batch is remembered only when the edit completed, but the caller's handler
			// receives the flag either way.
			if (done) saveBatch();
			editHandler.editFinished(done);
		});
	}

	private void saveBatch() {
		// Only CHEESE lines with at least one batch are remembered, and batch 0 is taken because
		// CHEESE runs in single-batch mode.
		if (Profile.prof == Profile.CHEESE && state.line.batches.size() > 0) {
			Batch lastBatch = state.line.batches.get(0);
			ExternalStorage.get().saveLastAddedIgnBatch(lastBatch);
		}
	}

	@Override
	public void onClickIngredientsButton(View v) {
        Intent intent = new IntentEncoder(this, IgnIngredientsActivity.class)
                .put(IgnIngredientsActivity.BATCHES, state.line.ingredientBatches)
                .finish();
        startActivityForResult(intent, REQUEST_INGREDIENTS);
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, IntentDecoder i) {
        super.onActivityResult(requestCode, resultCode, i);

        if (requestCode == REQUEST_INGREDIENTS && resultCode == RESULT_OK) {
            List<Batch> ingredientBatches = state.line.ingredientBatches;
            // The list is cleared and refilled in place, so anything else holding
            // state.line.ingredientBatches sees the new contents.
            ingredientBatches.clear();
            ingredientBatches.addAll(i.getModelList(IgnIngredientsActivity.BATCHES));
        }
    }
}
