/*
 * Code 128 barcode type; it declares nothing beyond what AbstractBarcode gives.
 */
package com.mirivia.barcode;

public class Code128Barcode extends AbstractBarcode
{
}
