package com.evvafen.smartrecorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The wave's surface on the recording screen. RecordActivity's draw loop runs while isItOk is
 * set and draws through holder, the view's own holder.
 */
public class MySurfaceView extends SurfaceView {
    public boolean isItOk;
    public SurfaceHolder holder;

    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = getHolder();
    }
}
