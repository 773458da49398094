/*
 * Lists three diagnostic value kinds: SINT, UINT and STRING.
 */
package com.belmelio.app.sbapp.ble;

public enum MVapDiagnosticType {

	SINT,
	UINT,
	STRING
}
