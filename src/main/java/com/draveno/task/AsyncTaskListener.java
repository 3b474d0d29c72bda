/*
 * Groups four callback interfaces, one for each AsyncTask stage; only the post-execute callback
 * takes a value, an Integer error code.
 */
package com.draveno.task;

public class AsyncTaskListener
{
	public interface onPreExecuteListener
	{
		public void onPreExecute();
	}
	
	public interface onProgressUpdateListener
	{
		public void onProgressUpdate();
	}
	
	public interface doInBackgroundListener
	{
		public void doInBackground();
	}
	
	public interface onPostExecuteListener
	{
		public void onPostExecute(Integer errorCode);
	}
}
