// Stand-in for androidx.fragment's Fragment: the library is served only as an AAR, which a Maven
// build can't link. Only the members that the app calls.
package androidx.fragment.app;

import android.os.Bundle;

public class Fragment {

	/** State saved from an earlier fragment, to start a new one from. */
	public static class SavedState {
		final Bundle state;

		public SavedState(Bundle state) {
			this.state = state;
		}
	}

	private Bundle arguments;
	private Bundle savedFragmentState;

	public void setArguments(Bundle args) {
		arguments = args;
	}

	public final Bundle getArguments() {
		return arguments;
	}

	public void setInitialSavedState(SavedState state) {
		savedFragmentState = (state == null) ? null : state.state;
	}
}
