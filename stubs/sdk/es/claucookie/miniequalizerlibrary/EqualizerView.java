// Plain stand-in for the mini equalizer view library, which is not served: a solid bar, green
// while it animates and grey when stopped.
package es.claucookie.miniequalizerlibrary;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class EqualizerView extends View {

    public EqualizerView(Context context) {
        this(context, null);
    }

    /**
     * Custom attributes such as foregroundColor are ignored here, unlike the library.
     */
    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.GRAY);
    }

    public void animateBars() {
        setBackgroundColor(Color.GREEN);
    }

    public void stopBars() {
        setBackgroundColor(Color.GRAY);
    }
}
