/*
 * Input filter that keeps a file name within FILE_NAME_MAX_BYTES bytes of UTF-8. filter measures
 * the incoming text, the current text and the replaced selection with calculateEucKREncodedLength.
 * It then returns null to accept, "" to reject, or a shortened copy built by truncatedString.
 * truncatedString relies on isTwoByteCodeAtEdge to fill the two counter fields before it reads
 * them, so the two calls must run in that order. showPopUp warns the user whenever input is
 * refused or cut.
 */
package com.almero.hc.filemanager;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

public class FileNameFilter  implements InputFilter{
	private Toast mToast;

	public static final int FILE_NAME_MAX_BYTES = 250;

	/**
	 * Shared scratch counters of bytes with and without the high bit set. They are valid only
	 * right after isTwoByteCodeAtEdge runs.
	 */
	private int twoByteCodeCount = 0;
	private int oneByteCodeCount = 0;

	private Context mContext;
	
	public FileNameFilter(Context context){
		mContext = context;
	}

	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		int sourceToEuckrEncodedDataLength = calculateEucKREncodedLength(source);
		int destToEuckrEncodedDataLength = calculateEucKREncodedLength(dest);
		int destSpanEuckrEncodedDataLength = calculateEucKREncodedLength(dest.subSequence(dstart, dend));

		int onlyDestToEuckrEncodedDataLength = 0;
		// A selection is subtracted from the current length only when it is at least 2 bytes, so a
		// one-byte selection still counts toward the total.
		if(destSpanEuckrEncodedDataLength >= 2) {// 2byte-code
			onlyDestToEuckrEncodedDataLength = destToEuckrEncodedDataLength - destSpanEuckrEncodedDataLength;
		}
		else {
			onlyDestToEuckrEncodedDataLength = destToEuckrEncodedDataLength;
		}
		// Byte budget left for the source. Example: a 248-byte name with no selection leaves 2.
		int remainSourceToEuckrEncodedDataLength = FILE_NAME_MAX_BYTES - onlyDestToEuckrEncodedDataLength;
		
		// An unchanged "" tells the framework to drop the input.
		CharSequence retSequence = "";
		
		// The name is already full. When a longer paste replaces a selection, it is cut to the
		// selection's size. When input no longer than the selection replaces it, the input is
		// kept. Plain inserts are rejected with a warning.
		if(remainSourceToEuckrEncodedDataLength <= 0) {
			// The name is exactly at the limit, because a selection of two or more bytes would
			// have been subtracted above.
			if(destToEuckrEncodedDataLength == FILE_NAME_MAX_BYTES
					&& destSpanEuckrEncodedDataLength > 0
					&& sourceToEuckrEncodedDataLength > destSpanEuckrEncodedDataLength) {
				retSequence = truncatedString(source, destSpanEuckrEncodedDataLength);
			}
			else if(destSpanEuckrEncodedDataLength > 0) {
				retSequence = null;
			}
			else {
				if(sourceToEuckrEncodedDataLength > 0){
					showPopUp(mContext.getString(R.string.no_more_input));
				}
			}
		}
		else if(remainSourceToEuckrEncodedDataLength >= sourceToEuckrEncodedDataLength) {
			retSequence = null;
		}
		else if(remainSourceToEuckrEncodedDataLength == 1 && sourceToEuckrEncodedDataLength - destSpanEuckrEncodedDataLength == 0) {
			retSequence = null;
		}
		else if(remainSourceToEuckrEncodedDataLength == 1 && sourceToEuckrEncodedDataLength == 2) {
			showPopUp(mContext.getString(R.string.no_more_input));
		}
		else {
			if(destSpanEuckrEncodedDataLength >= 2) {// 2byte-code
				for(int i=destSpanEuckrEncodedDataLength; i>0; i--) {
					if(i+remainSourceToEuckrEncodedDataLength + onlyDestToEuckrEncodedDataLength <= FILE_NAME_MAX_BYTES) {
						remainSourceToEuckrEncodedDataLength += i;
						break;
					}
				}
			}

			if(remainSourceToEuckrEncodedDataLength + onlyDestToEuckrEncodedDataLength >= FILE_NAME_MAX_BYTES) {
				showPopUp(mContext.getString(R.string.no_more_input));
			}
			
			// Example: with 2 bytes left, "한" (3 bytes) is truncated to "" and rejected, since no
			// whole character fits.
			retSequence = truncatedString(source, remainSourceToEuckrEncodedDataLength);
		}
		return retSequence;
	}

	/**
	 * Returns the UTF-8 byte count of the whole text, and 0 for empty text.
	 */
	public static int calculateEucKREncodedLength(CharSequence text) {
		int textPosition = 0;
		int textLength = text.length();
		int ret = 0;

		if(textLength <= 0 || textPosition >= textLength) {
			return ret;
		}

		String sbString = text.subSequence(textPosition, textLength).toString();
		try {
			int temp = (sbString.getBytes("utf-8").length);
			ret = temp;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Returns text unchanged when the budget exceeds its byte count. Otherwise it converts the
	 * budget into a character count as plain bytes plus high-bit bytes divided by three. Example:
	 * "a한" with budget 3 counts 1 plain and 2 high bytes, giving 1, so the result is "a" and the
	 * partial character is dropped.
	 */
	public CharSequence truncatedString(CharSequence text, int availableBytes) {
		int availableByteNum = availableBytes;
		int textPosition = 0;
		int textLength = text.length();

		CharSequence retString = new SpannableStringBuilder("");

		if(availableByteNum <= 0 || textPosition >= textLength) {
			return retString;
		}

		String sbString = text.subSequence(textPosition, textLength).toString();
		try {
			byte[] encodedSpanText_check = sbString.getBytes("utf-8");
			if(availableByteNum > encodedSpanText_check.length){
				return text;
			}else if( isTwoByteCodeAtEdge(encodedSpanText_check, availableByteNum) ){// 2byte-code
				availableByteNum = oneByteCodeCount + twoByteCodeCount/3;
				if(text.length() < availableByteNum){
					availableByteNum = text.length();
				}
				retString = text.subSequence(0, availableByteNum);	
			}else{			
				availableByteNum = oneByteCodeCount + twoByteCodeCount/3;
				if(text.length() < availableByteNum){
					availableByteNum = text.length();
				}
				retString = text.subSequence(0, availableByteNum);		
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return retString;
	}

	// return : true(last byte is second byte)
	private boolean isTwoByteCodeAtEdge(byte[] contents, int lastPos) {
		boolean ret = false;
		twoByteCodeCount = 0;
		oneByteCodeCount = 0;
		for(int i=0; i<lastPos; i++) {
			if(contents[i] < 0) {
				twoByteCodeCount++;
			}
			else {
				oneByteCodeCount++;
			}
		}

		if(twoByteCodeCount%2 != 0 && (contents[lastPos-1] & (0x80)) == (0x80)){
			ret = true;
		}

		return ret;
	}
	
	/**
	 * One toast is reused and its text replaced, so repeated warnings update a single toast
	 * instead of queuing new ones.
	 */
	private void showPopUp(String msg) {
		if (mToast == null) {
			mToast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
		}
		if (mToast != null) {
			mToast.setText(msg);
			mToast.show();
		}
	}
}
