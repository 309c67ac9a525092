/*
 * Shows a long toast banner across the top of the screen with a message, and optionally an image,
 * using a layout looked up by name in the host app's package. Both overloads return early when the
 * notification panel setting is off or a console controller is visible. Otherwise they inflate the
 * layout, set the text in the normal typeface from BDArenaUISettings, and show the toast.
 */
package com.calrolin.bdarenaconnector;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrolin.bdarenaconnector.core.BDArenaSettings;
import com.calrolin.bdarenaconnector.modules.BDArenaConsoleController;

public class BDArenaNotificationsManager
{
	/**
	 * BDArenaConnector creates one instance in its constructor and returns it from
	 * getNotificationsManager.
	 */
	protected BDArenaNotificationsManager() {}
	
	public void showAuthBadgeWithText(Context context, String text)
	{
		if(!BDArenaSettings.showsNotificationPanel())
			return;
		
        // The null check comes first so isVisible is never called on a missing controller; no
        // badge is shown over a visible console.
        if(BDArenaConsoleController.getInstance() != null)
            if(BDArenaConsoleController.getInstance().isVisible())
                return;
            
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                        
	    // Resource ids are resolved by name at runtime, so a layout or view id missing from the
	    // app package gives id 0 and inflation or lookup fails.
	    RelativeLayout layout = (RelativeLayout) inflater.inflate(
	        context.getResources().getIdentifier("bdarenaconnector_welcome_toast_layout", "layout", context.getPackageName()),
	        null
	    );
	                        
	    TextView textView = (TextView) layout.findViewById(context.getResources().getIdentifier("welcomeTextView", "id", context.getPackageName()));
	    textView.setText(text);
	    textView.setTypeface(BDArenaUISettings.getNormalTypeface());
	    
	    Toast toast = new Toast(context);
	    toast.setDuration(Toast.LENGTH_LONG);
	    // FILL_HORIZONTAL with TOP stretches the toast to full width at the top edge, with zero
	    // offsets.
	    toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 0);
	    toast.setView(layout);
		toast.show();
			
	}


    public void showAuthBadgeWithText(Context context, String text, Drawable drawable)
    {
		if(!BDArenaSettings.showsNotificationPanel())
			return;

        if(BDArenaConsoleController.getInstance() != null)
            if(BDArenaConsoleController.getInstance().isVisible())
                return;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout layout = (RelativeLayout) inflater.inflate(
            context.getResources().getIdentifier("bdarenaconnector_welcome_toast_layout", "layout", context.getPackageName()),
            null
        );

        TextView textView = (TextView) layout.findViewById(context.getResources().getIdentifier("welcomeTextView", "id", context.getPackageName()));
        textView.setText(text);
        textView.setTypeface(BDArenaUISettings.getNormalTypeface());

        // Only this overload sets the image; the text-only overload leaves the layout's default
        // image in place.
        ImageView avatarView = (ImageView) layout.findViewById(context.getResources().getIdentifier("imageView", "id", context.getPackageName()));
        avatarView.setImageDrawable(drawable);

        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 0);
        toast.setView(layout);
        toast.show();

    }

}
