// Stand-in for the data-binding runtime's androidx.databinding.DataBindingComponent, which is not
// served here: the component handed to the mapper and the bindings.
package androidx.databinding;

public interface DataBindingComponent {
}
