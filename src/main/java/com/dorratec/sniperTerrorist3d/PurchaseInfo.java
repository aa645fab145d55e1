/*
 * Flat record that PurchaseToJSON fills and Gson turns into the JSON sent to Unity.
 */
package com.dorratec.sniperTerrorist3d;

public class PurchaseInfo{
	
	public String orderId = "";
	public String productId = "";
	public String purchaseState = "";
	public String purchasePayload = "";
	public long purchaseTime = 0;
	
	public PurchaseInfo(){
	}

}
