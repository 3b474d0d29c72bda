/*
 * Wraps AlbumWAO for creating an album and for paging through a user's albums and an album's
 * photos. Each latest/older pair calls one shared WAO method with two time bounds. The "latest"
 * variant fixes the before-time at 0 and passes the caller's after-time. The "older" variant fixes
 * the after-time at 0 and passes the before-time. WAOException handling is the same in every
 * method: log it, rethrow code 4 without an API error code, rethrow other non-negative codes with
 * it, and return null for negative codes.
 */
package com.draveno.toa;

import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserAlbumCTO;
import com.draveno.to.AlbumTO;
import com.draveno.util.DebugUtils;
import com.draveno.wao.AlbumWAO;
import com.draveno.wao.WAOException;

import java.util.ArrayList;
import java.util.HashMap;

public class AlbumTOA
{
	@SuppressWarnings( "unused" )
	private static final String TAG = "com.foobar.toa.AlbumTOA";
	
	
	/**
	 * The result map comes from AlbumWAO unchanged; its keys are decided there, and it is null
	 * when a negative-code exception was swallowed.
	 */
	public static  HashMap<String,Object> createUserAlbum( final AlbumTO aAlbumTO, final String aPassword ) throws TOAException
	{
		HashMap<String,Object> _ResultValueMap = null;
		try
		{
			_ResultValueMap = AlbumWAO.createUserAlbum( aAlbumTO, aPassword );
		}
		catch( WAOException _WAOException )
		{
			DebugUtils.logError( TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " +_WAOException.getMessage(), _WAOException );
			// A code of -1 skips both branches, so the method returns the null map instead of
			// throwing.
			if( 4 == _WAOException.getExceptionCode() )
			{
				throw new TOAException( 4, _WAOException.getMessage(), _WAOException );
			}
			else if( _WAOException.getExceptionCode() > -1 )
			{
				throw new TOAException( _WAOException.getExceptionCode(), _WAOException.getAPIErrorCode(), _WAOException.getMessage(), _WAOException );
			}
		}
		return _ResultValueMap;
	}
	
	public static  ArrayList<UserAlbumCTO> getLatestUserAlbumTimeList( final int aUserId, final byte aAlbumRankType, final int aCurrentPage, final int aPageSize, final int aAfterTime ) throws TOAException
	{
		ArrayList<UserAlbumCTO> _UserAlbumCTOList = null;
		// An aAfterTime of 1500 becomes the call getUserAlbumTimeList(aUserId, aAlbumRankType,
		// aCurrentPage, aPageSize, 0, 1500).
		final int _BeforeTime = 0;
	
		try
		{
			_UserAlbumCTOList = AlbumWAO.getUserAlbumTimeList( aUserId, aAlbumRankType, aCurrentPage, aPageSize, _BeforeTime, aAfterTime );
		}
		catch( WAOException _WAOException )
		{
			DebugUtils.logError( TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " +_WAOException.getMessage(), _WAOException );
			if( 4 == _WAOException.getExceptionCode() )
			{
				throw new TOAException( 4, _WAOException.getMessage(), _WAOException );
			}
			else if( _WAOException.getExceptionCode() > -1 )
			{
				throw new TOAException( _WAOException.getExceptionCode(), _WAOException.getAPIErrorCode(), _WAOException.getMessage(), _WAOException );
			}
		}
		return _UserAlbumCTOList;
	}
	
	public static  ArrayList<UserAlbumCTO> getOlderUserAlbumTimeList( final int aUserId, final byte aAlbumRankType, final int aCurrentPage, final int aPageSize, final int aBeforeTime ) throws TOAException
	{
		ArrayList<UserAlbumCTO> _UserAlbumCTOList = null;
		// A before-time of 0 or -5 returns null without calling AlbumWAO. This method therefore
		// never sends 0 for both bounds.
		if( aBeforeTime <= 0 )
		{//bad call
			return _UserAlbumCTOList;
		}
		// An aBeforeTime of 900 becomes the call getUserAlbumTimeList(aUserId, aAlbumRankType,
		// aCurrentPage, aPageSize, 900, 0).
		final int _AfterTime = 0;
		
		try
		{
			_UserAlbumCTOList = AlbumWAO.getUserAlbumTimeList( aUserId, aAlbumRankType, aCurrentPage, aPageSize, aBeforeTime, _AfterTime );
		}
		catch( WAOException _WAOException )
		{
			DebugUtils.logError( TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " +_WAOException.getMessage(), _WAOException );
			if( 4 == _WAOException.getExceptionCode() )
			{
				throw new TOAException( 4, _WAOException.getMessage(), _WAOException );
			}
			else if( _WAOException.getExceptionCode() > -1 )
			{
				throw new TOAException( _WAOException.getExceptionCode(), _WAOException.getAPIErrorCode(), _WAOException.getMessage(), _WAOException );
			}
		}
		return _UserAlbumCTOList;
	}

	/**
	 * Photo lists use long times and also pass the album password, unlike the int-time album lists
	 * above.
	 */
	public static  ArrayList<StreamCTO> getLatestUserAlbumPhotoList( final int aAlbumId, final String aPassword, final byte aStreamRankType, final int aCurrentPage, final int aPageSize, final long aAfterTime ) throws TOAException
	{
		ArrayList<StreamCTO> _UserPublicStreamCTOList = null;
		// An aAfterTime of 1500 becomes the call getUserAlbumPhotoList(aAlbumId, aPassword,
		// aStreamRankType, aCurrentPage, aPageSize, 0, 1500).
		final long _BeforeTime = 0;
	
		try
		{
			_UserPublicStreamCTOList = AlbumWAO.getUserAlbumPhotoList( aAlbumId, aPassword, aStreamRankType, aCurrentPage, aPageSize, _BeforeTime, aAfterTime );
		}
		catch( WAOException _WAOException )
		{
			DebugUtils.logError( TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " +_WAOException.getMessage(), _WAOException );
			if( 4 == _WAOException.getExceptionCode() )
			{
				throw new TOAException( 4, _WAOException.getMessage(), _WAOException );
			}
			else if( _WAOException.getExceptionCode() > -1 )
			{
				throw new TOAException( _WAOException.getExceptionCode(), _WAOException.getAPIErrorCode(), _WAOException.getMessage(), _WAOException );
			}
		}
		return _UserPublicStreamCTOList;
	}
	
	public static  ArrayList<StreamCTO> getOlderUserAlbumPhotoList( final int aAlbumId, final String aPassword, final byte aStreamRankType, final int aCurrentPage, final int aPageSize, final long aBeforeTime ) throws TOAException
	{
		ArrayList<StreamCTO> _UserPublicStreamCTOList = null;
		// aBeforeTime is not range-checked here, unlike in getOlderUserAlbumTimeList, so a 0
		// reaches AlbumWAO together with the after-time of 0.
		final long _AfterTime = 0;
		
		try
		{
			_UserPublicStreamCTOList = AlbumWAO.getUserAlbumPhotoList( aAlbumId, aPassword, aStreamRankType, aCurrentPage, aPageSize, aBeforeTime, _AfterTime );
		}
		catch( WAOException _WAOException )
		{
			DebugUtils.logError( TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " +_WAOException.getMessage(), _WAOException );
			if( 4 == _WAOException.getExceptionCode() )
			{
				throw new TOAException( 4, _WAOException.getMessage(), _WAOException );
			}
			else if( _WAOException.getExceptionCode() > -1 )
			{
				throw new TOAException( _WAOException.getExceptionCode(), _WAOException.getAPIErrorCode(), _WAOException.getMessage(), _WAOException );
			}
		}
		return _UserPublicStreamCTOList;
	}

}
