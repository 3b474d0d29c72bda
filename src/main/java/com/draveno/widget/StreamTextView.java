package com.draveno.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for the text of a stream item, inflated from layouts.
 */
public class StreamTextView extends TextView {

    public StreamTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
