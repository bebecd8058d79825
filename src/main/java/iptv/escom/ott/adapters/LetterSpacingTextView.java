package iptv.escom.ott.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view of a PIN field, whose slots are spaced out by setLetterSpacing.
 */
public class LetterSpacingTextView extends TextView {

    public LetterSpacingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Callers give the spacing in hundredths of an em (15 = 0.15 em); the platform counts whole
     * ems, with which 15 would push the four slots far off the screen.
     */
    @Override
    public void setLetterSpacing(float letterSpacing) {
        super.setLetterSpacing(letterSpacing / 100);
    }
}
