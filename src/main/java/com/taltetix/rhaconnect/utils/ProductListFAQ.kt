/*
 * Gson-mapped root holding every product's FAQ, read from "products".
 */
package com.taltetix.rhaconnect.utils

import com.google.gson.annotations.SerializedName

data class ProductListFAQ(
    @SerializedName("products") val productList: List<ProductFAQ>
)
