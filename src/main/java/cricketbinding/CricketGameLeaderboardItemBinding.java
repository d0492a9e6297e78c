/*
 * Data binding for the cricket_game_leaderboard_item layout. The constructor only hands the
 * component and root view to ViewDataBinding with zero local fields, so no views are exposed.
 */
package cricketbinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/** Binding of layout {@code cricket_game_leaderboard_item}, which binds no views. */
public class CricketGameLeaderboardItemBinding extends ViewDataBinding {
    public CricketGameLeaderboardItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
    }
}
