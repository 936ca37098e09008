/*
 * Turns touches on a RecyclerView into item click and long-click callbacks. Every touch passes
 * through onInterceptTouchEvent, which feeds a GestureDetector and finds the row under the finger.
 * A tap reports a click when the finger lifts, while a long press is reported from the detector's
 * own callback.
 */
package com.ixvetra.master;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

  private GestureDetector gestureDetector;
  private OnItemClickListener listener;

  public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final OnItemClickListener listener) {
    this.listener = listener;
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        // Returning true makes gestureDetector.onTouchEvent report true on the lifting event of a
        // tap, and that is the only event the click path reacts to.
        return true;
      }

      @Override
      public void onLongPress(MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child != null && listener != null) {
          listener.onItemLongClick(child, recyclerView.getChildPosition(child));
        }
      }
    });
  }


  @Override
  public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

    View child = rv.findChildViewUnder(e.getX(), e.getY());
    if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
      listener.onItemClick(child, rv.getChildPosition(child));
    }
    // Returning false never claims the gesture, so rows and scrolling keep their touches and
    // onTouchEvent here is not called.
    return false;
  }

  @Override
  public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

  }

  @Override
  public void onTouchEvent(RecyclerView rv, MotionEvent e) {

  }

  public interface OnItemClickListener {
    void onItemClick(View view, int position);
    void onItemLongClick(View view, int position);
  }
}
