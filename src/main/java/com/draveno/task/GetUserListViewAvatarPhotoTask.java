/*
 * Runs a background loop that waits on a caller-shared list of positions and, on the UI thread,
 * writes avatar or photo bitmaps into rows of a StreamListView backed by a UserArrayAdapter. While
 * the list is null or empty the loop sleeps 1000 ms per pass; while it has entries the loop goes
 * straight back to the cancellation check without sleeping. Each UserAvatarPhotoTO delivered
 * through onProgressUpdate goes to the optional listener and then into the row's ViewHolder. The
 * result is 1 on cancellation or 2 when a sleep is interrupted.
 */
package com.draveno.task;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.draveno.datasource.UserArrayAdapter;
import com.draveno.to.UserAvatarPhotoTO;
import com.draveno.widget.StreamListView;

import java.util.List;

public class GetUserListViewAvatarPhotoTask extends AsyncTask<Void, UserAvatarPhotoTO, Integer>
{
    private final static String TAG = "com.foobar.task.GetUserListViewAvatarPhotoTask";
    public final static int ASYNCTASK_CANCELED = 1;
    public final static int ASYNCTASK_EXCEPTION_INTERRUPTED = 2;
    private UserArrayAdapter mUserArrayAdatper; 
    private StreamListView mStreamListView;
    /**
     * Kept as the caller's own list object, so its emptiness is checked live on every pass.
     */
    private List<Integer> mAvatarPhotoTobeFetchList;
    /**
     * Idle pause per pass while the list is null or empty.
     */
    public final long ASYNCTASK_SLEEP_TIME_MS = 1000L;
    private OnPreExecuteListener mOnPreExecuteListener;
    private OnProgressUpdateListener mOnProgressUpdateListener;
    private DoInBackgroundListener mDoInBackgroundListener;
    private OnPostExecuteListener mOnPostExecuteListener;
    
    public GetUserListViewAvatarPhotoTask(List<Integer> avatarPhotoTobeFetchList, UserArrayAdapter streamArrayAdatper, StreamListView streamListView)
    {
    	mAvatarPhotoTobeFetchList = avatarPhotoTobeFetchList;
    	mUserArrayAdatper = streamArrayAdatper;
    	mStreamListView = streamListView;
    }
    
    public void setOnPreExecuteListener(OnPreExecuteListener onPreExecuteListener)
    {
    	mOnPreExecuteListener = onPreExecuteListener;
    }
    
    public void setOnProgressUpdateListener(OnProgressUpdateListener onProgressUpdateListener)
    {
    	mOnProgressUpdateListener = onProgressUpdateListener;
    }
    
    public void setDoInBackgroundListener(DoInBackgroundListener doInBackgroundListener)
    {
    	mDoInBackgroundListener = doInBackgroundListener;
    }
        
    public void setOnPostExecuteListener(OnPostExecuteListener onPostExecuteListener)
    {
    	mOnPostExecuteListener = onPostExecuteListener;
    }
    
    @Override
    public void onPreExecute()
    {
    	if (null != mOnPreExecuteListener)
    	{
    		mOnPreExecuteListener.onPreExecute();
    	}          
    }      
   
    /**
     * Only progress[0] is used, first for the listener, then for the row update.
     */
    @Override
    public void onProgressUpdate(UserAvatarPhotoTO... progress)
    {
        // Just sumbit the information just gotten
        if (null != mOnProgressUpdateListener)
        {
        	mOnProgressUpdateListener.onProgressUpdate(progress[0]);
        }
    
        addAvatarPhoto(progress[0]);
    }

    @Override
    public Integer doInBackground(Void... params)
    {
        while (!isCancelled())
        {
            if (mAvatarPhotoTobeFetchList == null || mAvatarPhotoTobeFetchList.isEmpty())
            {
                // Sleep
            	// Check isCancelld() first
            	if (isCancelled())
            	{
            		// Cancellation seen just before sleeping returns at once, skipping the 1000 ms
            		// wait.
            		return ASYNCTASK_CANCELED;
            	}
            	
                try
                {
                    Thread.sleep(ASYNCTASK_SLEEP_TIME_MS);
                }
                catch (InterruptedException ie)
                {
                    Log.e(TAG, "GetUserListViewAvatarPhotoTask get InterruptedException: " + ie.getMessage(), ie);
                    // An interrupted sleep ends the task with code 2 instead of resuming the loop.
                    return ASYNCTASK_EXCEPTION_INTERRUPTED;
                }
            }
            
            continue;
        }

        // For a cancelled task AsyncTask calls onCancelled rather than onPostExecute, so this
        // value does not reach the listener through onPostExecute.
        return ASYNCTASK_CANCELED;
    }

    @Override
    public void onPostExecute(Integer errorCode)
    {
        // Both branches forward the code unchanged to the listener when one is set.
        if (ASYNCTASK_EXCEPTION_INTERRUPTED == errorCode)
        {
        	if (null != mOnPostExecuteListener)
        	{
        		mOnPostExecuteListener.onPostExecute(errorCode);
        	}
        }
        else
        {
        	if (null != mOnPostExecuteListener)
        	{
        		mOnPostExecuteListener.onPostExecute(errorCode);
        	}
        }
        
        Log.i(TAG, "GetListViewAvatarPhotoTask finished ");
    }
    
    private void addAvatarPhoto(UserAvatarPhotoTO avatarPhotoTO)
    {
    	if (avatarPhotoTO != null)
        {
            try
            {
                // The position is used directly as the child index with no first-visible offset:
                // position 3 selects the fourth attached child, and an index at or past the child
                // count makes getChildAt return null, leaving the rows untouched.
                View rowView = mStreamListView.getChildAt(avatarPhotoTO.getPosition());
                if (rowView != null)
                {
                    UserArrayAdapter.ViewHolder mViewHolder = (UserArrayAdapter.ViewHolder)rowView.getTag();
                    // 1 fills the avatar image, 2 fills the photo image and shows it; other values
                    // change nothing.
                    switch (avatarPhotoTO.getAvatarOrPhoto())
                    {
                        // avatar
                        case 1:
                            mViewHolder.avatarImageView.setImageBitmap(avatarPhotoTO.getBitmap());
                            break;
                        // photo
                        case 2:
                            mViewHolder.photoImageView.setImageBitmap(avatarPhotoTO.getBitmap());
                            mViewHolder.photoImageView.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }
                }
            }
            catch (IndexOutOfBoundsException ex)
            {
                Log.e(TAG, "GetUserListViewAvatarPhotoTask.addAvatarPhoto get IndexOutOfBoundsException: " + ex.getMessage(), ex);
            }
            catch (Exception ex)
            {
                Log.e(TAG, "GetUserListViewAvatarPhotoTask.addAvatarPhoto get Exception: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Per-task callback interfaces; only progress and post-execute carry values, a
     * UserAvatarPhotoTO and an Integer error code.
     */
    public interface OnPreExecuteListener
    {
    	public void onPreExecute();
    }
    
    public interface OnProgressUpdateListener
    {
    	public void onProgressUpdate(UserAvatarPhotoTO avatarPhotoTO);
    }
    
    public interface DoInBackgroundListener
    {
    	public void doInBackground();
    }
    
    public interface OnPostExecuteListener
    {
    	public void onPostExecute(Integer errorCode);
    }
}
