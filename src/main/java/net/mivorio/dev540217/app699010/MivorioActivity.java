/*
 * Base screen: it lays out the subclass's content, configures the toolbar's visibility and Up
 * arrow from subclass hooks, and reports the primary colour once creation is done. It schedules an
 * ad-load hook one second after creation and cancels it on destroy. Up goes to the first parent
 * class name, reusing that screen if it is already in the task.
 */
package net.mivorio.dev540217.app699010;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it lays out the subclass's content, sets up the toolbar with its
 * title and Up navigation to the parent screen, and calls the subclass back once the toolbar's
 * colours are known and when ads may load.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	private static final long AD_LOAD_DELAY_MILLIS = 1000L;
	/**
	 * Created on the main thread with the activity, so the delayed ad load runs on the main
	 * thread.
	 */
	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Tells whether the parent screen is reachable in the app's style: only the material style
	 * shows the toolbar's Up arrow.
	 */
	public static class ParentChecker {
		public boolean isReachable(final Activity activity, final String style) {
			// All three must hold: the style is exactly "material", the activity is a
			// MivorioActivity, and it names at least one parent.
			return "material".equals(style) && activity instanceof MivorioActivity && ((MivorioActivity) activity).getParentClassNamesArray().length > 0;
		}
	}

	/**
	 * Sets the subclass's content view; onCreate calls it before the toolbar is set up.
	 */
	protected abstract void setContentView();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view, and with it any toolbar in the layout, must exist before the action
		// bar is looked up.
		setContentView();
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// When the toolbar is disabled it is hidden, but the Up arrow setting below is still
			// applied.
			if (!isToolbarEnabled()) {
				actionBar.hide();
			}
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
		// Cancelled in onDestroy, so the hook never runs for a destroyed screen.
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
	}

	/**
	 * The toolbar's colour is the theme's primary colour; it is handed on once the subclass has
	 * built its views in its own onCreate.
	 */
	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No foreground colour is chosen here; -1 leaves it to the toolbar theme.
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	@Override
	protected void onDestroy() {
		// Removing the pending ad load prevents onDelayedAdLoad from running after the screen is
		// gone.
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	protected void setToolbarTitle(final int titleRes) {
		setTitle(titleRes);
	}

	/**
	 * Ends a subclass's onCreateOptionsMenu; the base adds no items of its own.
	 */
	public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean detail) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// A subclass that makes isParentReachable return true must also return at least one parent
		// name, because index 0 is read without a check.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			final Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			// CLEAR_TOP with SINGLE_TOP brings back an existing parent instance, drops the screens
			// above it and avoids stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			// Finishes this screen as well, so Back does not return to it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called a moment after the screen starts, so ads load after the content.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * The toolbar's background colour (-1 for none) and the colour for what sits on it (-1 to
	 * derive it from the toolbar theme).
	 */
	protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
	}

	/**
	 * Class names of the screens Up may return to; the first one is used.
	 */
	public String[] getParentClassNamesArray() {
		// The default has no parents, so ParentChecker reports no parent as reachable.
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		// The title as currently set, for example by setToolbarTitle.
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}
}
