/*
 * Plain overlay item that also carries its Merchant, so tap handling can read it back through
 * getMerchant.
 */
package com.quavivio.merchant.map.bmap;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.OverlayItem;
import com.quavivio.merchant.bean.Merchant;

public class MerchantOverlayItem1 extends OverlayItem {
	private Merchant merchant;
	
	public MerchantOverlayItem1(GeoPoint point, String title,
			String snippet,Merchant merchant) {
		super(point, title, snippet);
		this.merchant = merchant;
	}

	public Merchant getMerchant() {
		return merchant;
	}
	
}
