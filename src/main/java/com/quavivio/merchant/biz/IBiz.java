/*
 * Contract for business objects: service starts work with untyped arguments, destroy releases
 * resources, and OnBizListener reports each stage.
 */
package com.quavivio.merchant.biz;

public interface IBiz {
	public interface OnBizListener {
		public void onStartProcess(int w, int what, Object... param);
		public void onSuccess(int w, int what, Object... param);	
		public void onError(int w, int what, Object... param);
		public void onFail(int w, int what, Object... param);
	}

	public void destroy();
	public void service(Object... param);
}
