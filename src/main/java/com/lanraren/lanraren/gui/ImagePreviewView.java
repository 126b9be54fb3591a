/*
 * Frame layout for one grid cell that toggles its child progress bar and sets its height equal to
 * its measured width, which keeps the cells square.
 */
package com.lanraren.lanraren.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lanraren.lanraren.R;

public class ImagePreviewView extends FrameLayout {
	public ImagePreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public void setProgressBarVisible(boolean visible) {
        ((ProgressBar) findViewById(R.id.activityIndicator)).setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        // The spinner stays hidden until getView starts a load.
        setProgressBarVisible(false);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // For example, a cell 300 wide measures as 300 by 300.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

	public ImagePreviewView(Context context) {
		super(context);
	}
}
