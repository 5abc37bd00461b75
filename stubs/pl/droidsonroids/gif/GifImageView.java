// Stand-in for android-gif-drawable's GifImageView: the served library decodes GIFs with its own
// native code, which cannot load on the Robolectric host (its GifDrawable fails to initialise).
// A plain ImageView; Android's own decoder shows the GIF's first frame.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
