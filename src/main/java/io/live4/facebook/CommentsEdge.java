/*
 * Package-private holder whose data list receives the comments that RxLiveVideo parses from a raw
 * Graph response.
 */
package io.live4.facebook;

import io.live4.model.FacebookComment;

import java.util.List;

class CommentsEdge {

    List<FacebookComment> data;

}
