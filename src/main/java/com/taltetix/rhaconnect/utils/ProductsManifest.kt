/*
 * Gson-mapped mutable product list read from "products"; Kotlin construction without arguments
 * seeds it with one TrueControl product.
 */
package com.taltetix.rhaconnect.utils

import com.google.gson.annotations.SerializedName

data class ProductsManifest (
	@SerializedName("products") val productList   : MutableList<Product>  = mutableListOf(defaultTrueControlProduct)
) {
	companion object {
		/**
		 * The getter builds a fresh Product on every access, so separate manifests never share one
		 * default instance.
		 */
		private val defaultTrueControlProduct: Product
			get() {
				return Product(
					"truecontrol",
					"TrueControl ANC",
					"",
					"",
					"",
					"",
					linkedMapOf(),
					""
			)
			}
	}
}
