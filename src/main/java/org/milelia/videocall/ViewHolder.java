/*
 * Groups the name, length and size text views and the icon and spinner image views of one row.
 */
package org.milelia.videocall;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
	
	TextView name;
	TextView length;
	TextView size;
	ImageView icon;
	ImageView dynamicSpinner;
	
	
}
