package com.galtario.iblib.ratings;

/**
 * 3, null and anything outside 1 to 5 count as neither thumbs up nor thumbs down.
 */
public class RatingsUtil {
	/**
	 * Check if the rating supplied is thumbs up (4 to 5).
	 * @param rating - the rating to check
	 * @return true if rating is thumbs up, false otherwise.
	 */
	public static boolean isThumbsUp(Long rating){
		if(rating == null){
			return false;
		}
		return (rating.equals(4L) || rating.equals(5L));
	}
	
	/**
	 * Check if supplied rating is thumbs down. Use this for code cleanliness.
	 * e.g use if(isThumbsDown(rating)) rather than if(rating == 1)
	 * @param rating - rating to check
	 * @return true if rating is thumbs down (1 - 2), false otherwise.
	 */
	public static boolean isThumbsDown(Long rating){
		if(rating == null){
			return false;
		}
		return (rating.equals(1L) || rating.equals(2L));
	}
}
