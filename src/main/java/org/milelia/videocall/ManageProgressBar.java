package org.milelia.videocall;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One process-wide dialog, built with the context of the caller that shows it. hideDialog
 * dismisses and drops it, so no closed activity keeps its window, and the next showDialog builds
 * it again for its own activity.
 */
public class ManageProgressBar {

	public static ProgressDialog progress;
	 
	    public static void showDialog(Context context) {
	        if (progress == null) {
	        	progress = new ProgressDialog(context);
	            progress.setMessage("");
	            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            progress.setIndeterminate(true);
	            progress.show();
	        } else {
	        	progress.show();
	        }
	    }
	 
	    public static void hideDialog() {
	    	if (progress != null) {
	    		progress.dismiss();
	    		progress = null;
	        }
	    }
	
}
