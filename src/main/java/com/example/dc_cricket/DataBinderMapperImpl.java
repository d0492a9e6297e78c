/*
 * Maps layout resource ids to binding classes so the data binding framework can build a binding
 * for an inflated view. A static table turns each known resource id into a local code, 1 or 2.
 * getDataBinder looks up that code, checks the root view's tag against the expected layout tag,
 * and constructs the matching binding. Unknown layouts yield null, and collectDependencies
 * supplies one further mapper.
 */
package com.example.dc_cricket;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import cricket.R;

import java.util.ArrayList;
import java.util.List;

import cricketbinding.CricketGameLeaderboardItemBinding;
import cricketbinding.FragmentCricketLeaderboardDialogBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
    private static final int LAYOUT_CRICKETGAMELEADERBOARDITEM = 1;

    private static final int LAYOUT_FRAGMENTCRICKETLEADERBOARDDIALOG = 2;

    /**
     * Sized for the two entries put in the static block below.
     */
    private static final SparseIntArray layoutIds = new SparseIntArray(2);

    static {
        layoutIds.put(R.layout.cricket_game_leaderboard_item, LAYOUT_CRICKETGAMELEADERBOARDITEM);
        layoutIds.put(R.layout.fragment_cricket_leaderboard_dialog, LAYOUT_FRAGMENTCRICKETLEADERBOARDDIALOG);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // SparseIntArray.get returns 0 for an absent key, so local codes start at 1 and the > 0
        // test means the layout belongs to this mapper.
        int localizedLayoutId = layoutIds.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = view.getTag();
            // For a known layout, a missing tag is an error rather than a null result.
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case  LAYOUT_CRICKETGAMELEADERBOARDITEM: {
                    // A view tagged with a different string, such as one for another layout, fails
                    // this match and reaches the exception below.
                    if ("layout/cricket_game_leaderboard_item_0".equals(tag)) {
                        return new CricketGameLeaderboardItemBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for cricket_game_leaderboard_item is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTCRICKETLEADERBOARDDIALOG: {
                    if ("layout/fragment_cricket_leaderboard_dialog_0".equals(tag)) {
                        return new FragmentCricketLeaderboardDialogBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_cricket_leaderboard_dialog is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Null or empty arrays return before any lookup or tag check.
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = layoutIds.get(layoutId);
        if(localizedLayoutId > 0) {
            // Only the first view's tag is read.
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }
}
