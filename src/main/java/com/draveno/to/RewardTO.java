/*
 * Holds one reward item (id, type id, name, icon address, summary and three short point values)
 * and moves it between JSON, Android parcels and a category map. JSON objects become instances
 * through create, which getRewardListFromJson calls once per element of a named array, giving
 * every item from that array the same type id. getRewardHashMapFromJson runs that list builder
 * over seven fixed array keys and stores each non-empty result under its own map key.
 * writeToParcel and the private Parcel constructor must keep the same field order, because the
 * parcel carries values by position only.
 */
package com.draveno.to;

import android.os.Parcel;
import android.os.Parcelable;

import com.draveno.util.StringUtils;
import com.draveno.wao.WAOUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardTO implements Parcelable {

	/**
	 * Rebuilds instances through the private Parcel constructor, so the read order there is the
	 * only decoding rule.
	 */
	public static final Parcelable.Creator<RewardTO> CREATOR = new Parcelable.Creator<RewardTO>() {

		@Override
		public RewardTO createFromParcel(Parcel in) {
			return new RewardTO(in);
		}

		@Override
		public RewardTO[] newArray(int size) {
			return new RewardTO[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// The order here must match the reads in RewardTO(Parcel) exactly; moving, adding or
		// dropping one write shifts every later read.
		dest.writeInt(mVirtualItemId);
		dest.writeByte(mVirtualItemTypeId);
		dest.writeString(mVirtualItemName);
		dest.writeString(mIconURL);
		dest.writeString(mRewardSummary);
		// The three short fields are boxed and written with a type tag by writeValue, so the
		// reading side must use readValue and cast back to Short.
		dest.writeValue(mRewardCredit);
		dest.writeValue(mRewardActivity);
		dest.writeValue(mRewardPopularity);
	}

	private RewardTO(Parcel in) {

		mVirtualItemId = in.readInt();
		mVirtualItemTypeId = in.readByte();
		mVirtualItemName = in.readString();
		mIconURL = in.readString();
		mRewardSummary = in.readString();
		// The cast to Short is then unboxed into the primitive field; it holds only while
		// writeToParcel still boxes a short at this position.
		mRewardCredit = (Short) in.readValue(null);
		mRewardActivity = (Short) in.readValue(null);
		mRewardPopularity = (Short) in.readValue(null);
	}

	private int mVirtualItemId; // required, 虚拟物品Id
	private byte mVirtualItemTypeId; // required, 虚拟物品类型Id
	private String mVirtualItemName; // optional, 虚拟物品名称, '放大镜', '终生铁粉', '周'
	private String mIconURL; // optional, 虚拟物品图标URL
	private String mRewardSummary; // optional, 虚拟物品奖励描述, '在周内达到1000分'
	private short mRewardCredit; // optional, 获得积分
	private short mRewardActivity; // optional, 获得活跃度
	private short mRewardPopularity; // optional, 获得流行度

	/**
	 * Leaves the id and type id at 0, the strings null and the points at 0 until setters run;
	 * create relies on this.
	 */
	public RewardTO() {

	}

	// 从JSON Object格式构造
	public static RewardTO create(JSONObject jsonObject,
			byte virtualItemTypeId) {
		// Returns null for a null object. The type id is not read from the JSON; the caller passes
		// it in, and getRewardListFromJson derives it from the array key.
		RewardTO rewardTO = null;
		if (jsonObject != null) {
			rewardTO = new RewardTO();

			rewardTO.setVirtualItemId(WAOUtils.getJSONInt(jsonObject, "id"));
			rewardTO.setVirtualItemTypeId(virtualItemTypeId);
			rewardTO.setVirtualItemName(WAOUtils.getJSONString(jsonObject,
					"name"));
			rewardTO.setIconURL(WAOUtils.getJSONString(jsonObject, "icon"));
			rewardTO.setRewardSummary(WAOUtils.getJSONString(jsonObject,
					"summary"));
			rewardTO.setRewardCredit(WAOUtils.getJSONShort(jsonObject, "credit"));
			rewardTO.setRewardActivity(WAOUtils.getJSONShort(jsonObject,
					"activity"));
			rewardTO.setRewardPopularity(WAOUtils.getJSONShort(jsonObject,
					"popularity"));
		}
		return rewardTO;
	}

	// 从联网Reward Result格式的Array生成Item List
	public static List<RewardTO> getRewardListFromJson(JSONObject jsonObject,
			String arrayKey) {
		// Stays null for a null object or a null or empty key, and becomes null again if the array
		// is missing or has no elements.
		List<RewardTO> rewardList = null;
		if (jsonObject != null && !StringUtils.isNullOrEmpty(arrayKey)) {
			rewardList = new ArrayList<RewardTO>();
			JSONArray jArray = WAOUtils.getJSONArray(jsonObject, arrayKey);
			if (jArray != null) {
				final int count = jArray.length();
				if (count > 0) {
					RewardTO rewardTO = null;
					JSONObject rewardJSON = null;
					// Derived once from the key, because every entry in one array gets the same
					// type id.
					final byte virtualItemTypeId = WAOUtils
							.getVirtualItemTypeIdFromRewardArrayKey(arrayKey);
					for (int i = 0; i < count; i++) {
						// optJSONObject gives null for elements that are not objects, and those
						// are skipped, so a non-empty array with no object elements yields an
						// empty, non-null list.
						rewardJSON = jArray.optJSONObject(i);
						if (rewardJSON != null) {
							rewardTO = create(rewardJSON, virtualItemTypeId);
							if (rewardTO != null) {
								rewardList.add(rewardTO);
							}
						}
					}
				} else {
					rewardList = null;
				}
			} else {
				rewardList = null;
			}
		}
		return rewardList;
	}

	// 将奖励依分类加入HashMap
	public static void getRewardHashMapFromJson(JSONObject jsonObject,
			HashMap<String, Object> dictionary) {
		// A null map makes this a no-op. A list is stored only when it is non-null and non-empty,
		// so an existing entry under a key is kept when its array is absent or empty, and is
		// replaced otherwise.
		if (dictionary != null) {
			// Example: {"scores":[{...},{...}]} with no "badges" key stores a list of two items
			// under the Scores key, typed from "scores", and adds nothing under the Badges key.
			List<RewardTO> rTOList = getRewardListFromJson(jsonObject, "scores");
			if (rTOList != null && !rTOList.isEmpty()) {
				dictionary.put(
						"InfoDic_Key_WAO_Reward_Array_Scores", rTOList);
			}

			rTOList = getRewardListFromJson(jsonObject, "badges");
			if (rTOList != null && !rTOList.isEmpty()) {
				dictionary.put(
						"InfoDic_Key_WAO_Reward_Array_Badges", rTOList);
			}

			rTOList = getRewardListFromJson(jsonObject, "treasures");
			if (rTOList != null && !rTOList.isEmpty()) {
				dictionary.put(
						"InfoDic_Key_WAO_Reward_Array_Treasures", rTOList);
			}

			rTOList = getRewardListFromJson(jsonObject, "titles");
			if (rTOList != null && !rTOList.isEmpty()) {
				dictionary.put(
						"InfoDic_Key_WAO_Reward_Array_Titles", rTOList);
			}

			rTOList = getRewardListFromJson(jsonObject, "magics");
			if (rTOList != null && !rTOList.isEmpty()) {
				dictionary.put(
						"InfoDic_Key_WAO_Reward_Array_Magics", rTOList);
			}

			rTOList = getRewardListFromJson(jsonObject, "goods");
			if (rTOList != null && !rTOList.isEmpty()) {
				dictionary.put(
						"InfoDic_Key_WAO_Reward_Array_Goods", rTOList);
			}

			rTOList = getRewardListFromJson(jsonObject, "properties");
			if (rTOList != null && !rTOList.isEmpty()) {
				dictionary.put(
						"InfoDic_Key_WAO_Reward_Array_Properties", rTOList);
			}
		}
	}

	public int getVirtualItemId() {
		return mVirtualItemId;
	}

	public void setVirtualItemId(int virtualItemId) {
		mVirtualItemId = virtualItemId;
	}

	public byte getVirtualItemTypeId() {
		return mVirtualItemTypeId;
	}

	public void setVirtualItemTypeId(byte virtualItemTypeId) {
		mVirtualItemTypeId = virtualItemTypeId;
	}

	public String getVirtualItemName() {
		return mVirtualItemName;
	}

	public void setVirtualItemName(String virtualItemName) {
		mVirtualItemName = virtualItemName;
	}

	public String getIconURL() {
		return mIconURL;
	}

	public void setIconURL(String iconURL) {
		mIconURL = iconURL;
	}

	public String getRewardSummary() {
		return mRewardSummary;
	}

	public void setRewardSummary(String rewardSummary) {
		mRewardSummary = rewardSummary;
	}

	public short getRewardCredit() {
		return mRewardCredit;
	}

	public void setRewardCredit(short rewardCredit) {
		mRewardCredit = rewardCredit;
	}

	public short getRewardActivity() {
		return mRewardActivity;
	}

	public void setRewardActivity(short rewardActivity) {
		mRewardActivity = rewardActivity;
	}

	public short getRewardPopularity() {
		return mRewardPopularity;
	}

	public void setRewardPopularity(short rewardPopularity) {
		mRewardPopularity = rewardPopularity;
	}
}
