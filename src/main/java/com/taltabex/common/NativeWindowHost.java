/*
 * Shows a native-described window as a Dialog that holds a BottomPanelView. Size, flags, handle,
 * centering and shadow mode are read through native getters from the windowCreateInfo pointer.
 * Those values choose auto, explicit or full-screen sizing, the window style and the gravity. The
 * dialog is dismissed when its nTrackBaseActivity is destroyed. On dismiss, a popup that did not
 * request its own destroy has its native window destroyed.
 */
package com.taltabex.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.taltabex.studio.BottomPanelView;
import com.taltabex.studio.StudioActivity;
import com.taltabex.tuner.R;

public class NativeWindowHost
{
   /**
    * Bit in the native flags; when set, the key listener consumes the back key so the dialog does
    * not cancel.
    */
   final int WindowFlagsPreventBackCancel				= 0x00000004;
   
   native int 	GetWindowWidthFromCreateInfo(long windowCreateInfo);
   native int 	GetWindowHeightFromCreateInfo(long windowCreateInfo);
   native int 	GetFlagsFromCreateInfo(long windowCreateInfo);
   native long	GetWindowHWNDFromCreateInfo(long windowCreateInfo);
   native int 	GetWindowCenteringFromCreateInfo(long windowCreateInfo);
   native int 	GetWantNoShadowFromCreateInfo(long windowCreateInfo);
   
   native void DestroyNativePopupWindowOnDismiss(long windowHwnd);
   
   public void Display(Context context, int whichWindow, long windowCreateInfo, View anchor)
   {
		 BottomPanelView view = new BottomPanelView(context, whichWindow, null, windowCreateInfo);
		 
		 int width = GetWindowWidthFromCreateInfo(windowCreateInfo);
		 int height = GetWindowHeightFromCreateInfo(windowCreateInfo);
		 int centering = GetWindowCenteringFromCreateInfo(windowCreateInfo);
		 int wantNoShadow = GetWantNoShadowFromCreateInfo(windowCreateInfo);
		 int flags = GetFlagsFromCreateInfo(windowCreateInfo);
		 
		 int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		 int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		 
		 // Size -1 by -1 means auto size and -2 by -2 means full screen. Any other negative
		 // dimension only falls back to the screen size. For example, auto size on a 1080x1920
		 // screen gives 972x1728, because the compound *= truncates back to int.
		 final boolean wantAutoSize = width == -1 && height == -1;
		 final boolean wantFullScreen = width == -2 && height == -2;
		 final boolean preventBackCancel = ((flags & WindowFlagsPreventBackCancel) != 0);
		 
		 width = width < 0 ? screenWidth : width;
		 height = height < 0 ? screenHeight : height;
		 		 
		 if (wantAutoSize)
		 {
			 width *= 0.9; //Smaller margin
			 height *= 0.9;
		 }
		 else if (wantFullScreen)
		 {
			 // Full screen casts the context to Activity, so this path needs an Activity context.
			 // getRealSize gives the whole display, including areas that displayMetrics leaves
			 // out.
			 Display display = ((Activity)context).getWindow().getWindowManager().getDefaultDisplay();
			 
			 if (display != null)
			 {
				Point size = new Point(0,0);
				display.getRealSize(size);
				
				width = size.x;
				height = size.y;
			 }
		 }
		 
		 RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,height);
		 
		 if (!wantFullScreen)
		 {
			 view.setMinimumHeight(height);
			 view.setMinimumWidth(width);
		 }

		 if (wantAutoSize)
			 layoutParams.setMargins(RenderingUtils.DipToPix(50), RenderingUtils.DipToPix(50), RenderingUtils.DipToPix(50), RenderingUtils.DipToPix(50));
		 else
			 layoutParams.setMargins(0,0,0,0);

		 view.setLayoutParams(layoutParams);
		 
		 final Dialog popup = (wantFullScreen) ? 
				 new FullScreenDialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) : 
					new FullScreenDialog(context);
		 
		 view.parentPopup = popup;
		 popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 popup.setContentView(view);

		 popup.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		 popup.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		 // wantNoShadow above 0 removes the dim and makes the background transparent, below 0
		 // makes the window a sub-panel, and 0 does neither.
		 if (wantNoShadow > 0)
		 {
			 popup.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			 popup.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		 }

		 if (!wantFullScreen)
			 popup.getWindow().getAttributes().windowAnimations = R.style.NativePopupAnimation;
    	     
		 popup.getWindow().setDimAmount(0.0f);

		 if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && wantNoShadow > 0)
			 popup.getWindow().setElevation(10.0f);

		 if (wantNoShadow < 0)
			 popup.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);

		 final long windowHwnd = GetWindowHWNDFromCreateInfo(windowCreateInfo);
		 
		 // Dismisses the popup when the hosting activity is destroyed. It is registered only for
		 // nTrackBaseActivity contexts and removed again on dismiss.
		 final nTrackBaseActivity.ActivityDestroyListener listener = new nTrackBaseActivity.ActivityDestroyListener()
		 {
			 @Override
			 public void OnActivityDestroyed(Activity activity)
			 {
				 if (popup != null && popup.isShowing())
					 popup.dismiss();
			 }
		 };
		
		 popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (context instanceof nTrackBaseActivity)
					((nTrackBaseActivity)context).RemoveActivityDestroyListener(listener);
				
				// Native destruction is skipped when the view already asked to be destroyed, so it
				// does not happen twice for one window.
				if (whichWindow == StudioActivity.AndroidJavaWindowTypePopup && !view.requestedDestroy)
					DestroyNativePopupWindowOnDismiss(windowHwnd);
			}
		});
		 
		 popup.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consume the back key when back-cancel is prevented
				if (preventBackCancel && keyCode == KeyEvent.KEYCODE_BACK)
					return true;
				return false;
			}
		});
		 
		 popup.show();
		 
	    // Centering 0 leaves the gravity alone, -1 moves the window left, and any other value
	    // moves it right.
	    if (centering != 0)
	    {
    		popup
    		.getWindow()
    		.setGravity(centering == -1 ? Gravity.LEFT : Gravity.RIGHT);
	    }
	    
		 //Change width again after showing
		 popup.getWindow().setLayout(width, height);
		 
		 if (context instanceof nTrackBaseActivity)
			 ((nTrackBaseActivity)context).AddActivityDestroyListener(listener);
   }
  
}
