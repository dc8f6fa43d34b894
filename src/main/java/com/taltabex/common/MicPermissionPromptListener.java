/*
 * Permission-result listener used by ShowMicPermissionPrompt. Once a result arrives, it starts the
 * audio device on the action thread. It then passes the stored native callback and the request
 * code to the owner's OnPermissionCallback; the start result is ignored. It never asks for a
 * retry.
 */
package com.taltabex.common;

import android.app.Activity;

import com.taltabex.diapason.DiapasonApp;

class MicPermissionPromptListener implements DiapasonApp.requestPermissionResultListener {

        final Activity theContext;
        final nTrackBaseActivity m_Owner;
        final long callback;

        MicPermissionPromptListener(nTrackBaseActivity owner, long cb,  Activity context)
        {
            m_Owner = owner;
            callback = cb;
            theContext = context;
        }

        @Override
        public Activity getActivity() {
            return theContext;
        }

        @Override
        public boolean wantRetry() {
            return false;
        }

        @Override
        public void onPermissionResult(int requestCode){
            PerformActionOnThread.Perform(() -> {
                AudioDevice.Start();
                return true;
            }, ok -> m_Owner.OnPermissionCallback(callback, requestCode), nString.get(65518));
        }

}
