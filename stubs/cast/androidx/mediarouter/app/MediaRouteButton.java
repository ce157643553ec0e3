package androidx.mediarouter.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Stand-in for androidx.mediarouter's MediaRouteButton (the library is not served): a plain button
 * that CastButtonFactory links to the Cast stand-in; a tap acts as the user picking the Cast device
 * (or, while casting, stopping it) in the route dialogs.
 */
public class MediaRouteButton extends ImageButton {
    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(android.R.drawable.ic_menu_share);
        setContentDescription("Cast");
    }
}
