/*
 * Gives the app one static entry point for account operations: creating a user, logging in,
 * updating the avatar or basic profile, and fetching the profile. Each method forwards to the
 * matching AccountWAO call and returns its UserTO. Every method except createUser also hands back
 * null when the returned uid is zero or negative. A WAOException is logged and then rethrown as a
 * TOAException, except that a negative exception code is dropped and the method returns null.
 */
package com.draveno.toa;

import com.draveno.to.UserTO;
import com.draveno.util.DebugUtils;
import com.draveno.wao.AccountWAO;
import com.draveno.wao.WAOException;

import java.io.File;

public class AccountTOA
{
	@SuppressWarnings( "unused" )
	private static final String TAG = "com.foobar.toa.AccountTOA";
	
	
	/**
	 * The WAO result is returned with no uid check, so a UserTO with uid 0 reaches the caller
	 * here, unlike in the other methods.
	 */
	public static  UserTO createUser( UserTO aUserTO, String aPassword, String aDeviceTokenId, byte aUserPlatformId ) throws TOAException
	{
		UserTO _UserTO = null;
		try
		{
			_UserTO = AccountWAO.createUser( aUserTO, aPassword, aDeviceTokenId, aUserPlatformId );
		}
		catch( WAOException _WAOException )
		{
			DebugUtils.logError( TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " +_WAOException.getMessage(), _WAOException );
			// Code 4 uses the TOAException form without an API error code. A code of 2 with some
			// API error goes to the second branch and keeps that API error. A code of -1 matches
			// neither branch, so execution falls out of the catch and the method returns null.
			if( 4 == _WAOException.getExceptionCode() )
			{
				throw new TOAException( 4, _WAOException.getMessage(), _WAOException );
			}
			else if( _WAOException.getExceptionCode() > -1 )
			{
				throw new TOAException( _WAOException.getExceptionCode(), _WAOException.getAPIErrorCode(), _WAOException.getMessage(), _WAOException );
			}
		}
		return _UserTO;
	}
	
	/**
	 * A null result can mean either an invalid uid or a swallowed negative-code exception; the
	 * caller cannot tell these apart.
	 */
	public static  UserTO login( String aEmail, String aPassword, byte aUserPlatformId ) throws TOAException
	{
		UserTO _UserTO = null;
		try
		{
			_UserTO = AccountWAO.login( aEmail, aPassword, aUserPlatformId );
			
			if( _UserTO != null && _UserTO.getUid() <= 0 )
			{//a non-positive uid means no valid user
				_UserTO = null;
			}
		}
		catch( WAOException _WAOException )
		{
			DebugUtils.logError( TAG, "login got an WAOException:  " +_WAOException.getMessage(), _WAOException );
			if( 4 == _WAOException.getExceptionCode() )
			{
				throw new TOAException( 4, _WAOException.getMessage(), _WAOException );
			}
			else if( _WAOException.getExceptionCode() > -1 )
			{
				throw new TOAException( _WAOException.getExceptionCode(), _WAOException.getAPIErrorCode(), _WAOException.getMessage(), _WAOException );
			}
		}
		return _UserTO;
	}
	
	/**
	 * The file is passed straight to AccountWAO, with no null or existence check here.
	 */
	public static  UserTO updateUserAvatar( File aAvatarFile ) throws TOAException
	{
		UserTO _UserTO = null;
		try
		{
			_UserTO = AccountWAO.updateUserAvatar( aAvatarFile );
			
			if( _UserTO != null && _UserTO.getUid() <= 0 )
			{//a non-positive uid means no valid user
				_UserTO = null;
			}
		}
		catch( WAOException _WAOException )
		{
			DebugUtils.logError( TAG, "updateUserAvatar got an WAOException:  " +_WAOException.getMessage(), _WAOException );
			if( 4 == _WAOException.getExceptionCode() )
			{
				throw new TOAException( 4, _WAOException.getMessage(), _WAOException );
			}
			else if( _WAOException.getExceptionCode() > -1 )
			{
				throw new TOAException( _WAOException.getExceptionCode(), _WAOException.getAPIErrorCode(), _WAOException.getMessage(), _WAOException );
			}
		}
		return _UserTO;
	}
	
	/**
	 * No user is named in the call; AccountWAO decides whose profile is fetched.
	 */
	public static  UserTO getUserBasicProfile() throws TOAException
	{
		UserTO _UserTO = null;
		try
		{
			_UserTO = AccountWAO.getUserBasicProfile();
			
			if( _UserTO != null && _UserTO.getUid() <= 0 )
			{//a non-positive uid means no valid user
				_UserTO = null;
			}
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
		return _UserTO;
	}

	/**
	 * The caller gets the UserTO returned by AccountWAO, not aUserTO, and gets null if the
	 * returned uid is zero or negative.
	 */
	public static  UserTO updateUserBasicProfile( UserTO aUserTO ) throws TOAException
	{
		UserTO _UserTO = null;
		try
		{
			_UserTO = AccountWAO.updateUserBasicProfile( aUserTO );
			
			if( _UserTO != null && _UserTO.getUid() <= 0 )
			{//a non-positive uid means no valid user
				_UserTO = null;
			}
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
		return _UserTO;
	}
}
