/*
 * Pairs an integer request code with an optional ResultListener; dispatch forwards a ResultCode
 * and payload to the listener when one is present.
 */
package com.galvevik.dountapp.matrix;

public class ResultDispatcher {

	public static interface ResultListener {
		public void onResult(ResultCode result, Object obj);
	}

	public static enum ResultCode {
		OK, FAILURE, EXCEPTION, DUPLICATED
	}

	private int code;
	private ResultListener listener;

	public ResultDispatcher(int code, ResultListener listener) {
		this.code = code;
		this.listener = listener;
	}

	public void setRequestId(int code) {
		this.code = code;
	}

	public boolean hasListener() {
		return listener != null;
	}

	/**
	 * Returns false and does nothing when no listener was given, so callers can tell the result
	 * was not delivered.
	 */
	public boolean dispatch(ResultCode result, Object obj) {
		if (listener != null) {
			listener.onResult(result, obj);
			return true;
		}

		return false;
	}

}
