/*
 * Waits about 100 ms on a worker thread started by DrawerController.scrollToEnd, then posts
 * ScrollToEndAction through the given handler so that the scroll runs on the handler's thread.
 */
package com.cv.filemanager.smb;

import android.os.Handler;
import android.widget.HorizontalScrollView;

class ScrollToEndTask implements Runnable {
	final Handler		handler;
	final HorizontalScrollView	view;
	
	ScrollToEndTask(DrawerController controller,Handler handler, HorizontalScrollView view){
		this.handler = handler;
		
		this.view = view;
	}

	@Override
	public void run() {
		try {
		    Thread.sleep(100);
		} catch (InterruptedException ignored) {}

		handler.post( new ScrollToEndAction(this));
	}

}
