package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Deletes the given tags; the ids go out as strings under the Long policy.
 */
public class DeleteTagRequest extends BaseRequest {

    @SerializedName("tagids")
    private Long[] tagIds;

    public DeleteTagRequest(Long[] tagIds) {
        super("deletetags");
        this.tagIds = tagIds;
    }
}
