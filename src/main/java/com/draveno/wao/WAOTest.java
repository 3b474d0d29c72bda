/*
 * Calls the client's web access classes and several utilities, and prints the results to standard
 * output instead of asserting them. The classes cover streams, statuses, places, activities,
 * accounts, followers, albums and geocoding. Most network routines follow one path: look up an
 * HttpHelper from the WebHttpSL singleton by a string key, set login credentials on it, build
 * arguments or transfer objects, call a static WAO method, then print fields of the returned list
 * element, object or result map. The WAO calls take no helper argument, so setCredentials on the
 * located helper is the routines' only way of giving them a login, and it comes before each call.
 * Where a call returns a HashMap, its entries are read by string keys, and the reward list found
 * there has only its first entry printed. The routines that call WAO or TOA classes catch and
 * print their own exceptions rather than letting them escape.
 */
package com.draveno.wao;

import com.draveno.cto.CheckinActivityCTO;
import com.draveno.cto.FavoriteStatusCTO;
import com.draveno.cto.PlaceCTO;
import com.draveno.cto.PlaceObjectsCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserAlbumCTO;
import com.draveno.cto.UserCTO;
import com.draveno.cto.UserFollowPlaceNotificationMethodCTO;
import com.draveno.cto.UserFollowUserNotificationMethodCTO;
import com.draveno.cto.UserStatusCTO;
import com.draveno.map.Coordinate2D;
import com.draveno.map.MapUtils;
import com.draveno.security.MD5Helper;
import com.draveno.service.HttpHelper;
import com.draveno.servicelocator.WebHttpSL;
import com.draveno.to.AlbumTO;
import com.draveno.to.FollowingPlaceTO;
import com.draveno.to.FollowingUserTO;
import com.draveno.to.NotificationMethodTO;
import com.draveno.to.PlaceTO;
import com.draveno.to.RewardTO;
import com.draveno.to.UserTO;
import com.draveno.toa.TOAException;
import com.draveno.toa.UserStreamTOA;
import com.draveno.util.DateUtils;
import com.draveno.util.FileUtils;
import com.draveno.util.HtmlUtils;
import com.draveno.util.MathUtils;
import com.draveno.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import junit.framework.TestCase;

/**
 * Holds private routines that only print; none calls an assert method, so each outcome is judged
 * by reading the console lines it writes.
 */
public class WAOTest extends TestCase{
			
	/**
	 * Only delegates to TestCase.setUp. No fixture or shared field is prepared, so each routine
	 * looks up its own HttpHelper and sets its own credentials.
	 */
	protected void setUp() throws Exception {
		super.setUp();
					
	}
	/**
	 * Downloads one image into memory and prints its size in bytes. The data flows from a buffered
	 * input stream through FileUtils.copy into a BufferedOutputStream that wraps a
	 * ByteArrayOutputStream, and both buffers use the same 4096-byte size.
	 */
	private void testImageWAO(){
		String localURL ="http://localhost:8084/MobileShare/image/avatar/avatar0_t.jpg";
		final int tempByffferSize = 4096;
		
		try{
			System.out.println("----- test ImageWAO--------------- ");
			// This routine uses the helper registered under the general-purpose key rather than
			// the authenticated one, and sets no credentials before fetching the file.
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Genral_Purpose");
			InputStream in = new BufferedInputStream(httpHelper.getFile(localURL) ,tempByffferSize);
			final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			OutputStream out = new BufferedOutputStream(dataStream ,tempByffferSize);
			FileUtils.copy(in,out);
			// The flush moves any bytes still held in the BufferedOutputStream's buffer into
			// dataStream. If the copy left, say, all 3000 bytes of a small image buffered (less
			// than the 4096-byte buffer), toByteArray without this flush would return 0 bytes.
			out.flush();
			byte data[] = dataStream.toByteArray();
			// The value printed is data.length, the number of bytes received, whatever the label
			// says.
			System.out.println("----- bitmap height--------------- "+ data.length);
			
			// Input is closed before output; both closes sit inside the try, after the byte array
			// has already been taken.
			FileUtils.closeStream(in);
			FileUtils.closeStream(out);
			
		}catch(Exception e){
			// getCause prints null when the exception wraps no other throwable; the message and
			// the full stack trace follow it.
			System.out.println("----- exception------ " + e.getCause());
			System.out.println("----- exception------ " + e.getMessage());
			e.printStackTrace();
		}
		
	}			
	/**
	 * Reads the home follow stream through the TOA layer rather than a WAO. It prints every field
	 * of the second element, casting it to UserStatusCTO for the status-specific counters and
	 * links.
	 */
	private void testGetLatestHomeStreamTimeList(){
		String loginName = "user1";
		String loginPassword= "PASSWORD";
		
		try{
			System.out.println("----- test getLatestHomeStreamTimeList--------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			// The TOA call below receives no helper or login, so the credentials must be set on
			// the located helper before the request is made.
			httpHelper.setCredentials(loginName, loginPassword);
			
			int pageNo = 0;
			int pageSize = 20;
			long afterTime = 0;
			byte mStreamTypeId = 0;
			
			// Page 0 of size 20, afterTime 0 and stream type 0; this path takes no beforeTime,
			// unlike the WAO variant in the next routine.
			ArrayList<StreamCTO> streamTOList = UserStreamTOA.getLatestUserHomeFollowStreamTimeList(pageNo, pageSize, afterTime, mStreamTypeId);
			// Index 1 is the second element. A list with fewer than two entries makes get(index)
			// throw IndexOutOfBoundsException, which the generic catch prints.
			final int index = 1;
			
			// Only a null list skips the prints; an empty or one-entry list still passes this
			// check.
			if(streamTOList != null){				
				System.out.println("----- streamTOList size------ " + streamTOList.size() );
				System.out.println("----- ------------------------------------------- \n" );		
				System.out.println("----- streamTOList[1] sid ------ " + streamTOList.get(index).getSid());
				System.out.println("----- streamTOList[1] text ------ " + streamTOList.get(index).getText() );
				System.out.println("----- streamTOList[1] stream type id ------ "+ streamTOList.get(index).getStreamTypeId());
				// WAOUtils turns the numeric stream type id into a printable type.
				System.out.println("----- streamTOList[1] stream type ------ "+ WAOUtils.getStreamType(streamTOList.get(index).getStreamTypeId()));
				System.out.println("----- streamTOList[1] intent type id ------ "+ streamTOList.get(index).getIntentTypeId());
				System.out.println("----- streamTOList[1] intent type ------ "+ WAOUtils.getIntentType(streamTOList.get(index).getStreamTypeId()));
				System.out.println("----- streamTOList[1] created at ------ "+ streamTOList.get(index).getCreatedAt());
				System.out.println("----- streamTOList[1] place name ------ " + streamTOList.get(index).getPlaceTO().getPlaceName());
				System.out.println("----- streamTOList[1] place address ------ " + streamTOList.get(index).getPlaceTO().getAddress());
				System.out.println("----- streamTOList[1] longitude ------ " + streamTOList.get(index).getPlaceTO().getLongitude());
				System.out.println("----- streamTOList[1] latitude ------ " + streamTOList.get(index).getPlaceTO().getLatitude());
				// From here on, each print casts the element to UserStatusCTO. An element of
				// another StreamCTO subtype throws ClassCastException at this first cast, and the
				// remaining prints are skipped.
				System.out.println("----- streamTOList[1] format id ------ "+ ((UserStatusCTO) streamTOList.get(index)).getStreamFormatId());	
				System.out.println("----- streamTOList[1] link ------ "+ ((UserStatusCTO) streamTOList.get(index)).getLink());
				System.out.println("----- streamTOList[1] to uid ------ "+ ((UserStatusCTO) streamTOList.get(index)).getToUid());
				System.out.println("----- streamTOList[1] to status id ------ "+ ((UserStatusCTO) streamTOList.get(index)).getToStatusId());
				System.out.println("----- streamTOList[1] to root sid ------ "+ ((UserStatusCTO) streamTOList.get(index)).getToRootSid());
				System.out.println("----- streamTOList[1] comment no ------ "+ ((UserStatusCTO) streamTOList.get(index)).getCommentNo());	
				System.out.println("----- streamTOList[1] like no ------ "+ ((UserStatusCTO) streamTOList.get(index)).getLikeNo());
				System.out.println("----- streamTOList[1] dislike no ------ "+ ((UserStatusCTO) streamTOList.get(index)).getDislikeNo());
				System.out.println("----- streamTOList[1] passby no ------ "+ ((UserStatusCTO) streamTOList.get(index)).getPassbyNo());	
				System.out.println("----- streamTOList[1] cool no ------ "+ ((UserStatusCTO) streamTOList.get(index)).getCoolNo());	
				System.out.println("----- streamTOList[1] awesome no ------ "+ ((UserStatusCTO) streamTOList.get(index)).getAwesomeNo());	
				System.out.println("----- streamTOList[1] popularity ------ "+ ((UserStatusCTO) streamTOList.get(index)).getPopularity());	
			}			
			
		}catch(TOAException ex){
			
			// TOAException is caught first and only its message is printed. The generic handler
			// below adds the cause and the stack trace for anything else.
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}				
	/**
	 * WAO counterpart of the previous routine, with the same user and paging. UserStreamWAO also
	 * takes a beforeTime, and its failures arrive as WAOException rather than TOAException.
	 */
	private void testGetUserHomeFollowStreamTimeList(){
		byte[] abOffset = {(byte)192,(byte)168,1,2};
		String loginName = "user1";
		String loginPassword= "PASSWORD";
		
		try{
			System.out.println("----- test UserStreamWAO--------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);
			
			int pageNo = 0;
			int pageSize = 20;
			long beforeTime = 0;
			long afterTime = 0;
			byte streamTypeId = 0;
			
			// The arguments are page number, page size, before time, after time, then stream type
			// id. Every numeric filter here is 0.
			ArrayList<StreamCTO> streamTOList = UserStreamWAO.getUserHomeFollowStreamTimeList(pageNo, pageSize, beforeTime, afterTime , streamTypeId);
			// The same second-element rule applies: at least two entries are needed for every
			// print below to run.
			final int index = 1;
			if(streamTOList !=null){
				System.out.println("----- streamTOList size------ " + streamTOList.size() );
				System.out.println("----- ------------------------------------------- \n" );		
				System.out.println("----- streamTOList[1] sid ------ " + streamTOList.get(index).getSid());
				System.out.println("----- streamTOList[1] text ------ " + streamTOList.get(index).getText() );
				System.out.println("----- streamTOList[1] stream type id ------ "+ streamTOList.get(index).getStreamTypeId());
				System.out.println("----- streamTOList[1] stream type ------ "+ WAOUtils.getStreamType(streamTOList.get(index).getStreamTypeId()));
				System.out.println("----- streamTOList[1] intent type id ------ "+ streamTOList.get(index).getIntentTypeId());
				System.out.println("----- streamTOList[1] intent type ------ "+ WAOUtils.getIntentType(streamTOList.get(index).getStreamTypeId()));
				System.out.println("----- streamTOList[1] created at ------ "+ streamTOList.get(index).getCreatedAt());
				System.out.println("----- streamTOList[1] place name ------ " + streamTOList.get(index).getPlaceTO().getPlaceName());
				System.out.println("----- streamTOList[1] place address ------ " + streamTOList.get(index).getPlaceTO().getAddress());
				System.out.println("----- streamTOList[1] longitude ------ " + streamTOList.get(index).getPlaceTO().getLongitude());
				System.out.println("----- streamTOList[1] latitude ------ " + streamTOList.get(index).getPlaceTO().getLatitude());
				System.out.println("----- streamTOList[1] format id ------ "+ ((UserStatusCTO) streamTOList.get(index)).getStreamFormatId());	
				System.out.println("----- streamTOList[1] link ------ "+ ((UserStatusCTO) streamTOList.get(index)).getLink());
				System.out.println("----- streamTOList[1] to uid ------ "+ ((UserStatusCTO) streamTOList.get(index)).getToUid());
				System.out.println("----- streamTOList[1] to status id ------ "+ ((UserStatusCTO) streamTOList.get(index)).getToStatusId());
				System.out.println("----- streamTOList[1] to root sid ------ "+ ((UserStatusCTO) streamTOList.get(index)).getToRootSid());
				System.out.println("----- streamTOList[1] comment no ------ "+ ((UserStatusCTO) streamTOList.get(index)).getCommentNo());	
				System.out.println("----- streamTOList[1] like no ------ "+ ((UserStatusCTO) streamTOList.get(index)).getLikeNo());
				System.out.println("----- streamTOList[1] dislike no ------ "+ ((UserStatusCTO) streamTOList.get(index)).getDislikeNo());
				System.out.println("----- streamTOList[1] passby no ------ "+ ((UserStatusCTO) streamTOList.get(index)).getPassbyNo());	
				System.out.println("----- streamTOList[1] cool no ------ "+ ((UserStatusCTO) streamTOList.get(index)).getCoolNo());	
				System.out.println("----- streamTOList[1] awesome no ------ "+ ((UserStatusCTO) streamTOList.get(index)).getAwesomeNo());	
				System.out.println("----- streamTOList[1] popularity ------ "+ ((UserStatusCTO) streamTOList.get(index)).getPopularity());	
			}
		}catch(WAOException ex){
			// WAOException sits above the Exception catch. If it is a subclass of Exception,
			// swapping the two catches would make this one unreachable, and the class would fail
			// to compile.
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Requests the self stream for uid 1, with a null user name and user type id 1. It reads the
	 * second element as a CheckinActivityCTO instead of a UserStatusCTO.
	 */
	private void testGetUserSelfStreamTimeList(){
		
		try{
			System.out.println("----- test getUserSelfStreamTimeList--------------- ");
			// The helper is looked up, but no setCredentials call precedes the request in this
			// routine.
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			
			int uid = 1;
			String userName = null;
			byte uidUserTypeId = 1;
			byte streamTypeId = 0;
			int pageNo = 0;
			int pageSize = 20;
			long beforeTime = 0;
			long afterTime = 0;
			
			// There are eight arguments in this order: uid, user name, uid user type, stream type,
			// page number, page size, before time, after time.
			ArrayList<StreamCTO> streamCTOList = UserStreamWAO.getUserSelfStreamTimeList(uid, userName, uidUserTypeId, streamTypeId, pageNo, pageSize, beforeTime, afterTime);
			
			final int index = 1;
			if(streamCTOList !=null){
				System.out.println("----- streamTOList size------ " + streamCTOList.size() );
				System.out.println("----- ------------------------------------------- \n" );		
				System.out.println("----- streamTOList[1] sid ------ " + streamCTOList.get(index).getSid());
				System.out.println("----- streamTOList[1] text ------ " + streamCTOList.get(index).getText() );
				System.out.println("----- streamTOList[1] uid ------ " + streamCTOList.get(index).getUserTO().getUid());
				// Here the element is cast to CheckinActivityCTO. An element of any other type
				// raises ClassCastException, which the generic catch prints.
				System.out.println("----- streamTOList[1] address ------ " + ((CheckinActivityCTO)streamCTOList.get(index)).getPlaceTO().getAddress());
				
			}
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Fetches the public timeline for public user type 1, stream type 0 and a null language. It
	 * prints the second element first as a UserStatusCTO and then as a CheckinActivityCTO.
	 */
	private void testGetUserPublicStreamTimeList(){
		
		try{
			System.out.println("----- test getUserPublicStreamTimeList--------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			
			byte publicUserTypeId = 1;
			byte streamTypeId = 0;
			int pageNo = 0;
			int pageSize = 20;
			long beforeTime = 0;
			long afterTime = 0;
			String languge=null;
			
			// The language argument sits third, between stream type and page number; paging and
			// time bounds follow it.
			ArrayList<StreamCTO> streamCTOList = UserStreamWAO.getUserPublicStreamTimeList(publicUserTypeId, streamTypeId, languge, pageNo,pageSize, beforeTime, afterTime);
			
			final int index = 1;
			if(streamCTOList !=null){
				System.out.println("----- streamCTOList size------ " + streamCTOList.size() );
				System.out.println("----- ------------------------------------------- \n" );		
				System.out.println("----- streamCTOList[1] sid ------ " + streamCTOList.get(index).getSid());
				System.out.println("----- streamCTOList[1] text ------ " + streamCTOList.get(index).getText() );
				System.out.println("----- streamCTOList[1] stream type id ------ "+ streamCTOList.get(index).getStreamTypeId());
				System.out.println("----- streamCTOList[1] stream type ------ "+ WAOUtils.getStreamType(streamCTOList.get(index).getStreamTypeId()));
				System.out.println("----- streamCTOList[1] intent type id ------ "+ streamCTOList.get(index).getIntentTypeId());
				System.out.println("----- streamCTOList[1] intent type ------ "+ WAOUtils.getIntentType(streamCTOList.get(index).getStreamTypeId()));
				System.out.println("----- streamCTOList[1] created at ------ "+ streamCTOList.get(index).getCreatedAt());
				System.out.println("----- streamCTOList[1] place name ------ " + streamCTOList.get(index).getPlaceTO().getPlaceName());
				System.out.println("----- streamCTOList[1] place address ------ " + streamCTOList.get(index).getPlaceTO().getAddress());
				System.out.println("----- streamCTOList[1] longitude ------ " + streamCTOList.get(index).getPlaceTO().getLongitude());
				System.out.println("----- streamCTOList[1] latitude ------ " + streamCTOList.get(index).getPlaceTO().getLatitude());
				System.out.println("----- streamCTOList[1] format id ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getStreamFormatId());	
				System.out.println("----- streamCTOList[1] link ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getLink());
				System.out.println("----- streamCTOList[1] to uid ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getToUid());
				System.out.println("----- streamCTOList[1] to status id ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getToStatusId());
				System.out.println("----- streamCTOList[1] to root sid ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getToRootSid());
				System.out.println("----- streamCTOList[1] comment no ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getCommentNo());	
				System.out.println("----- streamCTOList[1] like no ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getLikeNo());
				System.out.println("----- streamCTOList[1] dislike no ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getDislikeNo());
				System.out.println("----- streamCTOList[1] passby no ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getPassbyNo());	
				System.out.println("----- streamCTOList[1] cool no ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getCoolNo());	
				System.out.println("----- streamCTOList[1] awesome no ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getAwesomeNo());	
				System.out.println("----- streamCTOList[1] popularity ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getPopularity());	
				// This cast runs only after all the UserStatusCTO casts above have succeeded, so
				// the line is reached only when the element passes both casts. Otherwise the first
				// failing cast sends a ClassCastException to the generic catch.
				System.out.println("----- streamCTOList[1] address ------ " + ((CheckinActivityCTO)streamCTOList.get(index)).getPlaceTO().getAddress());
				
			}
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Loads one stream by id 265 and stream type 0, then prints its fields, casting the single
	 * object to UserStatusCTO for the counters.
	 */
	private void testGetStream(){
		
		String loginName = "user1";
		String loginPassword= "PASSWORD";
		
		try{
			System.out.println("----- test getStream--------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);
			long streamId = 265;
			byte streamTypeId = 0;
			
			// The call returns one object, not a list, so there is no index bound; a null result
			// skips every print.
			StreamCTO streamCTO = UserStreamWAO.getStream(streamId, streamTypeId);
			
			if(streamCTO !=null){
				
				System.out.println("----- ------------------------------------------- \n" );		
				System.out.println("----- streamCTO sid ------ " + streamCTO.getSid());
				System.out.println("----- streamCTO text ------ " + streamCTO.getText() );
				System.out.println("----- streamCTO place ------ " + streamCTO.getUserTO().getUserName() );
				System.out.println("----- streamCTOList[1] stream type id ------ "+ streamCTO.getStreamTypeId());
				System.out.println("----- streamCTOList[1] stream type ------ "+ WAOUtils.getStreamType(streamCTO.getStreamTypeId()));
				System.out.println("----- streamCTOList[1] intent type id ------ "+ streamCTO.getIntentTypeId());
				System.out.println("----- streamCTOList[1] intent type ------ "+ WAOUtils.getIntentType(streamCTO.getStreamTypeId()));
				System.out.println("----- streamCTOList[1] created at ------ "+ streamCTO.getCreatedAt());
				System.out.println("----- streamCTOList[1] place name ------ " + streamCTO.getPlaceTO().getPlaceName());
				System.out.println("----- streamCTOList[1] place address ------ " + streamCTO.getPlaceTO().getAddress());
				System.out.println("----- streamTOList[1] longitude ------ " + streamCTO.getPlaceTO().getLongitude());
				System.out.println("----- streamTOList[1] latitude ------ " + streamCTO.getPlaceTO().getLatitude());
				// If the returned stream is not a UserStatusCTO, this first cast throws and the
				// rest of the counters are not printed.
				System.out.println("----- streamTOList[1] format id ------ "+ ((UserStatusCTO) streamCTO).getStreamFormatId());	
				System.out.println("----- streamTOList[1] link ------ "+ ((UserStatusCTO) streamCTO).getLink());
				System.out.println("----- streamTOList[1] to uid ------ "+ ((UserStatusCTO) streamCTO).getToUid());
				System.out.println("----- streamTOList[1] to status id ------ "+ ((UserStatusCTO) streamCTO).getToStatusId());
				System.out.println("----- streamTOList[1] to root sid ------ "+ ((UserStatusCTO) streamCTO).getToRootSid());
				System.out.println("----- streamTOList[1] comment no ------ "+ ((UserStatusCTO) streamCTO).getCommentNo());	
				System.out.println("----- streamTOList[1] like no ------ "+ ((UserStatusCTO) streamCTO).getLikeNo());
				System.out.println("----- streamTOList[1] dislike no ------ "+ ((UserStatusCTO) streamCTO).getDislikeNo());
				System.out.println("----- streamTOList[1] passby no ------ "+ ((UserStatusCTO) streamCTO).getPassbyNo());	
				System.out.println("----- streamTOList[1] cool no ------ "+ ((UserStatusCTO) streamCTO).getCoolNo());	
				System.out.println("----- streamTOList[1] awesome no ------ "+ ((UserStatusCTO) streamCTO).getAwesomeNo());	
				System.out.println("----- streamTOList[1] popularity ------ "+ ((UserStatusCTO) streamCTO).getPopularity());	
				
			}
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Lists the responses to status id 2, with paging 0/20 and both time bounds at 0. It prints
	 * only the sid and text of the entry at position 1.
	 */
	private void testGetStatusResponseStreamTimeList(){
		String loginName = "user1";
		String loginPassword= "PASSWORD";
		
		try{
			System.out.println("----- test getStatusResponseStreamTimeList--------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);
			
			long sid = 2;
			
			int pageNo = 0;
			int pageSize = 20;
			long beforeTime = 0;
			long afterTime = 0;
			
			// UserStatusWAO serves this list rather than UserStreamWAO. The status id comes first,
			// then page number, page size, before time and after time.
			ArrayList<StreamCTO> streamTOList = UserStatusWAO.getStatusResponseStreamTimeList(sid, pageNo, pageSize, beforeTime, afterTime);
			
			if(streamTOList !=null){
				System.out.println("----- streamTOList size------ " + streamTOList.size() );
				System.out.println("----- ------------------------------------------- \n" );		
				// The literal 1 is used directly; the list still needs at least two entries for
				// these two prints to succeed.
				System.out.println("----- streamTOList[1] sid ------ " + streamTOList.get(1).getSid());
				System.out.println("----- streamTOList[1] text ------ " + streamTOList.get(1).getText() );
			}
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}				
	
	/**
	 * Fetches uid 1's favorite statuses. Each FavoriteStatusCTO wraps a StreamCTO, so stream
	 * fields are read through getStreamCTO, while the created time comes from the favorite wrapper
	 * itself.
	 */
	private void testGetUserFavoriteStatusTimeList(){
		String loginName = "user1";
		String loginPassword= "PASSWORD";
		
		try{
			System.out.println("----- test getStatusResponseStreamTimeList--------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);
			
			int uid = 1;
			byte streamTypeId = 0;
			byte rankTypeId = 0;
			int pageNo = 0;
			int pageSize = 20;
			long beforeTime = 0;
			long afterTime = 0;
			
			// The arguments are uid, stream type, rank type, page number, page size, before time
			// and after time; all type ids are 0.
			ArrayList<FavoriteStatusCTO> streamCTOList = UserStatusWAO.getUserFavoriteStatusTimeList(uid, streamTypeId, rankTypeId, pageNo, pageSize, beforeTime, afterTime);
			final int index = 1;
			if(streamCTOList !=null){
				System.out.println("----- streamTOList size------ " + streamCTOList.size() );
				System.out.println("----- ------------------------------------------- \n" );		
				System.out.println("----- streamCTOList[1] sid ------ " + streamCTOList.get(index).getStreamCTO().getSid());
				System.out.println("----- streamCTOList[1] text ------ " + streamCTOList.get(index).getStreamCTO().getText() );
				System.out.println("----- streamCTOList[1] stream type id ------ "+ streamCTOList.get(index).getStreamCTO().getStreamTypeId());
				System.out.println("----- streamCTOList[1] stream type ------ "+ WAOUtils.getStreamType(streamCTOList.get(index).getStreamCTO().getStreamTypeId()));
				System.out.println("----- streamCTOList[1] intent type id ------ "+ streamCTOList.get(index).getStreamCTO().getIntentTypeId());
				System.out.println("----- streamCTOList[1] intent type ------ "+ WAOUtils.getIntentType(streamCTOList.get(index).getStreamCTO().getStreamTypeId()));
				// This time is read from the FavoriteStatusCTO, not from its inner stream, so it
				// belongs to the favorite entry.
				System.out.println("----- streamCTOList[1] created at ------ "+ streamCTOList.get(index).getCreatedAt());
				System.out.println("----- streamCTOList[1] place name ------ " + streamCTOList.get(index).getStreamCTO().getPlaceTO().getPlaceName());
				System.out.println("----- streamCTOList[1] place address ------ " + streamCTOList.get(index).getStreamCTO().getPlaceTO().getAddress());
				System.out.println("----- streamCTOList[1] longitude ------ " + streamCTOList.get(index).getStreamCTO().getPlaceTO().getLongitude());
				System.out.println("----- streamCTOList[1] latitude ------ " + streamCTOList.get(index).getStreamCTO().getPlaceTO().getLatitude());
				// The inner stream, not the wrapper, is cast to UserStatusCTO. A non-status inner
				// stream ends the prints here with ClassCastException.
				System.out.println("----- streamCTOList[1] format id ------ "+ ((UserStatusCTO) streamCTOList.get(index).getStreamCTO()).getStreamFormatId());	
				System.out.println("----- streamCTOList[1] link ------ "+ ((UserStatusCTO) streamCTOList.get(index).getStreamCTO()).getLink());
				System.out.println("----- streamCTOList[1] to uid ------ "+ ((UserStatusCTO) streamCTOList.get(index).getStreamCTO()).getToUid());
				System.out.println("----- streamCTOList[1] to status id ------ "+ ((UserStatusCTO) streamCTOList.get(index).getStreamCTO()).getToStatusId());
				System.out.println("----- streamCTOList[1] to root sid ------ "+ ((UserStatusCTO) streamCTOList.get(index).getStreamCTO()).getToRootSid());
				System.out.println("----- streamCTOList[1] comment no ------ "+ ((UserStatusCTO) streamCTOList.get(index).getStreamCTO()).getCommentNo());	
				System.out.println("----- [1] like no ------ "+ ((UserStatusCTO) streamCTOList.get(index).getStreamCTO()).getLikeNo());
				System.out.println("----- [1] dislike no ------ "+ ((UserStatusCTO) streamCTOList.get(index).getStreamCTO()).getDislikeNo());
				System.out.println("----- [1] passby no ------ "+ ((UserStatusCTO) streamCTOList.get(index).getStreamCTO()).getPassbyNo());	
				System.out.println("----- [1] cool no ------ "+ ((UserStatusCTO) streamCTOList.get(index).getStreamCTO()).getCoolNo());	
				System.out.println("----- [1] awesome no ------ "+ ((UserStatusCTO) streamCTOList.get(index).getStreamCTO()).getAwesomeNo());	
				System.out.println("----- streamTOList[1] popularity ------ "+ ((UserStatusCTO) streamCTOList.get(index).getStreamCTO()).getPopularity());
				
			}
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Builds a PlaceTO from a place id with zero coordinates and null address and name. It then
	 * requests that place's stream with radius type 6, leaving both the time bounds and the cursor
	 * bounds at 0.
	 */
	private void testGetPlaceStreamTimeList(){
		
		String loginName = "user1";
		String loginPassword= "PASSWORD";
		
		try{
			System.out.println("----- test getPlaceStreamTimeList--------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);	
			
			int pageNo = 0;
			int pageSize = 20;
			long beforeTime = 0;
			long afterTime = 0;
			long beforeCursor = 0;
			long afterCursor = 0;
			String puid = "ec0fc73eb99211ddbda6003048c10834";
			double latitude = 0;
			double longitude = 0;
			byte radiusTypeId = 6;
			byte streamTypeId = 0;
			byte rankTypeId = 0;
			byte placeTypeId = 0;
			
			// The PlaceTO constructor takes puid, place type, longitude, latitude, address and
			// place name. Longitude precedes latitude here, the reverse of the Coordinate2D
			// constructor used further down.
			PlaceTO placeTO = new PlaceTO( puid, placeTypeId, longitude, latitude, null, null);
			
			// There are ten arguments: place, radius type, stream type, rank type, page number,
			// page size, before and after time, and before and after cursor.
			ArrayList<StreamCTO> streamCTOList = PlaceWAO.getPlaceStreamTimeList(placeTO, radiusTypeId, streamTypeId, rankTypeId,pageNo, pageSize, beforeTime, afterTime, beforeCursor, afterCursor);
			
			final int index = 1;
			if(streamCTOList!=null){
				System.out.println("----- streamTOList size------ " + streamCTOList.size() );
				System.out.println("----- ------------------------------------------- \n" );		
				System.out.println("----- streamCTOList[1] sid ------ " + streamCTOList.get(index).getSid());
				System.out.println("----- streamCTOList[1] text ------ " + streamCTOList.get(index).getText() );
				System.out.println("----- streamCTOList[1] stream type id ------ "+ streamCTOList.get(index).getStreamTypeId());
				System.out.println("----- streamCTOList[1] stream type ------ "+ WAOUtils.getStreamType(streamCTOList.get(index).getStreamTypeId()));
				System.out.println("----- streamCTOList[1] intent type id ------ "+ streamCTOList.get(index).getIntentTypeId());
				System.out.println("----- streamCTOList[1] intent type ------ "+ WAOUtils.getIntentType(streamCTOList.get(index).getStreamTypeId()));
				System.out.println("----- streamCTOList[1] created at ------ "+ streamCTOList.get(index).getCreatedAt());
				System.out.println("----- streamCTOList[1] place name ------ " + streamCTOList.get(index).getPlaceTO().getPlaceName());
				System.out.println("----- streamCTOList[1] place address ------ " + streamCTOList.get(index).getPlaceTO().getAddress());
				System.out.println("----- streamCTOList[1] longitude ------ " + streamCTOList.get(index).getPlaceTO().getLongitude());
				System.out.println("----- streamCTOList[1] latitude ------ " + streamCTOList.get(index).getPlaceTO().getLatitude());
				System.out.println("----- streamCTOList[1] format id ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getStreamFormatId());	
				System.out.println("----- streamCTOList[1] link ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getLink());
				System.out.println("----- streamCTOList[1] to uid ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getToUid());
				System.out.println("----- streamCTOList[1] to status id ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getToStatusId());
				System.out.println("----- streamCTOList[1] to root sid ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getToRootSid());
				System.out.println("----- streamCTOList[1] comment no ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getCommentNo());	
				System.out.println("----- [1] like no ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getLikeNo());
				System.out.println("----- [1] dislike no ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getDislikeNo());
				System.out.println("----- [1] passby no ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getPassbyNo());	
				System.out.println("----- [1] cool no ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getCoolNo());	
				System.out.println("----- [1] awesome no ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getAwesomeNo());	
				System.out.println("----- streamTOList[1] popularity ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getPopularity());	
			}
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Lists the places uid 1 has checked into. It prints the second place's id, the user's name
	 * for it, its address, the check-in time and the nested per-user statistics.
	 */
	private void testGetCheckinPlaceList(){

		String loginName = "user1";
		String loginPassword= "PASSWORD";
		
		try{
			System.out.println("----- test getCheckinPlaceList--------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);	
			
			int pageNo = 0;
			int pageSize = 20;
			long beforeTime = 0;
			long afterTime = 0;
			byte rankTypeId = 0;
			
			int uid = 1;
			String userName = null ;
			
			final int index = 1;
			
			// The argument order is uid, user name, rank type, page number, page size, before
			// time, after time; the null name leaves uid as the identifying argument.
			ArrayList<PlaceCTO> placeCTOList = PlaceWAO.getCheckinPlaceList(uid, userName, rankTypeId, pageNo, pageSize, beforeTime, afterTime);
			
			// The isEmpty guard still admits a one-entry list, for which get(index) with index 1
			// throws IndexOutOfBoundsException. Only lists with two or more places reach every
			// print.
			if(placeCTOList!=null && !placeCTOList.isEmpty()){
				
				System.out.println("----- placeCTOList size------ " + placeCTOList.size() );
				System.out.println("----- ------------------------------------------- \n" );		
				System.out.println("----- placeCTOList[1] puid ------ " + placeCTOList.get(index).getPuid());
				
				System.out.println("----- placeCTOList[1] PlaceNameByUser ------ " + placeCTOList.get(index).getPlaceNameByUser() );
				System.out.println("----- placeCTOList[1] PlaceNameByUser ------ " + placeCTOList.get(index).getPlaceTO().getAddress() );
				System.out.println("----- placeCTOList[1] checkinTime ------ " + placeCTOList.get(index).getCheckinTime());
				// getPlaceUserStatisticsTO is dereferenced without a check; a null statistics
				// object throws NullPointerException into the generic catch.
				System.out.println("----- placeCTOList[1] activity ------ " + placeCTOList.get(index).getPlaceUserStatisticsTO().getActivity());
				System.out.println("----- placeCTOList[1] uid ------ " + placeCTOList.get(index).getPlaceUserStatisticsTO().getUid());
			}
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}
	/**
	 * Uses the same arguments and prints as the check-in place routine, but asks PlaceWAO for the
	 * places uid 1 follows.
	 */
	private void testGetFollowingPlaceList(){

		String loginName = "user1";
		String loginPassword= "PASSWORD";
		
		try{
			System.out.println("----- test getCheckinPlaceList--------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);	
			
			int pageNo = 0;
			int pageSize = 20;
			long beforeTime = 0;
			long afterTime = 0;
			byte rankTypeId = 0;
			
			int uid = 1;
			String userName = null ;
			
			final int index = 1;
			
			// The argument order matches getCheckinPlaceList exactly, so the two routines differ
			// only in which list they request.
			ArrayList<PlaceCTO> placeCTOList = PlaceWAO.getFollowingPlaceList(uid,userName, rankTypeId, pageNo, pageSize, beforeTime, afterTime);
			
			if(placeCTOList!=null && !placeCTOList.isEmpty()){
				
				System.out.println("----- placeCTOList size------ " + placeCTOList.size() );
				System.out.println("----- ------------------------------------------- \n" );		
				System.out.println("----- placeCTOList[1] puid ------ " + placeCTOList.get(index).getPuid());
				System.out.println("----- placeCTOList[1] PlaceNameByUser ------ " + placeCTOList.get(index).getPlaceNameByUser() );
				System.out.println("----- placeCTOList[1] address ------ " + placeCTOList.get(index).getPlaceTO().getAddress() );
				System.out.println("----- placeCTOList[1] checkinTime ------ " + placeCTOList.get(index).getCheckinTime());
				System.out.println("----- placeCTOList[1] activity ------ " + placeCTOList.get(index).getPlaceUserStatisticsTO().getActivity());
				System.out.println("----- placeCTOList[1] uid ------ " + placeCTOList.get(index).getPlaceUserStatisticsTO().getUid());
			}
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Searches for places near a place given only by its puid, with both coordinates at 0. It uses
	 * category 0, radius type 6, rank type 0 and null puid cursors, then prints the second place
	 * returned.
	 */
	private void testGetNearbyPlaceList(){

		String loginName = "user1";
		String loginPassword= "PASSWORD";
		
		try{
			System.out.println("----- test getCheckinPlaceList--------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);	
			
			int pageNo = 0;
			int pageSize = 20;
			long beforeTime = 0;
			long afterTime = 0;
			String puid = "99efe4db999961f3c7a4b78537f7ca6a";
			double latitude = 0;
			double longitude = 0;
			byte radiusTypeId = 6;
			byte rankTypeId = 0;
			byte placeTypeId = 0;
			
			PlaceTO placeTO = new PlaceTO( puid, placeTypeId, longitude, latitude, null, null);
			byte placeCategoryId = 0;
			String beforePuid = null;
			String afterPuid = null;
			
			final int index = 1;
			
			// Here the place category comes before the radius type, and the last two arguments are
			// puid cursors rather than numeric ones, both null.
			ArrayList<PlaceCTO> placeCTOList = PlaceWAO.getNearbyPlaceList(placeTO,placeCategoryId, radiusTypeId,rankTypeId, pageNo, pageSize, beforeTime, afterTime,beforePuid, afterPuid);
			
			if(placeCTOList!=null && !placeCTOList.isEmpty()){
				
				System.out.println("----- placeCTOList size------ " + placeCTOList.size() );
				System.out.println("----- ------------------------------------------- \n" );		
				System.out.println("----- placeCTOList[1] puid ------ " + placeCTOList.get(index).getPuid());
				System.out.println("----- placeCTOList[1] PlaceNameByUser ------ " + placeCTOList.get(index).getPlaceNameByUser() );
				System.out.println("----- placeCTOList[1] address ------ " + placeCTOList.get(index).getPlaceTO().getAddress() );
				System.out.println("----- placeCTOList[1] checkinTime ------ " + placeCTOList.get(index).getCheckinTime());
				System.out.println("----- placeCTOList[1] activity ------ " + placeCTOList.get(index).getPlaceUserStatisticsTO().getActivity());
				System.out.println("----- placeCTOList[1] uid ------ " + placeCTOList.get(index).getPlaceUserStatisticsTO().getUid());
			}
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}

	/**
	 * Makes user5 follow a fixed place under a user-chosen name. It then prints the returned place
	 * and the credit of the first reward.
	 */
	private void testCreatePlaceFollowship(){
		
		String loginName = "user5";
		String loginPassword= "PASSWORD";
		
		String puid       = "b3d76bff53894b5e10322087c5ebdf16";
		int uid           = 0;
		byte userTypeId   = 0 ;
		int listId        =  0;
		String placeNameByUser = "test from android";
		String source = null;
		byte mNotificationMethodId           = 0;
		
		// The arguments are puid, uid 0, user type 0, list id 0, the user's name for the place,
		// notification method 0, created time 0L and a null source.
		FollowingPlaceTO followingPlaceTO = new FollowingPlaceTO(puid, uid,userTypeId, listId, placeNameByUser,mNotificationMethodId, 0L, source);
		
		// One default-constructed NotificationMethodTO is passed in all three notification slots
		// below, so the three arguments are the same object.
		NotificationMethodTO notificationMethodTO  = new NotificationMethodTO();
		
		UserFollowPlaceNotificationMethodCTO userFollowPlaceNotificationMethodCTO = new UserFollowPlaceNotificationMethodCTO(followingPlaceTO,notificationMethodTO,notificationMethodTO,notificationMethodTO);
		
		try{
			System.out.println("----- test CreatePlaceFollowship--------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);
			
			// The result is a map read by string keys: the place is under the place-CTO key, and
			// the rewards are under the score-array key.
			HashMap<String, Object> resultValueMap = PlaceWAO.createPlaceFollowship(userFollowPlaceNotificationMethodCTO);
			if(resultValueMap !=null && !resultValueMap.isEmpty()){
				// A missing key makes get return null, so the getPuid call that follows throws
				// NullPointerException into the generic catch.
				PlaceCTO placeCTO = (PlaceCTO) resultValueMap.get("InfoDic_Key_WAO_PLACE_CTO");
				ArrayList<?> scoreList = (ArrayList<?>)resultValueMap.get("InfoDic_Key_WAO_Reward_Array_Scores");
				
				System.out.println("----- PlaceTO puid------ " + placeCTO.getPuid() );
				System.out.println("----- ------------------------------------------- \n" );		
				System.out.println("----- PlaceCTO  placeName ------ " +  placeCTO.getPlaceNameByUser());
				// Only the first reward is printed; a null or empty score list skips the reward
				// line but keeps the place lines.
				if(scoreList !=null && !scoreList.isEmpty()){
					RewardTO rewardTO = (RewardTO)scoreList.get(0);
					System.out.println("----- rewardTO  credit ------ " +  rewardTO.getRewardCredit());
				}
			}
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Reverses the create routine for the same account and place id, sending only the puid. It
	 * reads its result map with the same two keys.
	 */
	private void testDestroyPlaceFollowship(){
		
		String loginName = "user5";
		String loginPassword= "PASSWORD";
		
		String puid       = "b3d76bff53894b5e10322087c5ebdf16";

		try{
			System.out.println("----- test CreatePlaceFollowship--------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);
			
			HashMap<String, Object> resultValueMap = PlaceWAO.destroyPlaceFollowship(puid);
			if(resultValueMap !=null && !resultValueMap.isEmpty()){
				PlaceCTO placeCTO = (PlaceCTO) resultValueMap.get("InfoDic_Key_WAO_PLACE_CTO");
				ArrayList<?> scoreList = (ArrayList<?>)resultValueMap.get("InfoDic_Key_WAO_Reward_Array_Scores");
				
				System.out.println("----- PlaceTO puid------ " + placeCTO.getPuid() );
				System.out.println("----- ------------------------------------------- \n" );		
				System.out.println("----- PlaceCTO  placeName ------ " +  placeCTO.getPlaceNameByUser());
				if(scoreList !=null && !scoreList.isEmpty()){
					RewardTO rewardTO = (RewardTO)scoreList.get(0);
					System.out.println("----- rewardTO  credit ------ " +  rewardTO.getRewardCredit());
				}
			}
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}
					
	/**
	 * Lists the users checked in at a place identified by puid, with radius type 6, check-in user
	 * type 0, rank type 1 and friend type 0. It prints the first user's check-in time and name.
	 */
	private void testGetPlaceCheckinUserList(){

		try{
			System.out.println("----- test getPlaceCheckinUserList--------------- ");
			// No setCredentials call is made before the request in this routine.
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			
			int pageNo = 0;
			int pageSize = 20;
			long beforeTime = 0;
			long afterTime = 0;
			String puid = "ec0fc73eb99211ddbda6003048c10834";
			double latitude = 0;
			double longitude = 0;
			byte placeTypeId = 0 ;
						
			PlaceTO placeTO = new PlaceTO( puid, placeTypeId, longitude, latitude, null, null);
			
			byte radiusTypeId = 6;
			byte checkinUserTypeId= 0;
			byte rankTypeId = 1;
			byte friendTypeId = 0;
			int beforeUid = 0;
			int afterUid = 0;
			
			// There are twelve arguments: place, radius, check-in user type, rank type, a literal
			// true, friend type, page number, page size, before and after time, and before and
			// after uid.
			ArrayList<UserCTO> userCTOList = PlaceWAO.getPlaceCheckinUserList(placeTO, radiusTypeId, checkinUserTypeId, rankTypeId, true, friendTypeId, pageNo, pageSize, beforeTime, afterTime, beforeUid, afterUid);
			if(userCTOList!=null){
				System.out.println("----- userCTOList size------ " + userCTOList.size() );
				System.out.println("----- ------------------------------------------- \n" );		
				// Index 0 is read after only a null check, so an empty list throws
				// IndexOutOfBoundsException here.
				System.out.println("----- userCTOList[1] CheckinTime ------ " + userCTOList.get(0).getCheckinTime());
				System.out.println("----- userCTOList[1] user name ------ " + userCTOList.get(0).getUserTO().getUserName());

			}
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Lists the followers of a place with rank type 1 and user type 0. The WAO takes the rank type
	 * before the user type.
	 */
	private void testGetPlaceFollowerList(){

		try{
			System.out.println("----- test GetPlaceFollowerList--------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			
			int pageNo = 0;
			int pageSize = 20;
			long beforeTime = 0;
			long afterTime = 0;
			String puid = "d88d834ddab4e37704475ea8ed089860";
			double latitude = 0;
			double longitude = 0;
			byte placeTypeId = 0 ;
						
			PlaceTO placeTO = new PlaceTO( puid, placeTypeId, longitude, latitude, null, null);
			
			byte userTypeId= 0;
			byte rankTypeId = 1;
			
			// The arguments are place, rank type, user type, page number, page size, before time
			// and after time; there are no uid cursors, unlike the check-in user list.
			ArrayList<UserCTO> userCTOList = PlaceWAO.getPlaceFollowerList(placeTO, rankTypeId, userTypeId, pageNo, pageSize, beforeTime, afterTime);
			if(userCTOList!=null){
				System.out.println("----- userCTOList size------ " + userCTOList.size() );
				System.out.println("----- ------------------------------------------- \n" );		
				System.out.println("----- userCTOList[1] CheckinTime ------ " + userCTOList.get(0).getCheckinTime());
				System.out.println("----- userCTOList[1] user name ------ " + userCTOList.get(0).getUserTO().getUserName());

			}
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}
	/**
	 * Fetches one place by puid and prints the PlaceTO held in the returned PlaceObjectsCTO.
	 */
	private void testGetPlace(){
		try{
			System.out.println("----- test getPlace--------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			
			String  puid = "ec0fc73eb99211ddbda6003048c10834";
			
			PlaceObjectsCTO placeObjectsCTO = PlaceWAO.getPlace(puid);
			if(placeObjectsCTO!=null){
				// The PlaceTO is unwrapped without a check; a null one inside a non-null wrapper
				// makes the first print throw NullPointerException.
				PlaceTO placeTO = placeObjectsCTO.getPlaceTO();
				System.out.println("----- ------------------------------------------- \n" );		
				System.out.println("----- placeTO pid ------ " + placeTO.getPuid());
				System.out.println("----- placeTO address ------ " + placeTO.getAddress());
				System.out.println("----- placeTO place type ------ " + placeTO.getPlaceType());
			}
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}

	}

	/**
	 * Checks user1 in at an ad hoc place built from coordinates and an address, with an empty puid
	 * and an empty place name. It prints the returned check-in, its place and the first reward.
	 */
	private void testCheckinActivity(){
		String loginName = "user1";
		String loginPassword= "PASSWORD";
		String puid = "";
		byte placeTypeId = 4;
		String address = "1194 changsha, hunan, china 1";
		String placeName = "";
		double longitude = 100.3456;
		double latitude = 20.785;
		
		// Place type 4 is passed with longitude 100.3456 given before latitude 20.785, following
		// the PlaceTO constructor order.
		PlaceTO placeTO = new PlaceTO(puid,placeTypeId,longitude, latitude, address, placeName);
		
		try{
			System.out.println("----- test Checkin Activity--------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);
			// The check-in is stored under the check-in-activity key, and the rewards under the
			// same score-array key the other create calls use.
			HashMap<String, Object> resultValueMap = UserActivityWAO.checkinActivity(placeTO);
			if(resultValueMap !=null && !resultValueMap.isEmpty()){
				CheckinActivityCTO checkinActivityCTO = (CheckinActivityCTO) resultValueMap.get("InfoDic_Key_WAO_CHECKIN_ACTIVITY_CTO");
				ArrayList<?> scoreList = (ArrayList<?>)resultValueMap.get("InfoDic_Key_WAO_Reward_Array_Scores");
				
				System.out.println("----- checkinActivityCTO sid------ " + checkinActivityCTO.getSid() );
				System.out.println("----- ------------------------------------------ \n" );		
				System.out.println("-----checkinActivityCTO puid ------ " +  checkinActivityCTO.getPlaceTO().getPuid());
				System.out.println("----- checkin address ------ " +  checkinActivityCTO.getPlaceTO().getAddress());
				if(scoreList !=null && !scoreList.isEmpty()){
					RewardTO rewardTO = (RewardTO)scoreList.get(0);
					System.out.println("----- rewardTO  credit ------ " +  rewardTO.getRewardCredit());
				}
			}
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Records an opinion on target id 272, with target type 0, object id 0 and object type 0, tied
	 * to a fixed place id. It prints the resulting stream and the first reward.
	 */
	private void testCreateOpinionActivity(){
		String loginName = "user1";
		String loginPassword= "PASSWORD";
		
		try{
			System.out.println("----- test createOpinionActivity --------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);
			// The intent type is a short because 256 is outside the byte range of -128 to 127. As
			// a byte literal it would not compile without a cast, and the cast would wrap it to 0.
			short opinionIntentTypeId = 256;
			long toTargetId = 272;
			byte toTargetTypeId =0;
			int toObjectId = 0;
			byte toObjectTypeId = 0;
			String toPuid = "c0999dedae877708cbe9703bb8df4041";
			
			// The argument order is intent type, target id, target type, object id, object type,
			// place id.
			HashMap<String, Object> resultValueMap = UserActivityWAO.createOpinionActivity(opinionIntentTypeId, toTargetId, toTargetTypeId, toObjectId, toObjectTypeId, toPuid);
			if(resultValueMap !=null && !resultValueMap.isEmpty()){
				StreamCTO streamCTO  = (StreamCTO)resultValueMap.get("InfoDic_Key_WAO_STREAM_CTO");
				ArrayList<?> scoreList = (ArrayList<?>)resultValueMap.get("InfoDic_Key_WAO_Reward_Array_Scores");
				
				System.out.println("----- streamCTO sid------ " + streamCTO.getSid() );
				System.out.println("----- ------------------------------------------ \n" );		
				System.out.println("-----streamCTO  uid ------ " +  streamCTO.getUserTO().getUid());
				if(scoreList !=null && !scoreList.isEmpty()){
					RewardTO rewardTO = (RewardTO)scoreList.get(0);
					System.out.println("----- rewardTO  credit ------ " +  rewardTO.getRewardCredit());
				}
			}
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Adds status 270 to user1's favorites with a name, list id 0 and null tags. It prints the
	 * stream returned and the first reward.
	 */
	private void testCreateFavoriteStatusActivity(){
		String loginName = "user1";
		String loginPassword= "PASSWORD";
		
		try{
			System.out.println("----- test createFavoriteStatusActivity --------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);
			long statusId = 270;
			String favoriteName = "favorite status";
			int listId = 0;
			String tags = null;
			
			// The result stream is read under the stream-CTO key, the same key the opinion routine
			// reads.
			HashMap<String, Object> resultValueMap = UserActivityWAO.createFavoriteStatusActivity(statusId, favoriteName, listId, tags);
			if(resultValueMap !=null && !resultValueMap.isEmpty()){
				StreamCTO streamCTO  = (StreamCTO)resultValueMap.get("InfoDic_Key_WAO_STREAM_CTO");
				ArrayList<?> scoreList = (ArrayList<?>)resultValueMap.get("InfoDic_Key_WAO_Reward_Array_Scores");
				
				System.out.println("----- streamCTO sid------ " + streamCTO.getSid() );
				System.out.println("----- ------------------------------------------ \n" );		
				System.out.println("-----streamCTO  uid ------ " +  streamCTO.getUserTO().getUid());
				if(scoreList !=null && !scoreList.isEmpty()){
					RewardTO rewardTO = (RewardTO)scoreList.get(0);
					System.out.println("----- rewardTO  credit ------ " +  rewardTO.getRewardCredit());
				}
			}
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}

	/**
	 * Removes status 270 from list 0, the same pair the create-favorite routine sends. The result
	 * is read with the stream and score keys.
	 */
	private void testDeleteFavoriteStatusActivity(){
		String loginName = "user1";
		String loginPassword= "PASSWORD";
		
		try{
			System.out.println("----- test createFavoriteStatusActivity --------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);
			long statusId = 270;
			int listId = 0;
			
			HashMap<String, Object> resultValueMap = UserActivityWAO.deleteFavoriteStatusActivity(statusId, listId);
			if(resultValueMap !=null && !resultValueMap.isEmpty()){
				StreamCTO streamCTO  = (StreamCTO)resultValueMap.get("InfoDic_Key_WAO_STREAM_CTO");
				ArrayList<?> scoreList = (ArrayList<?>)resultValueMap.get("InfoDic_Key_WAO_Reward_Array_Scores");
				
				System.out.println("----- streamCTO sid------ " + streamCTO.getSid() );
				System.out.println("----- ------------------------------------------ \n" );		
				System.out.println("-----streamCTO  uid ------ " +  streamCTO.getUserTO().getUid());
				if(scoreList !=null && !scoreList.isEmpty()){
					RewardTO rewardTO = (RewardTO)scoreList.get(0);
					System.out.println("----- rewardTO  credit ------ " +  rewardTO.getRewardCredit());
				}
			}
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Posts a status for user1 that replies to status 18 of uid 3, with a place carrying a place
	 * id, type 4 and fixed coordinates. It then prints the created status and the first reward.
	 */
	private void testCreateUserStatus(){
		
		String loginName = "user1";
		String loginPassword= "PASSWORD";
		String puid = "b3d76bff53894b5e10322087c5ebdf16";
		byte placeTypeId = 4;
		String address = "科默斯路Coker, AL 35452美國";
		String placeName = "";
		double longitude = 100.3456;
		double latitude = 20.785;
		
		PlaceTO placeTO = new PlaceTO(puid,placeTypeId,longitude,latitude,address, placeName);
		
		String status =" reward test 1";
		long replyToStatusId = 18;
		int replyToUid = 3;
		final String replyToUserName = null;
		final boolean isPlacePublicVisible = true;
		byte streamTypeId = 1;
		short likeNo = 0;
		short favoriteNo = 0;
		short forwardNo = 0;
		long sid = 0;
		String link = null;
		String source = "android";
		
		// Null is cast to java.util.Date so overload resolution matches the fourth argument
		// against a Date parameter. The constructor also receives sid 0, stream type 1, the text,
		// the source, the reply uid, name and status id, the place, a visibility flag and zeroed
		// counters.
		UserStatusCTO userStatusTO = new UserStatusCTO(sid, streamTypeId, status, (java.util.Date) null,source, null, replyToUid, replyToUserName, replyToStatusId, placeTO,isPlacePublicVisible, 0,likeNo, favoriteNo, forwardNo);

		try{
			System.out.println("----- test CreateUserStatus--------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);
			
			HashMap<String, Object> resultValueMap = UserStatusWAO.createUserStatus(userStatusTO);
			if(resultValueMap !=null && !resultValueMap.isEmpty()){
				// The locally built object is replaced by the one read from the result map, so the
				// prints that follow show the returned values, not the ones sent.
				userStatusTO = (UserStatusCTO) resultValueMap.get("InfoDic_Key_WAO_USER_STATUS_CTO");
				ArrayList<?> scoreList = (ArrayList<?>)resultValueMap.get("InfoDic_Key_WAO_Reward_Array_Scores");
				
				System.out.println("----- userStatusTO sid------ " + userStatusTO.getSid() );
				System.out.println("----- ------------------------------------------- \n" );		
				System.out.println("----- userStatusTO text ------ " +  userStatusTO.getText());
				// The label says uid, but the value printed is the returned user's name; a null
				// UserTO throws NullPointerException here.
				System.out.println("----- userStatusTO uid ------ " +  userStatusTO.getUserTO().getUserName());
				System.out.println("----- userStatusTO address ------ " +  userStatusTO.getPlaceTO().getAddress());
				if(scoreList !=null && !scoreList.isEmpty()){
					RewardTO rewardTO = (RewardTO)scoreList.get(0);
					System.out.println("----- rewardTO  credit ------ " +  rewardTO.getRewardCredit());
				}
			}
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
	}				

	/**
	 * Registers a new account through AccountWAO without setting up any helper. The password,
	 * email and language id are passed separately from the UserTO, and the returned uid and name
	 * are printed.
	 */
	private void testCreateUser(){

		String loginName= "newuser1";
		String loginPassword= "PASSWORD";
		String email = "newuser1@mail.example";
		byte userTypeId = 1;
		byte langId =1;
		byte friendshipId = 0;
		
		try{
			
			System.out.println("----- test CreateUserStatus--------------- ");
			// The constructor receives uid 0, user type 1, the login name, a null fourth argument
			// and friendship id 0. The UserTO returned by createUser then replaces this one.
			UserTO userTO = new UserTO(0, userTypeId, loginName, null, friendshipId);
			userTO = AccountWAO.createUser(userTO, loginPassword, email, langId);
			// A null return from createUser makes this getUid call throw NullPointerException,
			// which the generic catch prints.
			System.out.println("----- userTO uid------ " + userTO.getUid() );
			System.out.println("----- ------------------------------------------- \n" );		
			System.out.println("----- userTO username ------ " +  userTO.getUserName());
				
		}catch(WAOException e){
			System.out.println("----- exception------ " + e.getMessage() );
			
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Logs in with name, password and user type 1 directly through AccountWAO, with no helper
	 * credentials set first, and prints the user returned.
	 */
	private void testLoginGetUser(){

		String loginName= "user1";
		String loginPassword= "PASSWORD";
		byte userTypeId = 1;
		
		try{
			
			System.out.println("----- test CreateUserStatus--------------- ");
			UserTO userTO = AccountWAO.login(loginName, loginPassword, userTypeId);
			System.out.println("----- userTO uid------ " + userTO.getUid() );
			System.out.println("----- ------------------------------------------- \n" );		
			System.out.println("----- userTO username ------ " + userTO.getUserName());
				
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}	
	
	/**
	 * Reads a basic profile and prints its uid, name, full name and bio. getUserBasicProfile takes
	 * no arguments, so the credentials set just before are its only input from this routine.
	 */
	private void testGetUserBasicProfile(){

		String loginName = "user1";
		String loginPassword= "PASSWORD";
		
		try{
			System.out.println("----- test GetUserBasicProfile--------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);
			
			UserTO userTO = AccountWAO.getUserBasicProfile();

			System.out.println("----- userTO uid------ " + userTO.getUid() );
			System.out.println("----- ------------------------------------------- \n" );		
			System.out.println("----- userTO username ------ " +  userTO.getUserName());
			System.out.println("----- userTO full name ------ " +  userTO.getFullname());
			System.out.println("----- userTO bio ------ " +  userTO.getBio());
				
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}	
	
	/**
	 * Sends a UserTO that carries only a full name and a birthday. It then prints the returned
	 * profile and both birthdays formatted by DateUtils, side by side.
	 */
	private void testUpdateUserBasicProfile(){

		String loginName = "user1";
		String loginPassword= "PASSWORD";
		
		try{
			System.out.println("----- test UpdateUserBasicProfile--------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);
			String fullname  ="android tester1";
			// The L suffix is required because 1393474000000 is larger than the int maximum of
			// 2147483647; without it the literal would not compile.
			long birthday = 1393474000000L;
			// Only the two setters below are applied; every other field keeps whatever the
			// no-argument constructor gives it.
			UserTO updateUserTO = new UserTO();
			updateUserTO.setFullname(fullname);
			updateUserTO.setBirthday(birthday);
			
			UserTO userTO = AccountWAO.updateUserBasicProfile(updateUserTO);
			
			System.out.println("----- userTO uid------ " + userTO.getUid() );
			System.out.println("----- ------------------------------------------- \n" );		
			System.out.println("----- userTO username ------ " +  userTO.getUserName());
			System.out.println("----- userTO full name ------ " +  userTO.getFullname());
			System.out.println("----- userTO bio ------ " +  userTO.getBio());
			// The sent and returned birthdays go through the same formatter, so any change made on
			// the round trip shows as a difference between these two lines.
			System.out.println("-----  birthday ------ " +  DateUtils.getFormatedBirthDay(birthday));
			System.out.println("-----  UserTO birthday ------ " +  DateUtils.getFormatedBirthDay(userTO.getBirthday()));
				
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}	
	/**
	 * Makes user2 follow uid 13 with explicit notification settings for each channel. It prints
	 * the followed user and the first reward.
	 */
	private void testCreateUserFollowship(){

		UserFollowUserNotificationMethodCTO userFollowUserNotificationMethodCTO =  null;
		// These two locals are declared before the try, and the followed user name stays null for
		// the call below.
		String followedUserName = null;

		try{
			System.out.println("----- test CreateUserFollowship--------------- ");
			String loginName = "user2";
			String loginPassword= "PASSWORD";
			int fid = 2;
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);
			byte followerTypeId = 1;
			int followedUid = 13;
			int listId = 0;
			byte friendshipTypeId = 1;
			byte notificationMethod = 0;
			String sourceName = "android";
			long created= 0;
			
			// The arguments are follower id 2, follower type 1, followed uid 13, list 0,
			// friendship type 1, notification method 0, source name and created time 0.
			FollowingUserTO followingUserTO = new FollowingUserTO(fid,followerTypeId,followedUid, listId, friendshipTypeId, notificationMethod, sourceName, created);
			
			byte webNotification = 1;
			byte emailNotification = 0;
			byte imNotificaiton = 0;
			byte smsNotificaiton = 1;
			// The values are web 1, email 0, IM 0 and SMS 1. Unlike the place routine, each of the
			// three slots gets its own NotificationMethodTO instance with these equal values.
			NotificationMethodTO followerNotificationMethodTO = new NotificationMethodTO(webNotification,emailNotification,imNotificaiton,smsNotificaiton);
			NotificationMethodTO atUserNotificationMethodTO = new NotificationMethodTO(webNotification,emailNotification,imNotificaiton,smsNotificaiton);
			NotificationMethodTO dmUserNotificationMethodTO = new NotificationMethodTO(webNotification,emailNotification,imNotificaiton,smsNotificaiton);
			
			userFollowUserNotificationMethodCTO = new UserFollowUserNotificationMethodCTO(followingUserTO,followerNotificationMethodTO,atUserNotificationMethodTO,dmUserNotificationMethodTO);
			
			HashMap<String, Object> resultValueMap = UserFollowerWAO.createUserFollowship(userFollowUserNotificationMethodCTO, followedUserName);
			if(resultValueMap !=null && !resultValueMap.isEmpty()){
				// The followed user comes back under the user-CTO key; its uid is printed first,
				// then the name from its nested UserTO.
				UserCTO userCTO = (UserCTO) resultValueMap.get("InfoDic_Key_WAO_USER_CTO");
				ArrayList<?> scoreList = (ArrayList<?>)resultValueMap.get("InfoDic_Key_WAO_Reward_Array_Scores");
				System.out.println("----- userCTO uid------ " + userCTO.getUid() );
				System.out.println("----- ------------------------------------------- \n" );		
				System.out.println("----- userCTO username ------ " +  userCTO.getUserTO().getUserName());
				if(scoreList !=null && !scoreList.isEmpty()){
					RewardTO rewardTO = (RewardTO)scoreList.get(0);
					System.out.println("----- rewardTO  credit ------ " +  rewardTO.getRewardCredit());
				}
			}
					
		}catch(WAOException e){
			System.out.println("----- exception------ " + e.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}
	/**
	 * Reverses the follow above: user2 unfollows uid 13 with a null user name. The map is read
	 * with the same user and score keys.
	 */
	private void testdestroyUserFollowship() {

		try{
			System.out.println("----- test CreateUserFollowship--------------- ");
			String loginName = "user2";
			String loginPassword= "PASSWORD";
			
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);

			int followedUid = 13;
			final String followedUserName = null;
			
			HashMap<String, Object> resultValueMap = UserFollowerWAO.destroyUserFollowship(followedUid, followedUserName);
			if(resultValueMap !=null && !resultValueMap.isEmpty()){
				UserCTO userCTO = (UserCTO) resultValueMap.get("InfoDic_Key_WAO_USER_CTO");
				ArrayList<?> scoreList = (ArrayList<?>)resultValueMap.get("InfoDic_Key_WAO_Reward_Array_Scores");
				System.out.println("----- userCTO uid------ " + userCTO.getUid() );
				System.out.println("----- ------------------------------------------- \n" );		
				System.out.println("----- userCTO username ------ " +  userCTO.getUserTO().getUserName());
				if(scoreList !=null && !scoreList.isEmpty()){
					RewardTO rewardTO = (RewardTO)scoreList.get(0);
					System.out.println("----- rewardTO  credit ------ " +  rewardTO.getRewardCredit());
				}
			}
					
		}catch(WAOException e){
			System.out.println("----- exception------ " + e.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}
	/**
	 * Lists the users followed by uid 6, given by both id and name. It prints the first user's
	 * name, place address, check-in time and creation time.
	 */
	private void testGetFollowingUserList(){
		
		String loginName = "user1";
		String loginPassword= "PASSWORD";
		
		try{
			System.out.println("----- test getFollowingUserList--------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);
			int uid = 6 ;
			String userName = "user6";
			byte uidUserTypeId = 1;
			byte friendshipTypeId = 0; 
			int pageNo = 0;
			int pageSize = 20;
			long beforeTime = 0;
			long afterTime = 0;
			
			// The order is uid, user name, uid user type, friendship type, page number, page size,
			// before time, after time.
			ArrayList<UserCTO> userCTOList = UserFollowerWAO.getFollowingUserList(uid, userName, uidUserTypeId, friendshipTypeId, pageNo, pageSize, beforeTime, afterTime);
			
			if(userCTOList != null){
				System.out.println("----- ------------------------------------------- \n" );
				System.out.println("----- userCTOList size ------ " + userCTOList.size() );
				// Only a null check guards get(0), so an empty list throws
				// IndexOutOfBoundsException at this line.
				System.out.println("----- userCTOList username ------ " +  userCTOList.get(0).getUserTO().getUserName());				
				// If getPlaceTO returns null for this user, this line throws NullPointerException
				// and the two time lines are not printed.
				System.out.println("----- userCTOList address ------ " +  userCTOList.get(0).getPlaceTO().getAddress());
				System.out.println("----- userCTOList checkin time ------ " +  userCTOList.get(0).getCheckinTime());
				System.out.println("----- userCTOList created time ------ " +  userCTOList.get(0).getCreatedAt());
			}
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Lists the followers of uid 1 without setting any credentials first. The call takes a
	 * follower type in addition to the arguments of the following-list call.
	 */
	private void testGetUserFollowerList(){
		
		try{
			System.out.println("----- test getUserFollowerList--------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			
			int uid = 1 ;
			String userName = "user1";
			byte uidUserTypeId = 1;
			byte followerTypeId = 0;
			byte friendshipTypeId = 0; 
			int pageNo = 0;
			int pageSize = 20;
			long beforeTime = 0;
			long afterTime = 0;
			
			// The follower type comes fourth, between uid user type and friendship type; the
			// remaining arguments keep the order used by getFollowingUserList.
			ArrayList<UserCTO> userCTOList = UserFollowerWAO.getUserFollowerList(uid, userName, uidUserTypeId, followerTypeId, friendshipTypeId, pageNo, pageSize, beforeTime, afterTime);
			
			if(userCTOList != null){
				System.out.println("----- ------------------------------------------- \n" );
				System.out.println("----- userCTOList size ------ " + userCTOList.size() );
				System.out.println("----- userCTOList username ------ " +  userCTOList.get(0).getUserTO().getUserName());				
				System.out.println("----- userCTOList address ------ " +  userCTOList.get(0).getPlaceTO().getAddress());
				System.out.println("----- userCTOList checkin time ------ " +  userCTOList.get(0).getCheckinTime());
				System.out.println("----- userCTOList created time ------ " +  userCTOList.get(0).getCreatedAt());
			}
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}
	/**
	 * Blocks uid 13 for user2 with group 0, blocked type 1 and a reason string. The call returns a
	 * UserCTO directly rather than a result map, so no reward list is read.
	 */
	private void testCreateUserBlockship(){

		try{
			System.out.println("----- test CreateUserFollowship--------------- ");
			String loginName = "user2";
			String loginPassword= "PASSWORD";
			
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);
			byte blockedTypeId = 1;
			int blockedUid = 13;
			int groupId = 0;
			final String reason = "spam";
			
			// The argument order is blocked uid, group id, blocked type, reason, which places the
			// type after the group.
			UserCTO userCTO = UserFollowerWAO.createUserBlockship(blockedUid, groupId, blockedTypeId, reason);
			if(userCTO !=null){
				System.out.println("----- userCTO uid------ " + userCTO.getUid() );
				System.out.println("----- ------------------------------------------- \n" );		
				System.out.println("----- userCTO username ------ " +  userCTO.getUserTO().getUserName());
			}
		}catch(WAOException e){
			System.out.println("----- exception------ " + e.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}			

	/**
	 * Lifts user2's block on uid 13 in group 0 and prints the returned user when it is non-null.
	 */
	private void testDestroyUserBlockship(){

		try{
			System.out.println("----- test DestroyUserBlockship--------------- ");
			String loginName = "user2";
			String loginPassword= "PASSWORD";
			int blockedUid = 13;
			int groupId = 0;
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);
			
			UserCTO userCTO = UserFollowerWAO.destroyUserBlockship(blockedUid, groupId);
			if(userCTO !=null){
				System.out.println("----- userCTO uid------ " + userCTO.getUid() );
				System.out.println("----- ------------------------------------------- \n" );		
				System.out.println("----- userCTO username ------ " +  userCTO.getUserTO().getUserName());
			}
			
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}

	/**
	 * Loads uid 1 with a null name and user type 0. It prints the user name, the place address and
	 * the text of the attached status.
	 */
	private void testGetUser(){
		
		String loginName = "user1";
		String loginPassword= "PASSWORD";
		
		try{
			System.out.println("----- test getUser--------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);
			
			int uid = 1;
			String userName =null;
			byte userTypeId = 0;
			
			// The result is used without a null check, and getPlaceTO and getUserStatusCTO are
			// dereferenced directly; a null at any step ends the routine in the generic catch.
			UserCTO userCTO = UserWAO.getUser(uid,userName, userTypeId);
			
			System.out.println("----- ------------------------------------------- \n" );		
			System.out.println("----- userCTO username ------ " +  userCTO.getUserTO().getUserName());
			
			System.out.println("----- userCTO address ------ " +  userCTO.getPlaceTO().getAddress());
			
			System.out.println("----- userCTO status ------ " +  userCTO.getUserStatusCTO().getText());
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Lists the photos of album 1 with a null album password, rank type 0 and cursor-based paging.
	 * It prints the stream fields of the second photo.
	 */
	private void testGetUserAlbumPhotoList(){

		String loginName = "user1";
		String loginPassword= "PASSWORD";
		
		try{
			System.out.println("----- test getUserAlbumPhotoList--------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);	
			
			int pageNo = 0;
			int pageSize = 20;
			long beforeCursor = 0;
			long afterCursor= 0;
			int albumId = 1;
			byte rankTypeId= 0;
			
			final String albumPassword = null;
			final int index = 1;
			
			// The order is album id, password, rank type, page number, page size, before cursor,
			// after cursor; no time bounds are passed.
			ArrayList<StreamCTO> streamCTOList = AlbumWAO.getUserAlbumPhotoList(albumId, albumPassword, rankTypeId, pageNo, pageSize, beforeCursor, afterCursor);
			
			if(streamCTOList!=null){
				System.out.println("----- streamTOList size------ " + streamCTOList.size() );
				System.out.println("----- ------------------------------------------- \n" );		
				System.out.println("----- streamCTOList[1] sid ------ " + streamCTOList.get(index).getSid());
				System.out.println("----- streamCTOList[1] text ------ " + streamCTOList.get(index).getText() );
				System.out.println("----- streamCTOList[1] stream type id ------ "+ streamCTOList.get(index).getStreamTypeId());
				System.out.println("----- streamCTOList[1] stream type ------ "+ WAOUtils.getStreamType(streamCTOList.get(index).getStreamTypeId()));
				System.out.println("----- streamCTOList[1] intent type id ------ "+ streamCTOList.get(index).getIntentTypeId());
				System.out.println("----- streamCTOList[1] intent type ------ "+ WAOUtils.getIntentType(streamCTOList.get(index).getStreamTypeId()));
				System.out.println("----- streamCTOList[1] created at ------ "+ streamCTOList.get(index).getCreatedAt());
				System.out.println("----- streamCTOList[1] place name ------ " + streamCTOList.get(index).getPlaceTO().getPlaceName());
				System.out.println("----- streamCTOList[1] place address ------ " + streamCTOList.get(index).getPlaceTO().getAddress());
				System.out.println("----- streamCTOList[1] longitude ------ " + streamCTOList.get(index).getPlaceTO().getLongitude());
				System.out.println("----- streamCTOList[1] latitude ------ " + streamCTOList.get(index).getPlaceTO().getLatitude());
				System.out.println("----- streamCTOList[1] format id ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getStreamFormatId());	
				System.out.println("----- streamCTOList[1] link ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getLink());
				System.out.println("----- streamCTOList[1] to uid ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getToUid());
				System.out.println("----- streamCTOList[1] to status id ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getToStatusId());
				System.out.println("----- streamCTOList[1] to root sid ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getToRootSid());
				System.out.println("----- streamCTOList[1] comment no ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getCommentNo());	
				System.out.println("----- [1] like no ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getLikeNo());
				System.out.println("----- [1] dislike no ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getDislikeNo());
				System.out.println("----- [1] passby no ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getPassbyNo());	
				System.out.println("----- [1] cool no ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getCoolNo());	
				System.out.println("----- [1] awesome no ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getAwesomeNo());	
				System.out.println("----- streamTOList[1] popularity ------ "+ ((UserStatusCTO) streamCTOList.get(index)).getPopularity());	
				
			}
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}
	/**
	 * Creates an album for user1 with a name, category 13, a caption and ACL value 1. It prints
	 * the returned album and the first reward.
	 */
	private void testCreateUserAlbum(){
		
		String loginName = "user1";
		String loginPassword= "PASSWORD";

		try{
			System.out.println("----- test createUserAlbum--------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);	
			
			AlbumTO newAlbumTO;
			int aid = 0;
			
			String albumPassword=null;
			String albumName="android album 1";
			byte categoryId = 13;
			String caption = "android album";
			byte albumACL = 1;
			
			// AlbumTO takes the name, category, aid, caption and ACL in that order; the aid is 0
			// here.
			newAlbumTO = new AlbumTO(albumName, categoryId, aid, caption, albumACL);
			
			// The album password is passed as a separate argument, null here, rather than inside
			// the AlbumTO.
			HashMap<String, Object> resultValueMap = AlbumWAO.createUserAlbum(newAlbumTO, albumPassword);
			if(resultValueMap !=null && !resultValueMap.isEmpty()){
				UserAlbumCTO albumCTO = (UserAlbumCTO) resultValueMap.get("InfoDic_Key_WAO_USER_ALBUM_CTO");
				ArrayList<?> scoreList = (ArrayList<?>)resultValueMap.get("InfoDic_Key_WAO_Reward_Array_Scores");
				
				System.out.println("----- UserAlbumCTO aid------ " + albumCTO.getAid() );
				System.out.println("----- ------------------------------------------- \n" );		
				System.out.println("----- album uid ------ " +  albumCTO.getUid());
				System.out.println("----- album name ------ " +  albumCTO.getAlbumTO().getAlbumName());
				// getPlaceTO on the returned album is dereferenced without a check, so a null
				// place ends the routine in the generic catch.
				System.out.println("----- album place ------ " +  albumCTO.getPlaceTO().getAddress());
				if(scoreList !=null && !scoreList.isEmpty()){
					RewardTO rewardTO = (RewardTO)scoreList.get(0);
					System.out.println("----- rewardTO  credit ------ " +  rewardTO.getRewardCredit());
				}
			}
				
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Lists the albums of uid 0 with rank type 0 and int cursors. It prints the second album's
	 * aid, uid, name and two counters.
	 */
	private void testGetUserAlbumTimeList(){

		String loginName = "user1";
		String loginPassword= "PASSWORD";
		
		try{
			System.out.println("----- test getUserAlbumPhotoList--------------- ");
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.setCredentials(loginName, loginPassword);	
			
			int pageNo = 0;
			int pageSize = 20;
			// These cursors are int, while the photo-list routine passes long cursors.
			int beforeCursor = 0;
			int afterCursor=0;
			int uid=0;
			byte rankTypeId= 0;
			final int index = 1;
			
			ArrayList<UserAlbumCTO> albumCTOList = AlbumWAO.getUserAlbumTimeList(uid, rankTypeId, pageNo, pageSize, beforeCursor, afterCursor);
			
			if(albumCTOList!=null){
				System.out.println("----- streamTOList size------ " + albumCTOList.size() );
				System.out.println("----- ------------------------------------------- \n" );		
				System.out.println("----- streamCTOList[1] aid ------ " + albumCTOList.get(index).getAid());
				System.out.println("----- streamCTOList[1] uid ------ " + albumCTOList.get(index).getUid());
				System.out.println("----- streamCTOList[1] album name ------ " + albumCTOList.get(index).getAlbumTO().getAlbumName() );
				// This line and the next print getLikeNo and then getCoolNo under the same label.
				System.out.println("----- streamCTOList[1] album link no ------ "+ albumCTOList.get(index).getAlbumTO().getLikeNo() );
				System.out.println("----- streamCTOList[1] album link no ------ "+ albumCTOList.get(index).getAlbumTO().getCoolNo() );
				
			}
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}
	/**
	 * Hashes a fixed image URL with the MD5Helper singleton and prints the expected and computed
	 * digests one under the other. Nothing compares the two, so a mismatch shows only when the
	 * output is read.
	 */
	private void testGetMd5Synchronized(){

		final String URL = "http://192.168.1.3:8084/MobileShare/image/photo/2009/9/10/133_147_t.jpg"; 
		// The digest is computed once, before any printing, through the shared instance that
		// getInstance returns.
		final String hashedUrl = 	MD5Helper.getInstance().getMd5(URL);
		final String expectedResult ="4a0bd66d66d02ef677b6a30da0e5517f";
		
		System.out.println("----- test GetMD5 by synchronized method----- ");
		System.out.println("----- URL------ " + URL );
		System.out.println("----- expectedResult------ " + expectedResult );
		System.out.println("----- hashedUrl------ " + hashedUrl );
		
	}		
	
	/**
	 * Reverse-geocodes one coordinate pair with a locale tag and prints every address part of the
	 * first PlaceTO returned.
	 */
	private void testGeoCodingAddress(){
		try{
			System.out.println("----- test GeoCodingAddress--------------- ");
			double longitude = -122.030656;
			double latitude = 37.331686;
			String  countryCode="zh-CN";
			
			// Longitude is passed before latitude, followed by the locale tag.
			ArrayList<PlaceTO> placeTOList = GeoCodingWAO.reverseGeoCodingLongitude(longitude, latitude,countryCode);
			
			final int index = 0;
			
			// Index 0 together with the non-empty guard keeps get within range here, unlike the
			// routines that read index 1.
			if(placeTOList!= null && !placeTOList.isEmpty()){
				System.out.println("----- placeTOList size------ " + placeTOList.size() );
				System.out.println("----- ------------------------------------------- \n" );		
				System.out.println("----- placeCTOList[1] PlaceName ------ " + placeTOList.get(index).getPlaceName() );
				System.out.println("----- placeCTOList[1] address ------ " + placeTOList.get(index).getAddress() );
				System.out.println("----- placeCTOList[1] street ------ " + placeTOList.get(index).getStreet() );
				System.out.println("----- placeCTOList[1] district ------ " + placeTOList.get(index).getDistrict() );
				System.out.println("----- placeCTOList[1] city ------ " + placeTOList.get(index).getCity() );
				// WAOUtils maps the numeric place type id to a printable type before it is
				// printed.
				System.out.println("----- placeCTOList[1] PlaceType ------ " + WAOUtils.getPlaceType(placeTOList.get(index).getPlaceTypeId() ));
				System.out.println("----- placeCTOList[1] county ------ " + placeTOList.get(index).getCounty() );
				System.out.println("----- placeCTOList[1] zip code ------ " + placeTOList.get(index).getZipCode() );
				System.out.println("----- placeCTOList[1] state ------ " + placeTOList.get(index).getState() );
				System.out.println("----- placeCTOList[1] country code ------ " + placeTOList.get(index).getCountryCode() );
				System.out.println("----- placeCTOList[1] longitude ------ " + placeTOList.get(index).getLongitude() );
				System.out.println("----- placeCTOList[1] latitude ------ " + placeTOList.get(index).getLatitude() );
				
			}
			
		}catch(WAOException ex){
			System.out.println("----- exception------ " + ex.getMessage() );
			// Here the WAOException handler also prints the stack trace, which the other routines'
			// WAOException handlers do not.
			ex.printStackTrace();
		} catch (Exception ex) {
			System.out.println("----- exception------ " + ex.getCause() );
			System.out.println("----- exception------ " + ex.getMessage() );
			ex.printStackTrace();
		}
		
	}		
	
	/**
	 * Draws 40 values from MathUtils.getRandom with argument 8 and prints each one, so the spread
	 * can be inspected by eye.
	 */
	private void testGetRandom(){

		for(int i=0;i<40;i++){
			int random= MathUtils.getRandom(8);
			System.out.println("----- random:  " +  random + " \n"   );
		}
		
	}		
	
	/**
	 * Prints a centre coordinate, then five random coordinates that MapUtils produces around it
	 * with radius 0.003.
	 */
	private void testGetRandomCoordinate(){
		
		final double latitude = 45; 
		final double longitude = 75.4; 
		// The f suffix is needed because 0.003 on its own is a double literal, which cannot be
		// assigned to a float without a cast.
		final float radius = 0.003f;
		
		// Coordinate2D takes latitude first, the reverse of the longitude-then-latitude order used
		// by PlaceTO.
		Coordinate2D coord = new Coordinate2D(latitude, longitude);
		Coordinate2D random =null;
		
		System.out.println("----- latitude:  " + coord.getLatitude() + " \n"  );
		System.out.println("----- longitude:  " + coord.getLongitude() + " \n"  );
		
		for(int i=0;i<5;i++){
			
			 // Each pass produces a new coordinate and overwrites random, so only the printed
			 // values of earlier passes remain.
			 random =MapUtils.getRandomCoordinate(coord, radius);
			 System.out.println("-----random latitude:  " + random.getLatitude() + " \n"  );
			 System.out.println("----- random longitude:  " + random.getLongitude() + " \n"  );
			 System.out.println("----- ---------  " + " \n"  );
		}
		
	}		
	
	/**
	 * Converts one mixed text to HTML and prints both input and output. The text combines https
	 * and http links, query strings with ampersands and a double slash, and links that run
	 * straight into non-Latin characters with no space between them, so the output shows where
	 * each detected link ends.
	 */
	private void testMakeHtmlFromText(){
		
		String aText = "Amazon https://google.com with http://www.amazon.com/dp/B003JA8ZG4/ref=nosim//?linkCode=as1&tag=PLACEHOLDER-20&m=ATVPDKIKX0DER and http://www.ng.com/xys?//=3 with http://www.amazon.com母亲探望儿子不忍让其掏回家路费http://news.sina.com.cn/s/2010-05-05/053120205974.shtml徒步行走18天儿子http://i1.sinaimg.cn/dy/s/2010-05-05/1273008717_prrFFp.jpg母亲探望";
		
		// The conversion runs before either print, so an exception from it leaves no output, and
		// there is no try block to catch it.
		String html = HtmlUtils.makeHtmlFromText(aText);
		
		System.out.println("----- test MakeHtmlFromText ----- ");
		System.out.println("----- aText------ \n " + aText + " \n"  );
		System.out.println("----- html------ \n " + html  );
		
	}		
	
	/**
	 * Passes a short text containing an apostrophe through StringUtils.decodeString and prints it
	 * before and after the call.
	 */
	private void testUnescapeHtml(){
		
		String aText = "he's table";
		
		String  decoded = StringUtils.decodeString(aText);
		
		System.out.println("----- test unescapeHtml ----- ");
		System.out.println("----- aText------ \n " + aText + " \n"  );
		System.out.println("----- decoded------ \n " + decoded  );
		
	}
}
