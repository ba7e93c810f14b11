/*
 * Supplies the counts and localized labels for the two sort wheels. They depend on a dialog type
 * given through setSortDlgType: normal dialogs offer four main types (name, date, size, type), and
 * favorite dialogs offer the first two. Every main type has two sub orders. Labels are read from
 * the context's string resources on each call. Static lookups tell which main types follow the
 * inverse-sort setting and which theme variant the context uses.
 */
package com.almero.hc.filemanager.dialog;

import android.content.Context;
import android.util.TypedValue;

import com.almero.hc.filemanager.R;

public class SkyWheelSortingPickerHelper {
  
  public static final int SORT_DLG_TYPE_NORMAL = 0;
  public static final int SORT_DLG_TYPE_FAVORITE = 1;
  
  /**
   * maximum value of main type
   */
  public static final int TYPE_MAIN_MAX = 4;
  /**
   * maximum value of sub type
   */
  public static final int TYPE_SUB_MAX = 2;
  /**
   * main type for name
   */
  public static final int TYPE_MAIN_NAME = 0;
  /**
   * main type for date
   */
  public static final int TYPE_MAIN_DATE = 1;
  /**
   * main type for size
   */
  public static final int TYPE_MAIN_SIZE = 2;
  /**
   * main type for type
   */
  public static final int TYPE_MAIN_TYPE = 3;

  /**
   * theme - white 
   */
  public static final int TYPE_WHITE = 1;
  /**
   * theme - black 
   */
  public static final int TYPE_BLACK = 2;
  /**
   * theme - black dialog 
   */
  public static final int TYPE_BLACK_DIALOG = 3;

  /**
   * Used only to read string resources.
   */
  private Context mContext;
  
  /**
   * Defaults to 0, which is SORT_DLG_TYPE_NORMAL, until setSortDlgType is called.
   */
  private int mSortDlgType;
  
  public SkyWheelSortingPickerHelper(Context context){
    mContext = context;
  }
  
  public void setSortDlgType(int nType){
    mSortDlgType = nType;
  }
	  
  /**
   * Returns a count, not the highest index. Normal gives 4 and favorite gives 2; an unknown dialog
   * type falls back to 4. The result must match the length of getTypeMainTexts.
   */
  public int getMainMaxValue(){
    int nMaxValue = TYPE_MAIN_MAX;
    switch(mSortDlgType){
      case SORT_DLG_TYPE_NORMAL:
        nMaxValue = TYPE_MAIN_MAX;
        break;
      case SORT_DLG_TYPE_FAVORITE:
        nMaxValue = 2;
        break;
    }
    return nMaxValue;    
  }
  
  /**
   * Every branch, including the fallback, gives 2.
   */
  public int getSubMaxValue(){
    int nMaxValue = TYPE_SUB_MAX;
    switch(mSortDlgType){
      case SORT_DLG_TYPE_NORMAL:
        nMaxValue = TYPE_SUB_MAX;
        break;
      case SORT_DLG_TYPE_FAVORITE:
        nMaxValue = 2;
        break;
    }
    return nMaxValue;
  }
  
  /**
   * @return true if the subtype must be followed the setting of inverse sort.
   */
  public static boolean isInverseSortSubtype(int mainType){
    
    // Date and size return true; name, type and any unknown index return false.
    boolean inverse = false;
    switch (mainType)
    {
      case TYPE_MAIN_NAME :
        inverse= false;
        break;
      case TYPE_MAIN_DATE :
        inverse= true;
        break;
      case TYPE_MAIN_SIZE :
        inverse= true;
        break;
      case TYPE_MAIN_TYPE :
        inverse= false;
        break;
    }
    return inverse; 
  }
  
  public String getMainTypeText(int mainType){
    // Returns null for an index outside 0 to 3.
    String strMainType = null;
    switch (mainType){

      case TYPE_MAIN_NAME :
        strMainType = mContext.getString(R.string.sort_name);
        break;
      case TYPE_MAIN_DATE :
        strMainType = mContext.getString(R.string.sort_date);
        break;
      case TYPE_MAIN_SIZE :
        strMainType = mContext.getString(R.string.sort_size);
        break;
      case TYPE_MAIN_TYPE :
        strMainType = mContext.getString(R.string.sort_type);
        break;
    }
    return strMainType;
  }
  
  public String[] getSubTypeText(int mainType){
	 // The array always has two slots: slot 0 is the first order and slot 1 the reverse. For an
	 // unknown main type both slots stay null.
	 String[] strSubType = new String[TYPE_SUB_MAX];
    switch (mainType)
    {
		case TYPE_MAIN_NAME :
			strSubType[0] = mContext.getString(R.string.atoz);
			strSubType[1] = mContext.getString(R.string.ztoa);
			break;
		case TYPE_MAIN_DATE :
			strSubType[0] = mContext.getString(R.string.latest);
			strSubType[1] = mContext.getString(R.string.oldest);
			break;
		case TYPE_MAIN_SIZE :
			strSubType[0] = mContext.getString(R.string.largest);
			strSubType[1] = mContext.getString(R.string.smallest);
			break;
		case TYPE_MAIN_TYPE :
			strSubType[0] = mContext.getString(R.string.ascending);
			strSubType[1] = mContext.getString(R.string.descending);
			break;
    }
    
    return strSubType;
  }
  
  public String[] getTypeMainTexts() {
		  
	  String[] NORMAL_TYPE_MAIN_TEXT = {
			  mContext.getString(R.string.sort_name),
			  mContext.getString(R.string.sort_date),
			  mContext.getString(R.string.sort_size),
			  mContext.getString(R.string.sort_type)
	  };
	  String[] FAVO_TYPE_MAIN_TEXT = {
			  mContext.getString(R.string.sort_name),
			  mContext.getString(R.string.sort_date)
	  };
	  
	  // Favorite returns the two-entry array, which matches getMainMaxValue's 2, so the main wheel
	  // has indices 0 to 1. Every other dialog type keeps all four labels.
	  switch(mSortDlgType){
      case SORT_DLG_TYPE_NORMAL:
        break;
      case SORT_DLG_TYPE_FAVORITE:
    	// Favorites offer only name and date.
    	NORMAL_TYPE_MAIN_TEXT = FAVO_TYPE_MAIN_TEXT;    	
        break;
	  }
    return NORMAL_TYPE_MAIN_TEXT;
  }
  
  /**
   * @param context the context
   * @return The current theme.
   */  
  public static int getTheme(Context context) {

    // Reads three framework attributes from the context's theme. Only the first decides whether
    // the other two are checked.
    TypedValue outValue = new TypedValue();
    context.getTheme().resolveAttribute(android.R.attr.textLocale, outValue, true);
    if (outValue.data != 0) {
      int nType;

      TypedValue outValueblack = new TypedValue();
      context.getTheme().resolveAttribute(android.R.attr.supportsMultipleDisplays, outValueblack, true);

      TypedValue outValueblackDialog = new TypedValue();
      context.getTheme().resolveAttribute(android.R.attr.useAppZygote, outValueblackDialog, true);

      // The second attribute takes precedence over the third: if it is non-zero the result is
      // TYPE_BLACK (2); otherwise a non-zero third gives TYPE_BLACK_DIALOG (3); if both are zero
      // the result is TYPE_WHITE.
      if (outValueblack.data != 0){ 
	      nType = TYPE_BLACK;
      }
      else if (outValueblackDialog.data != 0){
  	  		nType = TYPE_BLACK_DIALOG;
      }
      else
    	  nType = TYPE_WHITE;
      
      return nType;
  	}
  	else{
  		// When the first attribute resolves to zero, the other two are never read.
  		return TYPE_WHITE;	
  	}
  }
}
