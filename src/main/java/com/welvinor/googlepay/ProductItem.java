/*
 * A plain data row with public fields and no behavior of its own.
 */
package com.welvinor.googlepay;

/**
 * One product row of the Google Play view: productId is the SKU, productImg a drawable id (0 = none).
 */
public class ProductItem {
    public String productId;
    public String productName;
    public String productDesc;
    public int productImg;
}
