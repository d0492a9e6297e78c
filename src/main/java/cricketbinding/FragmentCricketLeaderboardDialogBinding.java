/*
 * Data binding for the fragment_cricket_leaderboard_dialog layout. Its constructor passes the
 * component and root view on to ViewDataBinding with zero local fields and keeps no views.
 */
package cricketbinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/** Binding of layout {@code fragment_cricket_leaderboard_dialog}, which binds no views. */
public class FragmentCricketLeaderboardDialogBinding extends ViewDataBinding {
    public FragmentCricketLeaderboardDialogBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
    }
}
