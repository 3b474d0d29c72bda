/*
 * Represents a selectable category as a byte id with a name, icon name, icon resource id and
 * summary, and supplies fixed lists of such categories for status, place, photo, nearby radius,
 * sex and marital choices. Each static list method builds a new ArrayList on every call, with
 * names from StringUtils.getLocalizedString. The Full and Prompt variants insert an id-0 entry at
 * index 0 of a fresh base list, so they never change another call's result. Instances cross
 * Android component boundaries as Parcelables, so writeToParcel and the Parcel constructor must
 * keep the same field order.
 */
package com.draveno.to;

import android.os.Parcel;
import android.os.Parcelable;

import com.draveno.R;
import com.draveno.util.StringUtils;

import java.util.ArrayList;

public class CategoryTO implements Parcelable {
	
	/**
	 * Android's Parcelable contract needs this public static field under exactly this name.
	 * createFromParcel delegates to the private Parcel constructor, and newArray only allocates a
	 * typed array of the requested size.
	 */
	public static final Parcelable.Creator<CategoryTO> CREATOR = new Parcelable.Creator<CategoryTO>() {
		public CategoryTO createFromParcel(Parcel in) {
			return new CategoryTO(in);
		}
		
		public CategoryTO[] newArray(int size) {
			return new CategoryTO[size];
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because none of the fields is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order is byte, string, string, int, string, and it must match the read order
		// in the Parcel constructor. Reordering, adding or dropping a field on one side only
		// shifts every later read and corrupts the values.
		dest.writeByte(mCategoryId);
		dest.writeString(mCategoryName);
		dest.writeString(mCategoryIcon);
		dest.writeInt(mCategoryIconResourceId);
		dest.writeString(mCategorySummary);
	}
	
	/**
	 * Reads the fields in the same order writeToParcel writes them; null strings come back as null
	 * because Parcel's writeString and readString carry null.
	 */
	private CategoryTO(Parcel in) {
		mCategoryId = in.readByte();
		mCategoryName = in.readString();
		mCategoryIcon = in.readString();
		mCategoryIconResourceId = in.readInt();
		mCategorySummary = in.readString();
	}
	
	/**
	 * Every list method here casts int literals between 0 and 28, well inside byte's range of -128
	 * to 127.
	 */
	private byte mCategoryId;
	private String mCategoryName;
	/**
	 * Every entry the static lists build passes null for the icon and summary and 0 for the
	 * resource id; only the five-argument constructor called elsewhere can supply them.
	 */
	private String mCategoryIcon;
	private int mCategoryIconResourceId;
	private String mCategorySummary;
	
	/**
	 * Leaves every field at null or 0.
	 */
	public CategoryTO() {
		
	}
	
	public CategoryTO(byte categoryId, String categoryName, String categoryIcon, int categoryIconResourceId, String categorySummary) {
		mCategoryId = categoryId;
		mCategoryName = categoryName;
		mCategoryIcon = categoryIcon;
		mCategoryIconResourceId = categoryIconResourceId;
		mCategorySummary = categorySummary;
	}
	
	/*
	 * Static Methods
	 */
	public static String[] getCategoryNameArray(ArrayList<CategoryTO> categoryTOList) {
		// Returns null rather than an empty array for a null or empty list, so callers must check
		// for it. Index i of the result holds the name of list element i, so a three-entry list
		// gives a three-slot array whose slots may hold null names.
		if (categoryTOList == null || categoryTOList.isEmpty()) {
			return null;
		}
		
		String[] categoriesNameString = new String[categoryTOList.size()];
		
		for (int index = 0; index < categoryTOList.size(); index++) {
			categoriesNameString[index] = categoryTOList.get(index).getCategoryName();
		}
		
		return categoriesNameString;
	}
	
	/*
	 * Status Category Methods
	 */
	public static ArrayList<CategoryTO> getStatusCategoryFullList() {
		// Adds an id-0 entry for all types at position 0, giving 26 entries on top of the 25 base
		// ones. It does not change later base-list results because getStatusCategoryList returns a
		// new list on each call.
		ArrayList<CategoryTO> categoryTOList = getStatusCategoryList();
		categoryTOList.add(0, new CategoryTO((byte) 0, StringUtils.getLocalizedString(R.string.Stream_Type_All), null, 0, null));
		return categoryTOList;
	}
	
	/**
	 * Returns the base list as it is: the same 25 entries, with no leading id-0 entry.
	 */
	public static ArrayList<CategoryTO> getStatusCategoryAlbumPhotoList() {
		ArrayList<CategoryTO> categoryTOList = getStatusCategoryList();
		return categoryTOList;
	}
	
	public static ArrayList<CategoryTO> getStatusCategoryList() {
		// List order differs from id order, for example 1, 2, 3, 4, 11, 5, and ids 16, 19 and 21
		// never appear. A position in this list therefore does not equal an id, and code that maps
		// a chosen index to a category must use getCategoryId.
		ArrayList<CategoryTO> statusTypeList = new ArrayList<CategoryTO>();
		statusTypeList.add(new CategoryTO((byte) 1, StringUtils.getLocalizedString(R.string.Stream_Type_Status_User_Status), null, 0, null));
		statusTypeList.add(new CategoryTO((byte) 2, StringUtils.getLocalizedString(R.string.Stream_Type_Status_Photo_Status), null, 0, null));
		
		statusTypeList.add(new CategoryTO((byte) 3, StringUtils.getLocalizedString(R.string.Stream_Type_Status_News), null, 0, null));
		statusTypeList.add(new CategoryTO((byte) 4, StringUtils.getLocalizedString(R.string.Stream_Type_Status_Deal), null, 0, null));
		statusTypeList.add(new CategoryTO((byte) 11, StringUtils.getLocalizedString(R.string.Stream_Type_Status_Restaurant), null, 0, null));
		statusTypeList.add(new CategoryTO((byte) 5, StringUtils.getLocalizedString(R.string.Stream_Type_Status_Review), null, 0, null));
		statusTypeList.add(new CategoryTO((byte) 6, StringUtils.getLocalizedString(R.string.Stream_Type_Status_Discussion), null, 0, null));
		
		statusTypeList.add(new CategoryTO((byte) 8, StringUtils.getLocalizedString(R.string.Stream_Type_Status_Sale), null, 0, null));
		statusTypeList.add(new CategoryTO((byte) 9, StringUtils.getLocalizedString(R.string.Stream_Type_Status_Housing), null, 0, null));
		statusTypeList.add(new CategoryTO((byte) 17, StringUtils.getLocalizedString(R.string.Stream_Type_Status_Travel), null, 0, null));
		statusTypeList.add(new CategoryTO((byte) 13, StringUtils.getLocalizedString(R.string.Stream_Type_Status_Entertainment), null, 0, null));
		statusTypeList.add(new CategoryTO((byte) 14, StringUtils.getLocalizedString(R.string.Stream_Type_Status_Fashion), null, 0, null));
		
		statusTypeList.add(new CategoryTO((byte) 15, StringUtils.getLocalizedString(R.string.Stream_Type_Status_Making_Friend), null, 0, null));
		statusTypeList.add(new CategoryTO((byte) 10, StringUtils.getLocalizedString(R.string.Stream_Type_Status_Job), null, 0, null));
		statusTypeList.add(new CategoryTO((byte) 12, StringUtils.getLocalizedString(R.string.Stream_Type_Status_Service), null, 0, null));
		statusTypeList.add(new CategoryTO((byte) 7, StringUtils.getLocalizedString(R.string.Stream_Type_Status_Event), null, 0, null));
		statusTypeList.add(new CategoryTO((byte) 18, StringUtils.getLocalizedString(R.string.Stream_Type_Status_Question_Answer), null, 0, null));
		
		
		statusTypeList.add(new CategoryTO((byte) 20, StringUtils.getLocalizedString(R.string.Stream_Type_Status_Science), null, 0, null));
		statusTypeList.add(new CategoryTO((byte) 22, StringUtils.getLocalizedString(R.string.Stream_Type_Status_Technology), null, 0, null));
		statusTypeList.add(new CategoryTO((byte) 23, StringUtils.getLocalizedString(R.string.Stream_Type_Status_Art), null, 0, null));
		statusTypeList.add(new CategoryTO((byte) 24, StringUtils.getLocalizedString(R.string.Stream_Type_Status_Life), null, 0, null));
		statusTypeList.add(new CategoryTO((byte) 25, StringUtils.getLocalizedString(R.string.Stream_Type_Status_Health), null, 0, null));
		statusTypeList.add(new CategoryTO((byte) 26, StringUtils.getLocalizedString(R.string.Stream_Type_Status_Sport), null, 0, null));
		statusTypeList.add(new CategoryTO((byte) 27, StringUtils.getLocalizedString(R.string.Stream_Type_Status_Social), null, 0, null));
		statusTypeList.add(new CategoryTO((byte) 28, StringUtils.getLocalizedString(R.string.Stream_Type_Status_Business), null, 0, null));
		return statusTypeList;
	}
	
	/*
	 * Place Category Methods
	 */
	public static ArrayList<CategoryTO> getPlaceCategoryFullList() {
		// The Full and Prompt variants both put id 0 at index 0 and differ only in the label, so
		// the id alone cannot tell them apart. Either one yields 15 entries.
		ArrayList<CategoryTO> categoryTOList = getPlaceCategoryList();
		categoryTOList.add(0, new CategoryTO((byte) 0, StringUtils.getLocalizedString(R.string.Place_Category_All), null, 0, null));
		return categoryTOList;
	}
	
	public static ArrayList<CategoryTO> getPlaceCategoryPromptList() {
		ArrayList<CategoryTO> categoryTOList = getPlaceCategoryList();
		categoryTOList.add(0, new CategoryTO((byte) 0, StringUtils.getLocalizedString(R.string.Place_Category_Choose_Prompt), null, 0, null));
		return categoryTOList;
	}
	
	public static ArrayList<CategoryTO> getPlaceCategoryList() {
		// Index 0 holds Street with id 15, and id 9 is absent, so list positions do not match ids
		// here either.
		ArrayList<CategoryTO> categoryTOList = new ArrayList<CategoryTO>();
		categoryTOList.add(new CategoryTO((byte) 15, StringUtils.getLocalizedString(R.string.Place_Category_Street), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 1, StringUtils.getLocalizedString(R.string.Place_Category_Food), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 2, StringUtils.getLocalizedString(R.string.Place_Category_Shopping), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 4, StringUtils.getLocalizedString(R.string.Place_Category_Travel), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 5, StringUtils.getLocalizedString(R.string.Place_Category_Entertainment), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 14, StringUtils.getLocalizedString(R.string.Place_Category_Residence), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 8, StringUtils.getLocalizedString(R.string.Place_Category_Business), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 6, StringUtils.getLocalizedString(R.string.Place_Category_Education), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 3, StringUtils.getLocalizedString(R.string.Place_Category_Hotel), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 7, StringUtils.getLocalizedString(R.string.Place_Category_Health), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 10, StringUtils.getLocalizedString(R.string.Place_Category_Art), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 11, StringUtils.getLocalizedString(R.string.Place_Category_Transportation), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 12, StringUtils.getLocalizedString(R.string.Place_Category_Relax), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 13, StringUtils.getLocalizedString(R.string.Place_Category_Sport), null, 0, null));
		return categoryTOList;
	}
	
	/*
	 * Photo Category
	 */
	public static ArrayList<CategoryTO> getPhotoCategoryPromptList() {
		// Puts an id-0 entry at the front, giving 15 entries, so index i maps to the base list's
		// index i minus 1.
		ArrayList<CategoryTO> categoryTOList = getPhotoCategoryList();
		categoryTOList.add(0, new CategoryTO((byte) 0, StringUtils.getLocalizedString(R.string.Photo_Category_Unknow), null, 0, null));
		return categoryTOList;
	}
	
	public static ArrayList<CategoryTO> getPhotoCategoryList() {
		// Covers ids 1 to 14 with none missing, but out of order: index 1 holds id 7 and index 2
		// holds id 2.
		ArrayList<CategoryTO> categoryTOList = new ArrayList<CategoryTO>();
		categoryTOList.add(new CategoryTO((byte) 1, StringUtils.getLocalizedString(R.string.Photo_Category_People), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 7, StringUtils.getLocalizedString(R.string.Photo_Category_Food), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 2, StringUtils.getLocalizedString(R.string.Photo_Category_Travel), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 3, StringUtils.getLocalizedString(R.string.Photo_Category_Life), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 4, StringUtils.getLocalizedString(R.string.Photo_Category_Fashion), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 5, StringUtils.getLocalizedString(R.string.Photo_Category_Entertainment), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 6, StringUtils.getLocalizedString(R.string.Photo_Category_Social), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 8, StringUtils.getLocalizedString(R.string.Photo_Category_Natural), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 9, StringUtils.getLocalizedString(R.string.Photo_Category_Animal), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 10, StringUtils.getLocalizedString(R.string.Photo_Category_Building), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 11, StringUtils.getLocalizedString(R.string.Photo_Category_Business), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 12, StringUtils.getLocalizedString(R.string.Photo_Category_Beauty), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 13, StringUtils.getLocalizedString(R.string.Photo_Category_Art), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 14, StringUtils.getLocalizedString(R.string.Photo_Category_Sport), null, 0, null));
		return categoryTOList;
	}
	
	/*
	 * Nearby Radius Category Methods
	 */
	public static ArrayList<CategoryTO> getNearbyRadiusCategoryList() {
		// Id 2 is skipped, so index equals id only for the first two entries; after that the id is
		// one higher, so selecting index 4 gives id 5 (District).
		ArrayList<CategoryTO> categoryTOList = new ArrayList<CategoryTO>();
		categoryTOList.add(new CategoryTO((byte) 0, StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_UNKNOWN), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 1, StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_Exact), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 3, StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_Block), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 4, StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_Neighbor), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 5, StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_District), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 6, StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_City), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 7, StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_Metro), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 8, StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_State), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 9, StringUtils.getLocalizedString(R.string.Place_Nearby_Radius_Category_Region), null, 0, null));
		return categoryTOList;
	}
	
	/**
	 * The three ids 0, 1 and 2 equal their positions, so either one can serve as the other here.
	 */
	public static ArrayList<CategoryTO> getSexCategoryList() {
		ArrayList<CategoryTO> categoryTOList = new ArrayList<CategoryTO>();
		categoryTOList.add(new CategoryTO((byte) 0, StringUtils.getLocalizedString(R.string.Sex_Category_Unspecified), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 1, StringUtils.getLocalizedString(R.string.Sex_Category_Male), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 2, StringUtils.getLocalizedString(R.string.Sex_Category_Female), null, 0, null));
		return categoryTOList;
	}
	
	/**
	 * Index 1 holds id 2 and index 2 holds id 1, so only index 0 and index 3 equal their ids.
	 */
	public static ArrayList<CategoryTO> getMarryCategoryList() {
		ArrayList<CategoryTO> categoryTOList = new ArrayList<CategoryTO>();
		categoryTOList.add(new CategoryTO((byte) 0, StringUtils.getLocalizedString(R.string.Marry_Category_Unspecified), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 2, StringUtils.getLocalizedString(R.string.Marry_Category_Single), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 1, StringUtils.getLocalizedString(R.string.Marry_Category_Married), null, 0, null));
		categoryTOList.add(new CategoryTO((byte) 3, StringUtils.getLocalizedString(R.string.Marry_Category_In_Relation), null, 0, null));
		return categoryTOList;
	}

	public byte getCategoryId() {
		return mCategoryId;
	}

	public String getCategoryName() {
		return mCategoryName;
	}

	public String getCategoryIcon() {
		return mCategoryIcon;
	}

	public int getCategoryIconResourceId() {
		return mCategoryIconResourceId;
	}

	public String getCategorySummary() {
		return mCategorySummary;
	}
}
