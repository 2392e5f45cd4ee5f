/*
 * Sits around the map view and reports first-finger down and up touches to the hosting Context.
 * The two interfaces are checked separately on every event, so an Activity can implement only the
 * one it needs.
 */
package br.com.draroren.ziptaxi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps the map in a layout and tells its Activity (the Context, when it implements the
 * interfaces below) when a finger touches the map and when it is lifted. The touch goes on to
 * the map as usual.
 */
public class TouchableWrapper extends FrameLayout {

	public interface TouchActionDown {
		void onTouchDown(MotionEvent event);
	}

	public interface TouchActionUp {
		void onTouchUp(MotionEvent event);
	}

	public TouchableWrapper(Context context) {
		super(context);
	}

	public TouchableWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Moves and cancels are not reported, so a gesture that ends in ACTION_CANCEL produces a
		// down call with no matching up call.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getContext() instanceof TouchActionDown)
				((TouchActionDown) getContext()).onTouchDown(event);
			break;
		case MotionEvent.ACTION_UP:
			if (getContext() instanceof TouchActionUp)
				((TouchActionUp) getContext()).onTouchUp(event);
			break;
		}
		// The event is always passed on, so the listeners only observe touches and never consume
		// them.
		return super.dispatchTouchEvent(event);
	}
}
