package com.symevio.asseminipulita;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Other {
	
	/**
	 * A bar at the bottom of the activity's content: a message and one button.
	 */
	public static class MessageBar {
		private final Activity activity;
		
		public interface OnMessageClickListener {
			public void onMessageClick();
		}
		
		private MessageBar(Activity activity) {
			this.activity = activity;
		}
		
		public static MessageBar getInstance(Activity activity) {
			return new MessageBar(activity);
		}
		
		/**
		 * Puts the bar into the activity's content once; internetConnection gives it the look of
		 * a connection warning.
		 */
		public void init(Activity activity, boolean internetConnection) {
			ViewGroup content = activity.findViewById(android.R.id.content);
			View bar = content.findViewById(R.id.messageBar);
			if (bar == null) {
				bar = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
				content.addView(bar);
			}
			bar.setBackgroundColor(activity.getResources().getColor(internetConnection ? R.color.messagebar_warning : R.color.messagebar));
		}
		
		/**
		 * Brings the bar to the front; its button hides it and calls the listener, when there is
		 * one. An icon of -1 is none.
		 */
		public void show(String message, String button, int icon, final OnMessageClickListener listener) {
			final View bar = activity.findViewById(R.id.messageBar);
			TextView messageView = bar.findViewById(R.id.mbMessage);
			messageView.setText(message);
			messageView.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
			
			TextView buttonView = bar.findViewById(R.id.mbButton);
			buttonView.setText(button);
			buttonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bar.setVisibility(View.GONE);
					if (listener != null) {
						listener.onMessageClick();
					}
				}
			});
			
			bar.setVisibility(View.VISIBLE);
			bar.bringToFront();
		}
	}
}
