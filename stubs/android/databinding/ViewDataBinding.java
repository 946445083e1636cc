// Stand-in for the Android data binding library's ViewDataBinding: a plain base holding the
// bound layout's root view (getRoot) and setVariable, which a binding overrides for the variables
// it has; this base has none and returns false.
package android.databinding;

import android.view.View;

public class ViewDataBinding {
	private final View root;

	protected ViewDataBinding(View root) {
		this.root = root;
	}

	public View getRoot() {
		return root;
	}

	/**
	 * Returns false for every id here, whereas in the library this method is abstract.
	 */
	public boolean setVariable(int variableId, Object value) {
		return false;
	}
}
