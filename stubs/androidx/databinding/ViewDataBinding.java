// Stand-in for the data-binding runtime's androidx.databinding.ViewDataBinding, which is not served
// here: the base of the binding classes, with the constructor that they call.
package androidx.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
    }
}
