/*
 * Runs a background loop that polls a caller-shared list of adapter positions and, on the UI
 * thread, places avatar or photo bitmaps into the matching list rows. While the list is null or
 * empty the loop sleeps 1000 ms per pass; otherwise it removes the head position and looks up that
 * adapter item and its row view. Each UserAvatarPhotoTO delivered through onProgressUpdate goes
 * first to the optional listener, then into the row's ViewHolder. The loop ends with result 1 on
 * cancellation or 2 if a sleep is interrupted.
 */
package com.draveno.task;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.draveno.cto.StreamCTO;
import com.draveno.datasource.StreamArrayAdatper;
import com.draveno.to.UserAvatarPhotoTO;
import com.draveno.widget.StreamListView;

import java.util.List;

public class GetStreamListViewAvatarPhotoTask extends AsyncTask<Void, UserAvatarPhotoTO, Integer>
{
    private final static String TAG = "com.foobar.task.GetStreamListViewAvatarPhotoTask";
    /**
     * Result codes from doInBackground: 1 when the loop stops because the task was cancelled, 2
     * when an idle sleep is interrupted.
     */
    public final static int ASYNCTASK_CANCELED = 1;
    public final static int ASYNCTASK_EXCEPTION_INTERRUPTED = 2;
    private StreamArrayAdatper mStreamArrayAdatper; 
    private StreamListView mStreamListView;
    /**
     * The caller's own list object is kept, not copied, so positions it adds later are seen on the
     * next poll and positions taken here disappear from it.
     */
    private List<Integer> mAvatarPhotoTobeFetchList;
    public final long ASYNCTASK_SLEEP_TIME_MS = 1000L;
    private OnPreExecuteListener mOnPreExecuteListener;
    private OnProgressUpdateListener mOnProgressUpdateListener;
    private DoInBackgroundListener mDoInBackgroundListener;
    private OnPostExecuteListener mOnPostExecuteListener;
    
    public GetStreamListViewAvatarPhotoTask(List<Integer> avatarPhotoTobeFetchList, StreamArrayAdatper streamArrayAdatper, StreamListView streamListView)
    {
    	mAvatarPhotoTobeFetchList = avatarPhotoTobeFetchList;
    	mStreamArrayAdatper = streamArrayAdatper;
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
     * Only progress[0] is used; the listener sees it before addAvatarPhoto writes its bitmap into
     * the row.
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
        StreamCTO mStreamCTO = null;
        View rowView;
        int position;
        while (!isCancelled())
        {
            // Poll the TaBE list, if nothing, then sleep
            if (mAvatarPhotoTobeFetchList == null || mAvatarPhotoTobeFetchList.isEmpty())
            {
                // Sleep
            	// Check isCancelld() first
            	if (isCancelled())
            	{
            		return ASYNCTASK_CANCELED;
            	}
            	
                try
                {
                    Thread.sleep(ASYNCTASK_SLEEP_TIME_MS);
                }
                catch (InterruptedException ie)
                {
                    Log.e(TAG, "GetListViewAvatarPhotoTask get InterruptedException: " + ie.getMessage(), ie);
                    // An interrupted sleep stops the whole task with code 2 instead of retrying
                    // the poll.
                    return ASYNCTASK_EXCEPTION_INTERRUPTED;
                }
            }
            // else get a item from list
            else
            {
                try
                {
                    position = mAvatarPhotoTobeFetchList.get(0);
                    // remove(0) picks the int overload, so it drops the head entry by index rather
                    // than an element equal to 0.
                    mAvatarPhotoTobeFetchList.remove(0);
                    mStreamCTO = (StreamCTO) mStreamArrayAdatper.getItem(position);
                    if (mStreamCTO != null)
                    {
                        // Here the adapter position is the child index as is, whereas
                        // addAvatarPhoto subtracts getFirstVisiblePosition; getChildAt returns
                        // null for an index outside the current children.
                        rowView = mStreamListView.getChildAt(position);
                        if (rowView != null)
                        {
                            StreamArrayAdatper.ViewHolder mViewHolder = (StreamArrayAdatper.ViewHolder)rowView.getTag();   
                        }
                    }
                }
                catch (IndexOutOfBoundsException ex)
                {
                    // Failures are logged and the loop goes on to the next poll; a position
                    // removed before the failure is not requeued.
                    Log.e(TAG, "GetStreamListViewAvatarPhotoTask get IndexOutOfBoundsException: " + ex.getMessage(), ex);
                }
                catch (RuntimeException ex)
                {
                    Log.e(TAG, "GetStreamListViewAvatarPhotoTask get RuntimeException: " + ex.getMessage(), ex);
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "GetStreamListViewAvatarPhotoTask get Exception: " + ex.getMessage(), ex);
                }
                
                if (null != mStreamCTO
                		&& 2 == mStreamCTO.getStreamTypeId())
                {
                }
                
                if (null != mStreamCTO)
                {
                    // Clearing the reference stops an item from this pass lingering into the next
                    // one if get(0) throws before mStreamCTO is reassigned.
                    mStreamCTO = null;
                }
            }
        }

        // AsyncTask does not call onPostExecute for a cancelled task, so this value goes to
        // onCancelled instead.
        return ASYNCTASK_CANCELED;
    }

    @Override
    public void onPostExecute(Integer errorCode)
    {
        // Both branches pass the code unchanged to the listener, if one is set.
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
        
        Log.i(TAG, "GetStreamListViewAvatarPhotoTask finished ");
    }
    
    private void addAvatarPhoto(UserAvatarPhotoTO avatarPhotoTO)
    {
    	if (avatarPhotoTO != null)
        {
            try
            {
                // Converts the adapter position to a child index among the attached rows: position
                // 12 with first visible position 10 gives child 2; a row scrolled off screen gives
                // an out-of-range index, so getChildAt returns null and nothing is drawn.
                View rowView = mStreamListView.getChildAt(avatarPhotoTO.getPosition() - mStreamListView.getFirstVisiblePosition());
                if (rowView != null)
                {
                    StreamArrayAdatper.ViewHolder mViewHolder = (StreamArrayAdatper.ViewHolder)rowView.getTag();
                    // 1 sets the avatar image, 2 sets the photo image and makes it visible, and
                    // any other value leaves the row unchanged.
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
                Log.e(TAG, "GetStreamListViewAvatarPhotoTask.addAvatarPhoto get IndexOutOfBoundsException: " + ex.getMessage(), ex);
            }
            catch (Exception ex)
            {
                Log.e(TAG, "GetStreamListViewAvatarPhotoTask.addAvatarPhoto get Exception: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Same stages as AsyncTaskListener, except that progress carries the fetched
     * UserAvatarPhotoTO.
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
