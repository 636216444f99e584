/*
 * Sort direction held by ViewSortPreference; invertSortPreference toggles between both values.
 */
package com.galtario.iblib.types;

import java.io.Serializable;

public enum ViewSortTypeOrder implements Serializable {
    ASC, DESC
}
