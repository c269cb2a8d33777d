package com.mirivia.barcode;

public abstract class AbstractBarcode
{
	/**
	 * toString gives the display name, for example "Code39", not the constant name.
	 */
	enum Codes
	{
		CODE39("Code39", Code39Barcode.class),
		CODE128("Code128", Code128Barcode.class);

		private final String code;
		private final Class<? extends AbstractBarcode> barcodeClass;

		Codes(String code, Class<? extends AbstractBarcode> barcodeClass)
		{
			this.code = code;
			this.barcodeClass = barcodeClass;
		}

		@Override
		public final String toString()
		{
			return code;
		}
	};

	double moduleWidth;
}
