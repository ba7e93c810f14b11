/*
 * Keeps a small static table from file extensions to MIME types, filled once when the class loads,
 * and looks up an extension in it.
 */
package com.almero.hc.filemanager;

import java.util.HashMap;

public class AdditionalMimeType { 
	
   public static HashMap<String,String> extensionTomimeType=new HashMap<String,String>();       

   static { 
   		extensionTomimeType.put("imy", "audio/e-melody"); 
    	extensionTomimeType.put("aac", "audio/aac");
    	extensionTomimeType.put("qcp", "audio/vnd.qcelp");
    	extensionTomimeType.put("awb", "audio/awb");
        extensionTomimeType.put("eml", "application/eml");
    }

        /**       
         * This method will search for a MIME type for specified extension.       
         */       
   public static String getMimeTypeFromExtension(String ext) {       
      // Keys are stored lower-case and without a dot, so "aac" matches but ".aac" or "AAC" does
      // not; an unknown extension returns null.
      if (extensionTomimeType.containsKey(ext))   {                         
         return extensionTomimeType.get(ext);       
      }       
                    
      return null;         
   }       
}
