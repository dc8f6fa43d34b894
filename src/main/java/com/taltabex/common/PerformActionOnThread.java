/*
 * A static facade that sends actions to NativeUtility for the UI thread. Perform passes an Action
 * with a Result callback and a reason text, using a no-op result and a default reason when these
 * are left out. Serialize queues SerializeAction work, the route NativeView uses for its surface
 * handlers.
 */
package com.taltabex.common;

import java.util.ArrayDeque;

public class PerformActionOnThread
{
    static ArrayDeque <Action> pendingActions = new ArrayDeque <Action>();

	public interface Action 
	{
		public boolean Run();
	}
	
	public interface Result
	{
		public void Continue(boolean result);
	}
	
	public interface SerializeAction
	{
		public void Run();
	}
			
	public static void discardResult(boolean value) { ignoreResult(value); }
	
	private static void ignoreResult(boolean value) { }
	
	/**
	 * Passes discardResult, so the action's boolean result is dropped.
	 */
	public static void Perform(Action action) { Perform(action, PerformActionOnThread::discardResult); }
	
	public static void Perform(Action action, Result result) { Perform(action, result, nString.get(58089)); }
	
	public static void Perform(Action action, Result result, String why) 
	{ 
			NativeUtility.PerformActionUIThread(action, result, why);
	}
	
	public static void Serialize(SerializeAction serialize)
	{
		NativeUtility.SerializeActionUIThread(serialize);
	}
	
	public static void WaitUIAsyncTask()
	{
		NativeUtility.WaitUIAsyncTask();
	}
}
