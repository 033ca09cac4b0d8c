/*
 * A horizontal scroll view that takes every touch gesture for itself. The base class still sees
 * each event, but the view always reports interception, so its child views never receive touches.
 */
package ru.prinenia.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import ru.prinenia.Target;

public final class ImageScrollView extends HorizontalScrollView implements Target {

	public ImageScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImageScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageScrollView(Context context) {
		super(context);
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent ev) {
		// The base call is kept so that HorizontalScrollView still tracks its drag and scroll
		// state, even though its return value is ignored.
		super.onInterceptTouchEvent(ev);
		return true;// этот флаг сообщает программе что есть перехват действия.
	}
}
