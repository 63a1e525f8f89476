// Stand-in for androidx.fragment's FragmentTransaction (served only as an AAR): adds and removes
// tagged fragments of its manager when committed.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {

	private final FragmentManager manager;
	private final List<Runnable> ops = new ArrayList<Runnable>();

	FragmentTransaction(FragmentManager manager) {
		this.manager = manager;
	}

	public FragmentTransaction add(int containerViewId, final Fragment fragment, final String tag) {
		ops.add(() -> manager.fragments.put(tag, fragment));
		return this;
	}

	public FragmentTransaction remove(final Fragment fragment) {
		ops.add(() -> manager.fragments.values().remove(fragment));
		return this;
	}

	public int commit() {
		for (Runnable op : ops)
			op.run();
		return 0;
	}
}
