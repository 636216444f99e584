/*
 * Reply that adds, on top of the SimpleResponse fields, a set of strings read from the "md5" JSON
 * key.
 */
package com.galtario.iblib.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.Set;

public class MD5SetResponse extends SimpleResponse {

   @SerializedName("md5")
   private Set<String> md5Set;

    public MD5SetResponse(boolean status, boolean maintenance, String message) {
        super(status, maintenance, message);
    }


   /**
    * Returns the parsed set itself, which is null when the reply has no "md5" key.
    */
   public Set<String> getMd5Set() {
      return md5Set;
   }
}
