/*
 * Backs a list widget with an in-memory list of IntentTO items, each shown as one row with an icon
 * and a name. Callers push data through the refresh overloads, which insert at the top, append at
 * the bottom or replace the list, then notify attached views. The overload with a ratio also hands
 * the list to DataSourceUtils afterwards. getView recycles rows through a ViewHolder kept in the
 * view tag, inflating with getViewByTypeId and filling with configureView.
 */
package com.draveno.datasource;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.to.IntentTO;

import java.util.ArrayList;
import java.util.List;

public class IntentArrayAdapter extends BaseAdapter
{
	private static final String TAG = "com.foobar.datasource.IntentArrayAdapter";
	
	/**
	 * These mode values are also used by MayorArrayAdapter, so both adapters share one numbering.
	 */
	public static final int REFRESH_MODE_REPLACE = 0;
	public static final int REFRESH_MODE_ADD_TO_TOP = 1;
	public static final int REFRESH_MODE_ADD_TO_BOTTOM = 2;
	
	public static final byte VIEW_TYPE_ID_INTENT = 1;
	
	private Context mContext;
	protected LayoutInflater mInflater;
	
	/**
	 * Created empty in the constructor and only changed in place here, so any holder of the
	 * reference sees every refresh.
	 */
	protected ArrayList<IntentTO> mIntentList;
	
	private int mViewLayoutResourceId;

	public IntentArrayAdapter(Context context, int intentLayoutResourceId)
	{
		super();
		mIntentList = new ArrayList<IntentTO>();
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mViewLayoutResourceId = intentLayoutResourceId;
	}
	
	public void refresh(ArrayList<IntentTO> intentList, int refreshMode)
	{
		// A null or empty input leaves the list untouched and sends no change notification; an
		// unknown mode skips the switch but still notifies.
		if(intentList != null && !intentList.isEmpty())
		{
			switch(refreshMode)
			{
				case REFRESH_MODE_ADD_TO_TOP:
					mIntentList.addAll(0, intentList);
					break;
				case REFRESH_MODE_ADD_TO_BOTTOM:
					mIntentList.addAll(intentList);
					break;
				case REFRESH_MODE_REPLACE:
					mIntentList.clear();
					mIntentList.addAll(intentList);
					break;
			}
			
			notifyDataSetChanged();
		}
	}
	
	/**
	 * After adding to the top it passes REFRESH_MODE_ADD_TO_BOTTOM as the cleanup mode, and the
	 * reverse for appends, so cleanup is aimed at the end opposite the new items; a ratio of zero
	 * or less, or replace mode, skips cleanup.
	 */
	public void refresh(ArrayList<IntentTO> streamList, int refreshMode, float newItemsFetchRatioParam)
	{
		if(streamList != null && !streamList.isEmpty() && mIntentList != null)
		{
			switch(refreshMode)
			{
				case REFRESH_MODE_ADD_TO_TOP:
					mIntentList.addAll(0, streamList);
					if(newItemsFetchRatioParam > 0.f)
						cleanupList(newItemsFetchRatioParam, REFRESH_MODE_ADD_TO_BOTTOM);
					break;
				case REFRESH_MODE_ADD_TO_BOTTOM:
					mIntentList.addAll(streamList);
					if(newItemsFetchRatioParam > 0.f)
						cleanupList(newItemsFetchRatioParam, REFRESH_MODE_ADD_TO_TOP);
					break;
				case REFRESH_MODE_REPLACE:
					mIntentList.clear();
					mIntentList.addAll(streamList);
					break;
			}
			
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Notifies only when the list has items, so an emptied list triggers no redraw here.
	 */
	public void refresh()
	{
		if(mIntentList != null && !mIntentList.isEmpty())
		{
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Clears without notifying, and refresh() will not notify either once the list is empty, so
	 * call notifyDataSetChanged if rows are on screen.
	 */
	public void cleanup()
	{
		if(mIntentList != null)
			mIntentList.clear();
	}
	
	public void cleanupList(float newItemsFetchRatioParam, int cleanupMode)
	{
		DataSourceUtils.cleanupList(mIntentList, newItemsFetchRatioParam, cleanupMode);
	}
	
	public void cleanupList(List<?> rawList, int fromCursor, int toCursor)
	{
		DataSourceUtils.cleanupList(mIntentList, fromCursor, toCursor);
	}
	
	@Override
	public boolean isEmpty()
	{
		return( (mIntentList == null) || mIntentList.isEmpty());
	}
	
	@Override
	public int getCount() 
	{
		return mIntentList != null ? mIntentList.size() : 0;
	}

	@Override
	public Object getItem(int position) 
	{
		if(mIntentList == null 
				|| mIntentList.isEmpty() 
				|| position < 0 
				|| position >= mIntentList.size())
			return null;
		
		return mIntentList.get(position);
	}

	/**
	 * The id is the position, so ids shift when items are inserted at the top.
	 */
	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		byte viewTypeId = VIEW_TYPE_ID_INTENT;
		View view = null;
		
		if(convertView == null)
		{
			view = getViewByTypeId(viewTypeId, parent);
		}
		else
		{
			view = convertView;
			
			// Every row this adapter inflates is tagged with a ViewHolder of type
			// VIEW_TYPE_ID_INTENT, so with a single type a recycled row passes; a mismatch
			// inflates a fresh row instead.
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if(holder.ViewTypeId != viewTypeId)//Ensure that we reuse correct view
			{
				view = getViewByTypeId(viewTypeId, parent);
			}
		}
		
		configureView(view, viewTypeId, position);
		return view;
	}
	
	private View getViewByTypeId(byte viewTypeId, ViewGroup parent)
	{
		View view = null;
		
		ViewHolder holder = new ViewHolder();
		// Only VIEW_TYPE_ID_INTENT is handled; any other id returns null, which configureView
		// ignores and getView returns as is.
		switch(viewTypeId)
		{
			case VIEW_TYPE_ID_INTENT:
			{
				view = (View) mInflater.inflate(mViewLayoutResourceId, parent, false);
				holder.ViewTypeId = viewTypeId;
				holder.intentIconImageView = (ImageView)view.findViewById(R.id.Adapter_Group_Table_Intent_Icon_ImageView);
				holder.intentNameTextView = (TextView)view.findViewById(R.id.Adapter_Group_Table_Intent_Name_TextView);
				view.setTag(holder);
			}
			break;
		}
		
		return view;
	}
	
	private void configureView(View view, byte viewTypeId, int iItem)
	{
		if(view != null && mIntentList != null)
		{
			// An out-of-range position returns before touching the holder, leaving whatever the
			// recycled row showed before.
			if(mIntentList != null && (iItem >= mIntentList.size() || iItem < 0))
				return;
			
			ViewHolder holder = (ViewHolder)view.getTag();
			switch(viewTypeId)
			{
				case VIEW_TYPE_ID_INTENT:
				{
					IntentTO intentTO = mIntentList.get(iItem);
					if(intentTO != null)
					{
						// A resource id of zero or less sets no icon, and the ImageView is left as
						// it was.
						if(intentTO.getIntentIconResourceId() > 0)
							holder.intentIconImageView.setImageResource(intentTO.getIntentIconResourceId());
						holder.intentNameTextView.setText(intentTO.getIntentName());
					}
				}
				break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Caches child views so binding needs no findViewById per row; ViewTypeId is private but
	 * reachable from the enclosing adapter.
	 */
	public static class ViewHolder 
	{
		private byte ViewTypeId;
		public ImageView intentIconImageView;//Intent_Icon_ImageView
		public TextView intentNameTextView;//Intent_Name_TextView
	}
	
}
