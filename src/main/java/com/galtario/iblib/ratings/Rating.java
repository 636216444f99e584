/*
 * Holds one saved rating: the rated item's id, its rating value and the container type it belongs
 * to. Gson reads and writes the three fields under the JSON keys id, rating and type.
 */
package com.galtario.iblib.ratings;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.types.ContainerType;

public class Rating {
	
	@SerializedName("id")
	private Long id;
	
	@SerializedName("rating")
	private Long rating;
	
	@SerializedName("type")
	private ContainerType type;

	public Long getId() {
		return id;
	}

	public Long getRating() {
		return rating;
	}

	public ContainerType getType() {
		return type;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setRating(Long rating) {
		this.rating = rating;
	}

	public void setType(ContainerType type) {
		this.type = type;
	}

	public Rating(Long id, Long rating, ContainerType type) {
		super();
		this.id = id;
		this.rating = rating;
		this.type = type;
	}
}
