package com.galtario.iblib.api.response;

import com.google.gson.annotations.SerializedName;

/**
 * Response indicating whether we were successful in creating tag
 */
public class CreateTagResponse extends BaseResponse {

    /**
     * The tag ID arrives under the generic "id" key, not "tag_id".
     */
    @SerializedName("id")
    private Long tagId;

    public Long getTagId() {
        return tagId;
    }

    public CreateTagResponse(boolean connectionFailure, boolean success, String message) {
        super(connectionFailure, success, message);
    }
}
