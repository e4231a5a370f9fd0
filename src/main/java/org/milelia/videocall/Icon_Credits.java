/*
 * Shows a credits screen whose text ends in two tappable links, each opening a web address through
 * an ACTION_VIEW intent. Both the back button and onBackClick reopen Settings and finish this
 * activity.
 */
package org.milelia.videocall;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public class Icon_Credits extends Activity{
	TextView credits_text;
	/**
	 * Plain prefix of the credits text; the first link text is appended directly after it.
	 */
	String info = "Alex Sample, Freepik, Google, Icomoon, Jordan Example,Vaadin, Webalys and Casey from ";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credits);
		
		credits_text = (TextView) findViewById(R.id.credits_info);
		customTextView(credits_text);
	}
	
	public void onBackClick(@SuppressWarnings("unused") View view){
		Intent intrnt = new Intent(Icon_Credits.this, Settings.class);
		startActivity(intrnt);
		finish();
	}
	
	 private void customTextView(TextView view) {
	   
		 // Both spans share one ACTION_VIEW intent, and each click sets that intent's data just
		 // before starting it.
		 final Intent i = new Intent(Intent.ACTION_VIEW);
	        //SpannableStringBuilder is used to append subsequent addition of string into a single string
	        SpannableStringBuilder spanTxt = new SpannableStringBuilder(info);
	        spanTxt.append("www.flaticon.com");

	        // The span starts at the builder's length minus the link text's length, so it covers
	        // exactly the characters just appended.
	        spanTxt.setSpan(new ClickableSpan() {

	            @Override
	            public void onClick(View widget) {
		            String url = "http://www.flaticon.com";
		            i.setData(Uri.parse(url));
		            startActivity(i);

	            }
	        }, spanTxt.length() - "www.flaticon.com".length(), spanTxt.length(), 0);
	        
	        spanTxt.append(" - licensed by ");
		        spanTxt.append("CC 3.0");

		        spanTxt.setSpan(new ClickableSpan() {

		            @Override
		            public void onClick(View widget) {
			            String url = "https://creativecommons.org/licenses/by-nc/3.0/us/";
			            i.setData(Uri.parse(url));
			            startActivity(i);

		            }
		        }, spanTxt.length() - "CC 3.0".length(), spanTxt.length(), 0);
	        // LinkMovementMethod makes the ClickableSpans respond to taps; without it the text is
	        // shown but clicks do nothing.
	        view.setMovementMethod(LinkMovementMethod.getInstance());
	        view.setText(spanTxt, TextView.BufferType.SPANNABLE);
	    }
	 
	 /**
	  * After the default back handling, this reopens Settings and finishes, the same as
	  * onBackClick.
	  */
	 @Override
		public void onBackPressed() {
			super.onBackPressed();
			Intent intrnt = new Intent(Icon_Credits.this, Settings.class);
			startActivity(intrnt);
			finish();
		}
}
