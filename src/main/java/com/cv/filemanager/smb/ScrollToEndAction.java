/*
 * Scrolls the task's HorizontalScrollView fully right; ScrollToEndTask posts it to the UI thread
 * after a delay.
 */
package com.cv.filemanager.smb;

import android.widget.HorizontalScrollView;

class ScrollToEndAction implements Runnable {
	final ScrollToEndTask task;
	ScrollToEndAction(ScrollToEndTask task){
		this.task = task;
		
	}
	@Override
	public void run() {
			task.view.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
		
	}

}
