/*
 * Provides Java entry points to native task queues and file helpers. Startup tasks given as a
 * Runnable are wrapped in a PerformActionOnThread.Action that runs them and reports true, then
 * queued natively with a priority that defaults to 0. The async startup overloads fill in the
 * thread name from nString.get(58089) and priority 0 where the caller omits them, then call the
 * native four-argument form.
 */
package com.taltabex.common;

public class NativeUtility {
    private static native void DoEnqueStartupTask(PerformActionOnThread.Action task, int priority);

    public static void EnqueStartupTask(Runnable task)
    {
        EnqueStartupTask(task, 0);
    }

    public static void EnqueStartupTask(Runnable task, int priority)
    {
        // The wrapper always reports success, so the queue never sees a failure from the Runnable;
        // an exception it throws propagates out of the action instead.
        DoEnqueStartupTask(() -> {
            task.run();
            return true;
        }, priority);
    }

    public static native void SerializeActionUIThread( PerformActionOnThread.SerializeAction action);
    public static native void PerformActionUIThread(PerformActionOnThread.Action action,
                                                    PerformActionOnThread.Result result,
                                                    String threadName);
    public static native void EnqueAsyncStartupTask(PerformActionOnThread.Action action,
                                               PerformActionOnThread.Result result,
                                               String asyncThread,
                                               int priority);
    public static void EnqueAsyncStartupTask(PerformActionOnThread.Action action,
                                             PerformActionOnThread.Result result)
    {
        // Uses the default thread name with priority 0.
        EnqueAsyncStartupTask(action, result, nString.get(58089), 0);
    }

    public static void EnqueAsyncStartupTask(PerformActionOnThread.Action action,
                                              PerformActionOnThread.Result result,
                                              int priority)
    {
        EnqueAsyncStartupTask(action, result, nString.get(58089), priority);
    }

    public static void EnqueAsyncStartupTask(PerformActionOnThread.Action action,
                                        PerformActionOnThread.Result result,
                                        String asyncThread)
    {
        EnqueAsyncStartupTask(action, result, asyncThread, 0);
    }

    public static native void ClearStartupTasks();
    public static native String GetSongFolder();
    public static native boolean DeleteFileToRecycleBin(String file);
    public static native boolean DeleteFolderWithContents(String path, boolean log, boolean confirmDelete);
    public static native String GetTrashFolderPath();
    public static native void WaitUIAsyncTask();
}
