/*
 * Tabs with integer ids that toInt exposes. fromId, unlike the sibling enums' lookups, never
 * returns null.
 */
package com.galtario.iblib.types;

public enum TabType
{
	HOME(0),
	LIBRARY(1),
	PLAYLIST(2),
	QUEUE(3),
	PROFILE(4);

	private final int id;
	
	private TabType(int id)
	{
		this.id = id;
	}
	
	public int toInt()
	{
		return id;
	}
	
	public static TabType fromId(int id)
	{
		for(TabType tabType : TabType.values())
		{
			if(tabType.id == id)
			{
				return tabType;
			}
		}
		
		/* unknown ids fall back to HOME */
		return HOME;
	}
}
