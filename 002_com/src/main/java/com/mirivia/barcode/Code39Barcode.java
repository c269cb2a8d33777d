/*
 * Code 39 barcode type; it declares nothing beyond what AbstractBarcode gives.
 */
package com.mirivia.barcode;

public class Code39Barcode extends AbstractBarcode
{
}
