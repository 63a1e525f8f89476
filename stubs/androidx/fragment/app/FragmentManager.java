// Stand-in for androidx.fragment's FragmentManager (served only as an AAR): it keeps the fragments
// that committed transactions added, by tag.
package androidx.fragment.app;

import java.util.HashMap;
import java.util.Map;

public class FragmentManager {

	final Map<String, Fragment> fragments = new HashMap<String, Fragment>();

	public Fragment findFragmentByTag(String tag) {
		return fragments.get(tag);
	}

	public FragmentTransaction beginTransaction() {
		return new FragmentTransaction(this);
	}
}
