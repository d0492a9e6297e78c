/*
 * Gives typed access to the views of the merge layout bridge_view. inflate adds the layout's
 * children straight into the caller's parent, and the private constructor then finds each view by
 * id under that parent, which getRoot returns.
 */
package bridgebinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import bridge.R;

import com.torrarex.bridge.BridgeWebView;

/** View binding of the {@code <merge>} layout {@code bridge_view}. */
public final class BridgeViewBinding {
    @NonNull
    private final View rootView;

    @NonNull
    public final FrameLayout overlay;

    @NonNull
    public final ImageView overlayIcon;

    @NonNull
    public final ProgressBar overlayProgress;

    @NonNull
    public final ImageView overlayReload;

    @NonNull
    public final BridgeWebView webView;

    /**
     * Each lookup searches the subtree under rootView, so the layout's children must already be
     * attached when this runs.
     */
    private BridgeViewBinding(@NonNull View rootView) {
        this.rootView = rootView;
        this.overlay = rootView.findViewById(R.id.overlay);
        this.overlayIcon = rootView.findViewById(R.id.overlay_icon);
        this.overlayProgress = rootView.findViewById(R.id.overlay_progress);
        this.overlayReload = rootView.findViewById(R.id.overlay_reload);
        this.webView = rootView.findViewById(R.id.web_view);
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    /** Inflates the layout into {@code parent}, which becomes the root. */
    @NonNull
    public static BridgeViewBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // A merge layout has no root of its own, so its children are attached to parent here and
        // the returned view is not needed.
        inflater.inflate(R.layout.bridge_view, parent);
        return new BridgeViewBinding(parent);
    }
}
