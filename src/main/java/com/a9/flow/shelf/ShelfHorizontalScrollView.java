/*
 * Horizontal scroll view that reports when scrolling has come to rest by polling its scroll
 * offset. startScrollerTask records the current X offset and schedules a check. The check fires
 * the listener if the offset has not changed; otherwise it records the new offset and checks
 * again. Nothing starts the polling by itself, so callers must invoke startScrollerTask.
 */
package com.a9.flow.shelf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ShelfHorizontalScrollView extends HorizontalScrollView {

	public interface OnScrollStoppedListener{  
		void onScrollStopped();  
	}  
	private int m_initialPosition;  
	private int m_newCheck = 400;  

	private Runnable m_scrollerTask;  
	private OnScrollStoppedListener onScrollStoppedListener;  


	public ShelfHorizontalScrollView(Context context) {
		super(context);
		init();
	}
	public ShelfHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public ShelfHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	private void init() {
		m_scrollerTask = new Runnable() {         
			@Override  
			public void run() {  

				int newPosition = getScrollX();  
				// Example: offset 120 at start and 300 after 400 ms reschedules the check; 300
				// again at the next check counts as stopped.
				if(m_initialPosition - newPosition == 0){//has stopped  

					if(onScrollStoppedListener!=null){  

						onScrollStoppedListener.onScrollStopped();  
					}  
				}else{  
					m_initialPosition = getScrollX();  
					ShelfHorizontalScrollView.this.postDelayed(m_scrollerTask, m_newCheck);  
				}  
			}   
		};  
	}


	public void setOnScrollStoppedListener(OnScrollStoppedListener listener){  
		onScrollStoppedListener = listener;  
	}  

	public  void startScrollerTask(){  
		m_initialPosition = getScrollX();  
		ShelfHorizontalScrollView.this.postDelayed(m_scrollerTask, m_newCheck);   
	}
}
