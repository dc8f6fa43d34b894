/*
 * Permission-result listener for the request that onResume makes. It asks the permission flow to
 * retry. On a result it starts the audio device on the action thread and then calls the owner's
 * OnResumeAsyncStuffFinished.
 */
package com.taltabex.common;

import android.app.Activity;

import com.taltabex.diapason.DiapasonApp;

class RequestPermissionsListener implements DiapasonApp.requestPermissionResultListener {
    final Activity theActivity;
    final nTrackBaseActivity m_Owner;

    RequestPermissionsListener(nTrackBaseActivity owner, Activity activity)
    {
        m_Owner = owner;
        theActivity = activity;
    }

    @Override
    public Activity getActivity() {
        return theActivity;
    }

    @Override
    public boolean wantRetry() {
        return true;
    }

    @Override
    public void onPermissionResult(int requestCode) {
        // On a locked device the audio start is skipped and the owner is notified at once, on the
        // calling thread.
        if(!DiapasonApp.isDeviceLocked(theActivity)) {
            PerformActionOnThread.Perform(() -> {
                AudioDevice.Start();
                return true;
            }, ok -> m_Owner.OnResumeAsyncStuffFinished(), nString.get(65518));
        }else{
            m_Owner.OnResumeAsyncStuffFinished();
        }
    }
}
