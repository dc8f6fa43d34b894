/*
 * A SurfaceView base class that ties an Android surface to a native root window handle. The
 * surface callbacks run on the UI thread: they record the size and format, raise a native
 * pending-surface counter, and queue a handler through PerformActionOnThread.Serialize. The
 * handlers call the subclass's OnSurfaceCreated, OnSurfaceChanged or OnSurfaceDestroyed, store the
 * handle that comes back, and lower the counter after a create or change. The handle is shared
 * with a SurfaceTouchListener, which receives touches, generic motion and most key events. The
 * view's screen position is pushed to native code after surface changes and finished animations.
 */
package com.taltabex.common;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.taltabex.studio.ListPopupMenuNative;

import java.util.ArrayList;

public abstract class NativeView extends SurfaceView implements SurfaceHolder.Callback
{
    public static final int nTrackTransitionMs = 125;
	 //Members
	 protected long nativeRootWindowPtr			= 0;
    
    boolean isSurfaceCreated = false;

    Surface theSurface = null;
    
    int reenter = 0;
    /**
     * The -1 and -999 sentinels mean no surface; handleSurfaceDestroyed restores them.
     */
    int lastWidth = -1;
    int lastHeight = -1;
    int lastFormat = -999;
    
    //Methods 
    abstract protected long OnSurfaceChanged(Surface surface, int width, int height, int format, long nativeRootWindowPtr);
    abstract protected long OnSurfaceCreated(Surface surface, int width, int height, int format);
    abstract protected void OnSurfaceDestroyed(long nativeRootWindowPtr);
    
    protected void AfterNativeViewCreated() { }
    protected void AfterNativeViewChanged() { }
    
    /**
     * Returns 0 between a surface destroy and the next create, even when the field still holds an
     * old handle.
     */
    protected long GetNativeRootWindowPtr()  { if (!isSurfaceCreated) return 0; return nativeRootWindowPtr; }
    
    private native long NativeSetViewAbsolutePosition(int x, int y, long nativeRootWindowPtr);
    
    private SurfaceTouchListener touchListener = null;
    
    public void SetGesturesEnabled(boolean value) { touchListener.SetGestureDetection(value); }
    
    public void SetPinchDetectionModeEnabled(boolean value) { touchListener.SetPinchDetectionModeEnabled(value); }
    
    public void UpdateAbsolutePosition()
    {
        int[] arr = new int[2];
        this.getLocationOnScreen(arr);
        NativeSetViewAbsolutePosition(arr[0], arr[1], this.nativeRootWindowPtr);
    }
    
    /**
     * Packs the on-screen position into one long, with y in the high 32 bits and x in the low 32.
     * For example, x=10 and y=20 gives (20<<32)|10. The 0xFFFFFFFFL mask stops a negative x from
     * sign-extending over the y bits; x=-1 fills only the low word.
     */
    public long GetRootPosition()
    {
        int[] arr = new int[2];
        this.getLocationOnScreen(arr);
        long  result = arr[1];
              result <<= 32;
        result |= arr[0] & 0xFFFFFFFFL;
        
        return result;
    }
    
    public void EnableVerticalSplit(int offset)
    {
        this.touchListener.EnableVerticalSplit(offset);
    }
    
    public void DisableVerticalSplit()
    {
        this.touchListener.DisableVerticalSplit();
    }
    
     public NativeView(Context context) {
       super(context);
       Init(); 
     }
     public NativeView(Context context, AttributeSet attrs, int defStyle) {
       super(context, attrs, defStyle);
       Init(); 
     }
     public NativeView(Context context, AttributeSet attrs) {
       super(context, attrs);
       Init(); 
     }
     
     private void Init()
     {
       // Gesture detection starts off, so only SetGesturesEnabled(true) turns it on.
       touchListener = new SurfaceTouchListener(this.getContext(), this);
       touchListener.SetGestureDetection(false);
       setOnTouchListener(touchListener);
       setHapticFeedbackEnabled(false);
       setClickable(true);

		 //Need focus and key handling through java
		 //==================================================
		 setFocusable(true);
		 setFocusableInTouchMode(true);

       // Registers this view for the surfaceCreated, surfaceChanged and surfaceDestroyed callbacks
       // below.
       getHolder().addCallback(this);
    }
     
     /**
      * Index i is read from labels, icons and tagData together, so icons and tagData need at least
      * labels.length entries or the loop throws ArrayIndexOutOfBoundsException. The three arrays
      * are copied into lists because SetItems takes lists.
      */
     public void ShowContextMenu(int centerX, int bottomY, String[] labels, int[] icons, long[] tagData, int selectedItemIndex, boolean enabled, int highlightItemOrder)
     {
		  ArrayList<String> labelList = new ArrayList<String>();
		  ArrayList<Integer> iconList = new ArrayList<Integer>();
		  ArrayList<Long> tagDataList = new ArrayList<Long>();
        
    	     for (int i = 0; i < labels.length; i++)
    	     {
    		      labelList.add(labels[i]);
    		      iconList.add(icons[i]);
    		      tagDataList.add(tagData[i]);
    	     }

    	     ListPopupMenuNative popup = new ListPopupMenuNative(this);
    	     popup.SetItems(labelList, iconList, tagDataList);
    	     popup.SetSelectedItem(selectedItemIndex);
    	     popup.SetPositionInsideAnchor(centerX, bottomY);
             popup.highlightItemOrder = highlightItemOrder;
    	     popup.Show(enabled);
    	     
     }
     
     public void SetEatNextTouchUp(boolean value)
     {
    	 touchListener.SetEatNextTouchUp(value);
     }
     
     public void OnRestoreRequested() { }
     public void OnMaximizeRequested() { }
     public void OnMinimizeRequested() { }
     public void OnMinimizeForDrag() { }
     /**
      * The position is refreshed before native code is told, so that code sees where the view
      * ended up after the animation.
      */
     public void OnAnimationFinished() { UpdateAbsolutePosition(); NativeOnAnimationFinished(nativeRootWindowPtr); }
     public void OnSetGeometryRequested(int x, int y, int width, int height, int currentVirtualDesktopAreaBottom, int virtualDesktopAreaBottom){}
     public void OnDestroyRequested() { }
      
     private native void PendingSurfaceMessage(int delta);
     
     private native void NativeOnAnimationFinished(long nativeRootWindowPtr);

     public void ResetNativeRootWindowPtr()
     {
    		nativeRootWindowPtr = 0;       
     }
     
     void LogKey(int action, int keyCode, KeyEvent evt)
     {
    	 String str = action == KeyEvent.ACTION_DOWN ? "onKeyDown: " : "onKeyUp: ";
    	 
    	 String ctrl = evt.isCtrlPressed() ? " CTRL " : " NOCTRL ";
    	 String alt = evt.isAltPressed() ? " ALT " : " NOALT ";
    	 String shift = evt.isShiftPressed() ? " SHIFT " : " NOSHIFT ";
    	 
    	 Log.d("KEYBOARD", str + Integer.toString(keyCode) + ctrl + alt + shift);
     }
     
     @Override
     public boolean onKeyDown(int keyCode, KeyEvent event)
     {
         // Home, call, BUTTON_16 and the volume keys go straight to default handling and are
         // neither logged nor sent to native code.
         switch (keyCode)
         {
         case KeyEvent.KEYCODE_HOME:
        	 return super.onKeyDown(keyCode, event);
         case KeyEvent.KEYCODE_BACK:
        	 // A back key from a mouse is swallowed on key down; its action happens on key up as a
        	 // right click.
        	 if (event.getSource() == InputDevice.SOURCE_MOUSE)
        		 return true;
        	 return super.onKeyDown(keyCode, event);
         case KeyEvent.KEYCODE_CALL:
         case KeyEvent.KEYCODE_BUTTON_16:
         case KeyEvent.KEYCODE_VOLUME_DOWN:
         case KeyEvent.KEYCODE_VOLUME_UP:
        	 return super.onKeyDown(keyCode, event);
         }
         
         LogKey(KeyEvent.ACTION_DOWN, keyCode, event);
         
         if (touchListener.DispatchKeyEvent(KeyEvent.ACTION_DOWN, keyCode, event.isShiftPressed(), event.isAltPressed(), event.isCtrlPressed()))
        	 return true;
         
         return super.onKeyDown(keyCode, event);
     }
     
     @Override
     public boolean onKeyUp(int keyCode, KeyEvent event)
     {  
         switch (keyCode)
         {
         case KeyEvent.KEYCODE_HOME:
        	 return super.onKeyUp(keyCode, event);
         case KeyEvent.KEYCODE_BACK:
        	 
        	 if (event.getSource() == InputDevice.SOURCE_MOUSE)
        	 {
        		 PointerCoords coords = new PointerCoords();
        		 coords.x = 0.0f;
        		 coords.y = 0.0f;
        		 
        		 // Uses the pointer position last stored by onGenericMotionEvent, so the right
        		 // click lands under the cursor.
        		 if (lastPointer != null) //Sync with cursor position
        			 coords = lastPointer;
        		 
        		 touchListener.DispatchRightMouseClick(coords, (short) 0, 0);
        		 return true;
        	 }
        	 else
        		 return super.onKeyUp(keyCode, event);
         case KeyEvent.KEYCODE_CALL:
         case KeyEvent.KEYCODE_BUTTON_16:
         case KeyEvent.KEYCODE_VOLUME_DOWN:
         case KeyEvent.KEYCODE_VOLUME_UP:
        	 return super.onKeyUp(keyCode, event);
         }
         
         LogKey(KeyEvent.ACTION_UP, keyCode, event);
         
         if (touchListener.DispatchKeyEvent(KeyEvent.ACTION_UP, keyCode, event.isShiftPressed(), event.isAltPressed(), event.isCtrlPressed()))
        	 return true;
         
         return super.onKeyUp(keyCode, event);
     }
     
     
     
     @Override
 	public void surfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {  
    	 Log.i("", "SURF - changed: " + width + "x" + height);

		 // Asks the holder for the app's pixel format when the reported one differs. The native
		 // side is given pixelFormat, while lastFormat records the format the system reported.
		 final int pixelFormat = RenderingUtils.GetPixelFormat();
		 if (format != pixelFormat) holder.setFormat(pixelFormat);

		 final Surface surface = theSurface = holder.getSurface();
		 
		 lastWidth = width;
		 lastHeight = height;
		 lastFormat = format;
		 
		 // Raises the native pending-surface counter before queuing; handleSurfaceChanged lowers
		 // it once the native change is done.
		 PendingSurfaceMessage(1);

		 PerformActionOnThread.Serialize(new PerformActionOnThread.SerializeAction()
		 {
		     public void Run( ) 	{  
		    	   NativeView.runSurfaceChanged(NativeView.this, surface, width, height, pixelFormat); 
		    	}
		 });
		 
 	}

 	@Override
 	public void surfaceCreated(final SurfaceHolder holder) {     
         Log.i("", "SURF - created");     	
         
         Rect r = holder.getSurfaceFrame();
         
         final int format = RenderingUtils.GetPixelFormat();
         // holder.setFormat can re-enter surfaceCreated. The inner call raises reenter again, so
         // the outer call sees a mismatch and returns before queuing, and only the newest call
         // queues native creation.
         final int reenterCopy = ++reenter;

         lastFormat = format;

         holder.setFormat(format);
			if (reenterCopy != reenter) return; //Extra safety
         
         Debug.Assert((this.theSurface = holder.getSurface()) != null);
         final Surface surface = this.theSurface; //Force closure
         
         PendingSurfaceMessage(1);

	 	     PerformActionOnThread.Serialize(new PerformActionOnThread.SerializeAction()
	 	     {
	 	         public void Run( ) 	{ NativeView.runSurfaceCreated(NativeView.this, surface, r, format); }
	 	     });
 	        
 	}

	static public void runSurfaceCreated(NativeView view, Surface surface, Rect r, int format) { view.handleSurfaceCreated(surface, r, format); }

	static public void runSurfaceDestroyed(NativeView view) { view.handleSurfaceDestroyed(); }

	static public void runSurfaceChanged(NativeView view, Surface surface, int width, int height, int format) { view.handleSurfaceChanged(surface, width, height, format); }

	private void handleSurfaceChanged(final Surface surface, final int width, final int height, final int format) {
		UpdateAbsolutePosition();
		this.nativeRootWindowPtr = OnSurfaceChanged(surface, width, height, format, nativeRootWindowPtr);

		AfterNativeViewChanged();
		PendingSurfaceMessage(-1);
	}

	/**
	 * Width and height come from the surface frame captured on the UI thread. isSurfaceCreated
	 * turns true only after OnSurfaceCreated returns, so GetNativeRootWindowPtr returns 0 until
	 * then.
	 */
	private void handleSurfaceCreated(final Surface surface, final Rect r, final int format) {
		Debug.Assert(surface != null);
		nativeRootWindowPtr = OnSurfaceCreated(surface, r.width(), r.height(), format);
		lastWidth = r.width();
		lastHeight = r.height();
		isSurfaceCreated = true;
         
		touchListener.SetNativeRootWindow(nativeRootWindowPtr);

		AfterNativeViewCreated();
		PendingSurfaceMessage(-1);
	}

	/**
	 * Clears the listener's handle and the surface state, but leaves nativeRootWindowPtr as it is
	 * and does not touch the pending-surface counter.
	 */
	private void handleSurfaceDestroyed() {
		OnSurfaceDestroyed(nativeRootWindowPtr);

		isSurfaceCreated = false;
		touchListener.SetNativeRootWindow(0);

		theSurface = null;

		lastWidth = lastHeight = -1;
		lastFormat = -999;
	}

 	@Override
 	public void surfaceDestroyed(SurfaceHolder holder) {
         Log.i("", "SURF - destroyed");
           
 	        PerformActionOnThread.Serialize(new PerformActionOnThread.SerializeAction()
 	        {
 	            public void Run( ) 	{ NativeView.runSurfaceDestroyed(NativeView.this); }
 	        });
 	        
 	} 

     PointerCoords lastPointer = new PointerCoords();
    
	@Override
	public boolean onGenericMotionEvent(MotionEvent ev)
	{
        int action = ev.getActionMasked();
        
        if (action == MotionEvent.ACTION_BUTTON_PRESS)
        {   
        	this.requestFocus();
        }
        	
    	// Saves the first pointer's coordinates for each generic motion event, so a mouse back
    	// button can later act as a right click at that spot.
    	ev.getPointerCoords(0, lastPointer);
        if (touchListener.onGenericMotionEvent(ev))
        	return true;
        else
        	return super.onGenericMotionEvent(ev);
	}

     @Override
 	public void setOnClickListener(OnClickListener l)
     {
 		super.setOnClickListener(l);
 		// A non-null click listener detaches the native touch listener so the standard click path
 		// handles taps; passing null reattaches it.
 		if (l != null)
 		{
     		 setOnTouchListener(null);
 		}
 		else
 			setOnTouchListener(touchListener);
 		
 		// Installed whatever l is; returning false leaves drag events to default handling.
 		setOnDragListener(new OnDragListener() {
			
			@Override
			public boolean onDrag(View v, DragEvent event) {
				//Allow normal drag and drop
				return false;
			}
		});
 	}   
}
