/*
 * Trims a list in place, either by a fraction of its size from one end or by an index range. The
 * ratio form turns the fraction into a rounded count and passes it to the range form, which clamps
 * the range and clears it through subList.
 */
package com.draveno.datasource;

import java.util.List;

public class DataSourceUtils {

	private final static String TAG = "com.foobar.util.DataSourceUtils";
	
	public static boolean isIndexExist(List<?> list, int index) {
		return ((list != null && (index >= 0 && index < list.size())) ? true : false);
	}
	
	public static void cleanupList(List<?> list, float removalRatio, int cleanupMode){
		if(list == null || list.isEmpty() || removalRatio <= 0){
			return;
		}

		int curSize = list.size();

		switch(cleanupMode){

			case DataSourceConstants.CLEANUP_LIST_MODE_REMOVE_TOP:

				// Math.round rounds half up: 10 entries at ratio 0.25 gives round(2.5) = 3,
				// clearing indexes 0 to 2.
				int removeEndIndex = Math.round(curSize * removalRatio * 1.0f);
				cleanupList(list, 0, removeEndIndex);
				break;

			case DataSourceConstants.CLEANUP_LIST_MODE_REMOVE_BOTTOM:

				int removeCount = Math.round(curSize * removalRatio * 1.0f);
				// With 10 entries at 0.25 this clears 7 to 9. A ratio above 1 makes the start
				// negative, which the range form treats as 0, so the whole list is cleared.
				int removeStartIndex = curSize - removeCount;
				cleanupList(list, removeStartIndex, curSize);
				break;

		}
	}

	/**
	 * Clears [startIndex, endIndex) with the end capped at the size and a negative start treated
	 * as 0.
	 */
	public static void cleanupList(List<?> list, int startIndex, int endIndex){
		if(startIndex > endIndex || endIndex <= 0 || list == null || list.isEmpty()){
			return;
		}

		int endLimit = list.size();

		if(startIndex >= 0){

			if(endIndex < endLimit){

				list.subList(startIndex, endIndex).clear();
			}
			else{

				list.subList(startIndex, endLimit).clear();
			}
		}
		else{

			if(endIndex < endLimit){

				list.subList(0, endIndex).clear();
			}
			else{

				list.subList(0, endLimit).clear();
			}
		}
	}
}
